/*
 * Lazily created singleton holding a list of Activities in the order they were first added. The
 * synchronized getInstance makes concurrent first calls share one instance.
 */
package com.lannotix.droneapp.Common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities of the camera screens, each once.
 */
public class ExitApp {
	private static ExitApp instance;
	private final List<Activity> activityList = new ArrayList<>();

	private ExitApp() {}

	public static synchronized ExitApp getInstance() {
		if (instance == null) {
			instance = new ExitApp();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		// The check uses equals, so adding an Activity already in the list changes nothing.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}
}
