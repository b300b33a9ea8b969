/*
 * Reads and writes the current camera's properties through the property client of
 * DroneCamera.current(); the recording time and recording state come from the control client
 * instead. The generic getters and setters take a property code, and the named helpers pass a
 * fixed ICatchCamProperty code to them. The one instance field caches the supported codes on the
 * first hasFunction call. resetCameraProperties has to run when the camera changes, or hasFunction
 * keeps answering from the old camera's list.
 */
package com.lannotix.droneapp.SdkApi;

import android.util.Log;

import com.evsalor.control.customer.type.ICatchCamProperty;
import com.lannotix.droneapp.DroneCamera.DroneCamera;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The current camera's properties. Every SDK failure (also: no camera) is logged and answered
 * with false, -1, null or an empty list. The supported property codes are read once per camera.
 */
public class CameraProperties {
	private static final String TAG = "CameraProperties";
	private static CameraProperties instance;
	/**
	 * Stays null until a fetch succeeds. If getSupportedProperties throws, or returns null so that
	 * contains throws, the field stays null and the next call fetches again.
	 */
	private List<Integer> functions;

	public static synchronized CameraProperties getInstance() {
		if (instance == null) {
			instance = new CameraProperties();
		}
		return instance;
	}

	/** Whether the camera supports the property (function) code. */
	public boolean hasFunction(int code) {
		try {
			if (functions == null) {
				functions = DroneCamera.current().getPropertyClient().getSupportedProperties();
			}
			// The int is autoboxed, and contains matches by equals, so the code is compared by
			// value.
			return functions.contains(code);
		} catch (Exception e) {
			Log.e(TAG, "hasFunction " + code + ": " + e);
			return false;
		}
	}

	public void resetCameraProperties() {
		// Only clears the cache; the next hasFunction call fetches the list again from whichever
		// camera is current then.
		functions = null;
	}

	public int getCurrentPropertyValue(int code) {
		try {
			return DroneCamera.current().getPropertyClient().getCurrentPropertyValue(code);
		} catch (Exception e) {
			Log.e(TAG, "getCurrentPropertyValue " + code + ": " + e);
			// Callers that test for a specific value, such as isSDCardExist comparing with 1, see
			// a failure as a non-match.
			return -1;
		}
	}

	public boolean setPropertyValue(int code, int value) {
		try {
			return DroneCamera.current().getPropertyClient().setPropertyValue(code, value);
		} catch (Exception e) {
			Log.e(TAG, "setPropertyValue " + code + ": " + e);
			return false;
		}
	}

	public String getCurrentStringPropertyValue(int code) {
		try {
			return DroneCamera.current().getPropertyClient().getCurrentStringPropertyValue(code);
		} catch (Exception e) {
			Log.e(TAG, "getCurrentStringPropertyValue " + code + ": " + e);
			return null;
		}
	}

	public boolean setStringPropertyValue(int code, String value) {
		try {
			return DroneCamera.current().getPropertyClient().setStringPropertyValue(code, value);
		} catch (Exception e) {
			Log.e(TAG, "setStringPropertyValue " + code + ": " + e);
			return false;
		}
	}

	public List<String> getSupportedStringPropertyValues(int code) {
		try {
			return DroneCamera.current().getPropertyClient().getSupportedStringPropertyValues(code);
		} catch (Exception e) {
			Log.e(TAG, "getSupportedStringPropertyValues " + code + ": " + e);
			return new ArrayList<>();
		}
	}

	/** Sets the camera clock to the phone's. */
	public boolean setCameraDate() {
		// The pattern gives zero-padded year, month and day, a literal T, then 24-hour hours,
		// minutes and seconds in the phone's time zone. For example, 14:15:00 becomes the part
		// after T, "141500". Locale.US keeps the digits ASCII whatever the phone's language.
		String now = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date());
		return setStringPropertyValue(ICatchCamProperty.ICH_CAM_CAP_DATE_TIME, now);
	}

	public boolean setCaptureDelayMode(int mode) {
		return setPropertyValue(ICatchCamProperty.ICH_CAM_CAP_CAPTURE_DELAY_MODE, mode);
	}

	/** Seconds the current recording has run. */
	public int getVideoRecordingTime() {
		try {
			// This uses the control client rather than the property client, and it returns 0 on
			// failure instead of -1.
			return DroneCamera.current().getControlClient().getVideoRecordingTime();
		} catch (Exception e) {
			Log.e(TAG, "getVideoRecordingTime: " + e);
			return 0;
		}
	}

	public boolean isSDCardExist() {
		// Any value other than 1, including the -1 failure result, counts as no card.
		return getCurrentPropertyValue(ICatchCamProperty.ICH_CAM_CAP_SDCARD_EXIST) == 1;
	}

	/** Seconds of video the card still holds. */
	public int getRecordingRemainTime() {
		return getCurrentPropertyValue(ICatchCamProperty.ICH_CAM_CAP_REMAIN_RECORD_SECONDS);
	}

	public int getRemainImageNum() {
		return getCurrentPropertyValue(ICatchCamProperty.ICH_CAM_CAP_REMAIN_IMAGES);
	}

	public boolean setCameraSsid(String ssid) {
		return setStringPropertyValue(ICatchCamProperty.ICH_CAM_CAP_WIFI_SSID, ssid);
	}

	public boolean setCameraPassword(String password) {
		return setStringPropertyValue(ICatchCamProperty.ICH_CAM_CAP_WIFI_PASSWORD, password);
	}

	/** The largest zoom ratio (x10) the camera offers, 10 if it has no zoom. */
	public int getMaxZoomRatio() {
		try {
			List<Integer> ratios = DroneCamera.current().getPropertyClient().getSupportedPropertyValues(ICatchCamProperty.ICH_CAM_CAP_DIGITAL_ZOOM);
			// Collections.max takes the largest supported value; for example, [10, 20, 40] gives
			// 40, that is 4x. An empty list gives 10, which is 1x.
			return ratios.isEmpty() ? 10 : Collections.max(ratios);
		} catch (Exception e) {
			Log.e(TAG, "getMaxZoomRatio: " + e);
			return 10;
		}
	}

	public int getCurrentZoomRatio() {
		return getCurrentPropertyValue(ICatchCamProperty.ICH_CAM_CAP_DIGITAL_ZOOM);
	}

	/** Milliseconds of preview the decoder buffers. */
	public int getPreviewCacheTime() {
		return getCurrentPropertyValue(ICatchCamProperty.ICH_CAM_CAP_PREVIEW_CACHE_TIME);
	}

	/** The stream-info string (see StreamInfoConvert), null if the camera has none. */
	public String getCurrentStreamInfo() {
		// This also fills the cached code list on first use; when the code is unsupported, no
		// string read is sent.
		if (!hasFunction(ICatchCamProperty.ICH_CAM_CAP_STREAM_INFO)) {
			return null;
		}
		return getCurrentStringPropertyValue(ICatchCamProperty.ICH_CAM_CAP_STREAM_INFO);
	}

	public boolean supportVideoPlayback() {
		return hasFunction(ICatchCamProperty.ICH_CAM_CAP_VIDEO_PLAYBACK);
	}
}
