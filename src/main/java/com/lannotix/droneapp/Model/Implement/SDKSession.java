package com.lannotix.droneapp.Model.Implement;

import android.util.Log;

import com.evsalor.control.customer.ICatchCameraSession;
import com.evsalor.reliant.customer.exception.IchTransportException;

/**
 * One session with the camera at an address. prepareSession(ip) also listens to the camera's
 * events; prepareSession(ip, false) is a short session without them (e.g. for one thumbnail).
 */
public class SDKSession {
	private static final String TAG = "SDKSession";
	private ICatchCameraSession session;

	public boolean prepareSession(String ip) {
		return prepareSession(ip, true);
	}

	public boolean prepareSession(String ip, boolean withEvents) {
		session = new ICatchCameraSession();
		try {
			return session.prepareSession(ip, withEvents);
		} catch (IchTransportException e) {
			Log.e(TAG, "prepareSession: " + e.getMessage());
			return false;
		}
	}

	public boolean checkWifiConnection() {
		return session != null && session.checkConnection();
	}

	public ICatchCameraSession getSDKSession() {
		return session;
	}
}
