package com.quavenia.phone.pocketdrone.utils;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * Stack of the open activities, so that the app can close them all at once.
 */
public class AppManager {

	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<>();

	private AppManager() {
	}

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** Removes the activity and finishes it unless it is already finishing. */
	public void finishActivity(Activity activity) {
		activityStack.remove(activity);
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	/** Finishes every tracked activity. The process itself is left running. */
	public void exitApp(Context context) {
		while (!activityStack.isEmpty()) {
			Activity activity = activityStack.pop();
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
