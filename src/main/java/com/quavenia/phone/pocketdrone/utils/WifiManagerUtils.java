/*
 * Holds the Wi-Fi and connectivity system services, taken once from the application context, and
 * answers whether the phone has joined a Wi-Fi network.
 */
package com.quavenia.phone.pocketdrone.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi state of the phone.
 */
public class WifiManagerUtils {

	private final WifiManager wifiManager;
	private final ConnectivityManager connectivityManager;

	public WifiManagerUtils(Context context) {
		// The application context lets these service handles outlive a passed-in activity without
		// holding on to it.
		Context app = context.getApplicationContext();
		wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** True when Wi-Fi is on and connected to a network. */
	public boolean getWifiStatus() {
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi switched on but not associated, or no Wi-Fi network info at all, gives false.
		return wifiManager.isWifiEnabled() && info != null && info.isConnected();
	}
}
