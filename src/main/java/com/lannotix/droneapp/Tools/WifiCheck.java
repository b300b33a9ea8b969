package com.lannotix.droneapp.Tools;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

/**
 * The phone's Wi-Fi: its state, its address, switching it on, joining a network.
 */
public class WifiCheck {
	private final WifiManager wifiManager;

	public WifiCheck(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** WifiManager.getWifiState(): 1 disabled, 3 enabled, 0/2 changing, 4 unknown. */
	public int checkState() {
		return wifiManager.getWifiState();
	}

	public boolean openWifi() {
		return wifiManager.setWifiEnabled(true);
	}

	/** The phone's IPv4 address on Wi-Fi, dotted ("192.168.1.100"), or "" when not connected. */
	public String getConnectIpAddress() {
		WifiInfo info = wifiManager.getConnectionInfo();
		int ip = info == null ? 0 : info.getIpAddress();
		if (ip == 0) {
			return "";
		}
		return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
	}

	/**
	 * Adds and joins the network ssid. An empty password means an open network; otherwise
	 * type is the WifiConfiguration.KeyMgmt to use with the password.
	 */
	public boolean connectWifi(String ssid, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (TextUtils.isEmpty(password)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(type);
		}
		int netId = wifiManager.addNetwork(config);
		return netId != -1 && wifiManager.enableNetwork(netId, true);
	}
}
