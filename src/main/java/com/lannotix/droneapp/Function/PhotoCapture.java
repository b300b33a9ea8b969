package com.lannotix.droneapp.Function;

import com.lannotix.droneapp.SdkApi.CameraAction;

/**
 * Capture for cameras with a capture delay (function 0xD7F0): on its own thread the listener is
 * told to stop the preview first, then the camera is asked to capture. The camera reports the
 * result through its events (capture complete, file added).
 */
public class PhotoCapture {
	private static PhotoCapture instance;
	private OnStopPreviewListener onStopPreviewListener;

	public static synchronized PhotoCapture getInstance() {
		if (instance == null) {
			instance = new PhotoCapture();
		}
		return instance;
	}

	/** Replaces the earlier listener. */
	public void addOnStopPreviewListener(OnStopPreviewListener listener) {
		onStopPreviewListener = listener;
	}

	public void startCapture() {
		final OnStopPreviewListener listener = onStopPreviewListener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onStop();
				}
				CameraAction.getInstance().capturePhoto();
			}
		}).start();
	}

	public interface OnStopPreviewListener {
		void onStop();
	}
}
