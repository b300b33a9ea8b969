package com.quavenia.phone.pocketdrone.activity;

/**
 * The learn page's instruction screen: the static user learning page.
 */
public class UserInstructionActivity extends UserStudyActivity {
}
