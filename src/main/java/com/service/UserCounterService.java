/*
 * Declares an IntentService named "UserCounterService" whose onHandleIntent body is empty, so
 * intents delivered to it run no work on its worker thread.
 */
package com.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.kamran.selflyanalytics.UserCounter;

public class UserCounterService extends IntentService {
    private String TAG = UserCounterService.class.getSimpleName();
    UserCounter uc;

    public UserCounterService() {
        super("UserCounterService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent){
    }
}
