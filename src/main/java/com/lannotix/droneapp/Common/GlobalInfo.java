package com.lannotix.droneapp.Common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.quavenia.phone.pocketdrone.bean.LocalGridItem;

import java.io.File;
import java.util.List;

/**
 * App-wide state shared by the screens: the current Activity, connection and gallery flags,
 * the phone's media lists and the thumbnail cache. Lists stay null until a screen fills them.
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
	public List<File> localPhotoInfoList;
	public List<File> localVideoInfoList;
	public List<LocalGridItem> localPhotoItems;
	public List<LocalGridItem> localVideoItems;
	public LruCache<Integer, Bitmap> mLruCache;
	/** Flight controller firmware version, as reported by the drone. */
	public String flyVersion;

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
}
