package com.lannotix.droneapp.SdkApi;

import android.util.Log;

import com.evsalor.control.customer.ICatchCameraPlayback;
import com.evsalor.reliant.customer.type.ICatchFile;
import com.evsalor.reliant.customer.type.ICatchFrameBuffer;
import com.lannotix.droneapp.DroneCamera.DroneCamera;

import java.util.List;

/**
 * Files on the current camera's card. Every SDK failure (also: no camera) is logged and answered
 * with null or false. Safe to call from several threads: the session sends one command at a time.
 */
public class FileOperation {
	private static final String TAG = "FileOperation";
	private static FileOperation instance;

	public static synchronized FileOperation getInstance() {
		if (instance == null) {
			instance = new FileOperation();
		}
		return instance;
	}

	/** Checks that a camera is connected; its file client was made by DroneCamera.initCamera. */
	public void initICatchWificamPlayback() {
		try {
			playback();
		} catch (Exception e) {
			Log.e(TAG, "initICatchWificamPlayback: " + e);
		}
	}

	/** The file client of the camera connected now. */
	private ICatchCameraPlayback playback() throws Exception {
		return DroneCamera.current().getPlaybackClient();
	}

	/** 1 photos, 2 videos. */
	public List<ICatchFile> getFileList(int type) {
		try {
			return playback().listFiles(type);
		} catch (Exception e) {
			Log.e(TAG, "getFileList: " + e);
			return null;
		}
	}

	public ICatchFrameBuffer getThumbnail(ICatchFile file) {
		try {
			return playback().getThumbnail(file);
		} catch (Exception e) {
			Log.e(TAG, "getThumbnail: " + e);
			return null;
		}
	}

	public ICatchFrameBuffer getQuickview(ICatchFile file) {
		try {
			return playback().getQuickview(file);
		} catch (Exception e) {
			Log.e(TAG, "getQuickview: " + e);
			return null;
		}
	}

	/** The whole file in memory. */
	public ICatchFrameBuffer downloadFile(ICatchFile file) {
		try {
			return playback().downloadFile(file);
		} catch (Exception e) {
			Log.e(TAG, "downloadFile: " + e);
			return null;
		}
	}

	public boolean downloadFile(ICatchFile file, String localPath) {
		try {
			return playback().downloadFile(file, localPath);
		} catch (Exception e) {
			Log.e(TAG, "downloadFile " + localPath + ": " + e);
			return false;
		}
	}

	public boolean cancelDownload() {
		try {
			return playback().cancelFileDownload();
		} catch (Exception e) {
			Log.e(TAG, "cancelDownload: " + e);
			return false;
		}
	}

	public boolean deleteFile(ICatchFile file) {
		try {
			return playback().deleteFile(file);
		} catch (Exception e) {
			Log.e(TAG, "deleteFile: " + e);
			return false;
		}
	}
}
