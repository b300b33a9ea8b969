package com.quavenia.phone.pocketdrone.utils;

import android.os.SystemClock;

/**
 * Tells a second tap within 500 ms of the last accepted one apart from a new tap.
 */
public class ButtonUtils {

	private static final long INTERVAL = 500;
	private static long lastClickTime = -INTERVAL;

	public static synchronized boolean isFastDoubleClick() {
		long now = SystemClock.elapsedRealtime();
		if (now - lastClickTime < INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
}
