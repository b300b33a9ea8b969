package com.lannotix.droneapp.Tools;

import java.util.Locale;

/**
 * Formats durations given in whole seconds.
 */
public class ConvertTools {
	/** "mm:ss" below an hour, "hh:mm:ss" from an hour on. */
	public static String secondsToMinuteOrHours(int seconds) {
		if (seconds < 3600) {
			return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
		}
		return secondsToHours(seconds);
	}

	/** Always "hh:mm:ss". */
	public static String secondsToHours(int seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
