package com.quavenia.phone.pocketdrone.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Whether the phone can reach the internet. The drone's access point has no internet, so being on
 * it does not count.
 */
public class WifiAPUtil {

	public static boolean isNetSystemUsable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
		return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
	}
}
