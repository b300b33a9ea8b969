package com.lannotix.droneapp.Common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.evsalor.control.customer.type.ICatchCamEventID;
import com.evsalor.reliant.customer.type.ICatchEvent;
import com.evsalor.reliant.customer.type.ICatchFile;
import com.evsalor.reliant.customer.type.ICatchIListener;
import com.lannotix.droneapp.DroneCamera.DroneCamera;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;
import com.quavenia.phone.pocketdrone.bean.LocalGridItem;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * App-wide state shared by the screens: the current Activity, connection and gallery flags,
 * the phone's media lists and the thumbnail cache. Lists stay null until a screen fills them.
 * Also the connected camera, its app-wide event listener (card removed / inserted set
 * QuaveniaApplication.isSDCardExists) and the connection watch.
 */
public class GlobalInfo {
	private static GlobalInfo instance;
	/** Frame rate of the current preview stream. */
	public static int curFps;
	private Activity currentApp;
	public boolean isConnected;
	public boolean isSelectMode;
	public boolean isPlayBackPhotoMode;
	public boolean isLocalPlayBackPhotoMode;
	public boolean isPhotoAutoDownload;
	/** The camera's photos and videos as last listed. */
	public List<ICatchFile> photoInfoList;
	public List<ICatchFile> videoInfoList;
	public List<File> localPhotoInfoList;
	public List<File> localVideoInfoList;
	public List<LocalGridItem> localPhotoItems;
	public List<LocalGridItem> localVideoItems;
	public LruCache<Integer, Bitmap> mLruCache;
	/** Flight controller firmware version, as reported by the drone. */
	public String flyVersion;
	private DroneCamera currentCamera;
	private Timer connectCheck;
	private final ICatchIListener globalListener = new ICatchIListener() {
		@Override
		public void callback(ICatchEvent event) {
			if (event.getEventID() == ICatchCamEventID.ICH_CAM_EVENT_SDCARD_REMOVED) {
				QuaveniaApplication.getInstance().isSDCardExists = false;
			} else if (event.getEventID() == ICatchCamEventID.ICH_CAM_EVENT_SDCARD_IN) {
				QuaveniaApplication.getInstance().isSDCardExists = true;
			}
		}
	};

	private GlobalInfo() {}

	public static synchronized GlobalInfo getInstance() {
		if (instance == null) {
			instance = new GlobalInfo();
		}
		return instance;
	}

	/** Remembers the Activity in front, for UI shown from background events. */
	public void setCurrentApp(Activity activity) {
		currentApp = activity;
	}

	public Activity getCurrentApp() {
		return currentApp;
	}

	public void setCurrentCamera(DroneCamera camera) {
		currentCamera = camera;
	}

	public DroneCamera getCurrentCamera() {
		return currentCamera;
	}

	/** Registers the app-wide listener for a camera event (custom events share the same ids space). */
	public void addEventListener(int eventId, boolean isCustomize) {
		try {
			DroneCamera.current().getControlClient().addEventListener(eventId, globalListener);
		} catch (Exception e) {
			Log.e("GlobalInfo", "addEventListener " + eventId + ": " + e);
		}
	}

	public void delEventListener(int eventId, boolean isCustomize) {
		try {
			DroneCamera.current().getControlClient().delEventListener(eventId, globalListener);
		} catch (Exception e) {
			Log.e("GlobalInfo", "delEventListener " + eventId + ": " + e);
		}
	}

	/**
	 * Checks the camera link every 5 s; when it is lost, the check stops and the current Activity
	 * starts intent.
	 */
	public synchronized void startConnectCheck(final Intent intent) {
		stopConnectCheck();
		connectCheck = new Timer(true);
		connectCheck.schedule(new TimerTask() {
			@Override
			public void run() {
				DroneCamera camera = currentCamera;
				if (camera == null || !camera.getSDKsession().checkWifiConnection()) {
					stopConnectCheck();
					if (currentApp != null) {
						currentApp.startActivity(intent);
					}
				}
			}
		}, 5000, 5000);
	}

	public synchronized void stopConnectCheck() {
		if (connectCheck != null) {
			connectCheck.cancel();
			connectCheck = null;
		}
	}
}
