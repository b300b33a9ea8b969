/*
 * Base for the app's activities. On create it keeps the screen on, goes full screen, records
 * itself as the current activity in GlobalInfo and registers with AppManager. On destroy it asks
 * AppManager to finish it. onClick is an empty default so that subclasses can act as click
 * listeners.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.lannotix.droneapp.Common.GlobalInfo;
import com.quavenia.phone.pocketdrone.utils.AppManager;

public class BaseActivity extends FragmentActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initConfig();
		GlobalInfo.getInstance().setCurrentApp(this);
		AppManager.getAppManager().addActivity(this);
	}

	private void initConfig(){
		// setFlags with the same value and mask simply turns keep-screen-on on, leaving the other
		// window flags as they are.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, so AppManager is told only once the activity's own teardown
		// is done.
		AppManager.getAppManager().finishActivity(this);
	}
	@Override
	public void onClick(View v) {
		
	}
}
