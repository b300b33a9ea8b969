package com.kamran.selflyanalytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the selfly analytics library's UserCounter (no registry serves it; its service is not named
 * anywhere): execute() gathers, off the main thread, the app and device facts a count reports, then calls
 * success() or error(message) on the main thread. It sends them nowhere.
 */
public abstract class UserCounter {

	private final Context context;
	private String report;

	public UserCounter(Context context) {
		this.context = context.getApplicationContext();
	}

	public abstract void success();

	public abstract void error(String message);

	public void execute() {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					report = info.packageName + " " + info.versionName + " " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.SDK_INT;
					main.post(new Runnable() {
						@Override
						public void run() {
							success();
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							error(String.valueOf(e.getMessage()));
						}
					});
				}
			}
		}).start();
	}
}
