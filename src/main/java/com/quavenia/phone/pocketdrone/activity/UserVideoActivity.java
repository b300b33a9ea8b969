package com.quavenia.phone.pocketdrone.activity;

/**
 * The learn page's video screen: plays the guide video that ships with the app.
 */
public class UserVideoActivity extends UserGuideActivity {
}
