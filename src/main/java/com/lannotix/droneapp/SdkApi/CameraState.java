/*
 * Asks the control client of DroneCamera.current() whether a movie is recording, logging any
 * exception and answering false, so a failed query looks the same as not recording.
 */
package com.lannotix.droneapp.SdkApi;

import android.util.Log;

import com.lannotix.droneapp.DroneCamera.DroneCamera;

/** The current camera's state; false when it can't be read. */
public class CameraState {
	private static CameraState instance;

	public static synchronized CameraState getInstance() {
		if (instance == null) {
			instance = new CameraState();
		}
		return instance;
	}

	public boolean isMovieRecording() {
		try {
			return DroneCamera.current().getControlClient().isMovieRecording();
		} catch (Exception e) {
			Log.e("CameraState", "isMovieRecording: " + e);
			return false;
		}
	}
}
