/*
 * Declares an empty AppCompatActivity with no layout or behavior of its own.
 */
package com.quavenia.phone.pocketdrone.activity;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
}
