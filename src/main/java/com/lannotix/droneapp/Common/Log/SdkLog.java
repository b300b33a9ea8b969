package com.lannotix.droneapp.Common.Log;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Saves the camera SDK's log: the SDK writes to logcat, so enableSDKLog copies this process's
 * logcat output into a file under droneappResoure/SDKLog/ on external storage.
 */
public class SdkLog {
	private static final String TAG = "SdkLog";
	private static SdkLog instance;
	private Process logcat;

	private SdkLog() {}

	public static synchronized SdkLog getInstance() {
		if (instance == null) {
			instance = new SdkLog();
		}
		return instance;
	}

	public synchronized void enableSDKLog() {
		if (logcat != null) {
			return;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "droneappResoure/SDKLog");
		dir.mkdirs();
		String file = new File(dir, "sdk_" + System.currentTimeMillis() + ".log").getPath();
		try {
			logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-f", file});
		} catch (IOException e) {
			AppLog.e(TAG, "enableSDKLog: " + e.getMessage());
		}
	}
}
