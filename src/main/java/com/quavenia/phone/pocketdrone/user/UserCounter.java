package com.quavenia.phone.pocketdrone.user;

import android.content.Context;

/**
 * The app's own user counter: the same count as the analytics library's UserCounter, under the app's package.
 */
public abstract class UserCounter extends com.kamran.selflyanalytics.UserCounter {

    public UserCounter(Context context) {
        super(context);
    }
}
