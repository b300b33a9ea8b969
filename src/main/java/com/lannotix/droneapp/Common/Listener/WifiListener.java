package com.lannotix.droneapp.Common.Listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

/**
 * Watches the Wi-Fi state and connection and posts message 4100 with the current WifiInfo to
 * the handler on every change. Registering twice, or unregistering when not registered, does nothing.
 */
public class WifiListener {
	public static final int WIFI_CHANGED = 4100;
	private final Context context;
	private final Handler handler;
	private boolean registered;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			handler.obtainMessage(WIFI_CHANGED, wifiManager.getConnectionInfo()).sendToTarget();
		}
	};

	public WifiListener(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void registerReceiver() {
		if (registered) {
			return;
		}
		IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		context.registerReceiver(receiver, filter);
		registered = true;
	}

	public void unregisterReceiver() {
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}
}
