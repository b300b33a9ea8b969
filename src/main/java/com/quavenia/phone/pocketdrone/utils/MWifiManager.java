package com.quavenia.phone.pocketdrone.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The phone's address on the current Wi-Fi.
 */
public class MWifiManager {

	/** Dotted IPv4 address, "0.0.0.0" when not on Wi-Fi. */
	public static String getIp(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}
}
