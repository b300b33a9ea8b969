package com.quavenia.phone.pocketdrone.utils;

import android.content.Context;

/**
 * Converts dp to pixels for the device's screen density.
 */
public class DensityUtil {

	public static int dp2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
