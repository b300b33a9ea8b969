/*
 * Forwards each command to the control client of DroneCamera.current(), which is looked up anew on
 * every call, so a camera that changes between calls is picked up without any reset. Each method
 * catches any Exception from the lookup or from the SDK call, logs it under its own name and
 * returns false. A caller therefore can't tell a command the camera refused from one that threw.
 */
package com.lannotix.droneapp.SdkApi;

import android.util.Log;

import com.lannotix.droneapp.DroneCamera.DroneCamera;

/**
 * Commands to the current camera. Every SDK failure (also: no camera) is logged and answered
 * with false.
 */
public class CameraAction {
	private static final String TAG = "CameraAction";
	private static CameraAction instance;

	/**
	 * Created lazily on first use; synchronized so two threads can't each build an instance.
	 */
	public static synchronized CameraAction getInstance() {
		if (instance == null) {
			instance = new CameraAction();
		}
		return instance;
	}

	/** 1 photo preview, 2 video preview, 3 video preview while recording. */
	public boolean changePreviewMode(int mode) {
		try {
			// The mode is passed on unchecked, so a value outside 1 to 3 goes to the SDK as it is.
			return DroneCamera.current().getControlClient().changePreviewMode(mode);
		} catch (Exception e) {
			Log.e(TAG, "changePreviewMode: " + e);
			return false;
		}
	}

	public boolean capturePhoto() {
		try {
			return DroneCamera.current().getControlClient().capturePhoto();
		} catch (Exception e) {
			Log.e(TAG, "capturePhoto: " + e);
			return false;
		}
	}

	public boolean startMovieRecord() {
		try {
			return DroneCamera.current().getControlClient().startMovieRecord();
		} catch (Exception e) {
			Log.e(TAG, "startMovieRecord: " + e);
			return false;
		}
	}

	public boolean stopVideoCapture() {
		try {
			// This pairs with startMovieRecord; its log tag reads stopVideoCapture, while the SDK
			// call is stopMovieRecord.
			return DroneCamera.current().getControlClient().stopMovieRecord();
		} catch (Exception e) {
			Log.e(TAG, "stopVideoCapture: " + e);
			return false;
		}
	}

	public boolean zoomIn() {
		try {
			return DroneCamera.current().getControlClient().zoomIn();
		} catch (Exception e) {
			Log.e(TAG, "zoomIn: " + e);
			return false;
		}
	}

	public boolean zoomOut() {
		try {
			return DroneCamera.current().getControlClient().zoomOut();
		} catch (Exception e) {
			Log.e(TAG, "zoomOut: " + e);
			return false;
		}
	}

	/** Erases the camera's card; blocks until the camera answers. */
	public boolean formatStorage() {
		try {
			return DroneCamera.current().getControlClient().formatStorage();
		} catch (Exception e) {
			Log.e(TAG, "formatStorage: " + e);
			return false;
		}
	}
}
