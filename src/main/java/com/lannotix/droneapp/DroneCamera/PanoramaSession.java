/*
 * Lazily created singleton that rebuilds its pancam session and both playbacks whenever the
 * current camera's ICatchCameraSession differs from the one it last wrapped. Each getInstance call
 * reflects the camera GlobalInfo holds at that moment. A PanoramaSession reference kept by a
 * caller returns, through getPanoramaVideoPlayback and getSession, whatever the most recent
 * getInstance call set.
 */
package com.lannotix.droneapp.DroneCamera;

import com.evsalor.control.customer.ICatchCameraSession;
import com.evsalor.pancam.customer.ICatchPancamSession;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.SdkApi.PanoramaPreviewPlayback;
import com.lannotix.droneapp.SdkApi.PanoramaVideoPlayback;

/**
 * The stream session (preview and video playback) over the current camera's session. getInstance
 * follows the current camera; without one the session and both playbacks are null.
 */
public class PanoramaSession {
	private static PanoramaSession instance;
	private ICatchCameraSession cameraSession;
	private ICatchPancamSession session;
	private PanoramaPreviewPlayback previewPlayback;
	private PanoramaVideoPlayback videoPlayback;

	public static synchronized PanoramaSession getInstance() {
		if (instance == null) {
			instance = new PanoramaSession();
		}
		DroneCamera camera = GlobalInfo.getInstance().getCurrentCamera();
		ICatchCameraSession current = camera == null ? null : camera.getSDKsession().getSDKSession();
		// Sessions are compared by identity. The same session object keeps the existing playbacks.
		// A new session object, or null, replaces all three together.
		if (current != instance.cameraSession) {
			instance.cameraSession = current;
			instance.session = current == null ? null : new ICatchPancamSession(current);
			instance.previewPlayback = current == null ? null : new PanoramaPreviewPlayback(instance.session);
			instance.videoPlayback = current == null ? null : new PanoramaVideoPlayback(instance.session);
		}
		return instance;
	}

	public static PanoramaPreviewPlayback getPanoramaPreviewPlayback() {
		return getInstance().previewPlayback;
	}

	public PanoramaVideoPlayback getPanoramaVideoPlayback() {
		return videoPlayback;
	}

	public ICatchPancamSession getSession() {
		return session;
	}
}
