/*
 * Holds the camera's SDKSession and, after initCamera, the control, property and playback clients
 * taken from it. The session must be prepared before initCamera: until prepareSession runs,
 * getSDKSession returns null and initCamera fails with a NullPointerException. destroyCamera
 * clears the flags and clients first and only then destroys the session. current() treats a camera
 * whose property client is null as not connected, so it throws both before initCamera and after
 * destroyCamera.
 */
package com.lannotix.droneapp.DroneCamera;

import com.evsalor.control.customer.ICatchCameraControl;
import com.evsalor.control.customer.ICatchCameraPlayback;
import com.evsalor.control.customer.ICatchCameraProperty;
import com.evsalor.control.customer.type.ICatchCamProperty;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Model.Implement.SDKSession;
import com.lannotix.droneapp.SdkApi.CameraProperties;

/**
 * The connected camera: its session, the clients initCamera takes from it, and the two
 * enumerated settings (video size, image size).
 */
public class DroneCamera {
	public boolean isSessionReady;
	public boolean isStreamReady;
	private final SDKSession sdkSession = new SDKSession();
	private ICatchCameraControl controlClient;
	private ICatchCameraProperty propertyClient;
	private ICatchCameraPlayback playbackClient;
	private PropertyTypeString videoSize;
	private PropertyTypeString imageSize;
	/** The app mode the camera is used in (1 = camera preview). */
	private int myMode;

	public SDKSession getSDKsession() {
		return sdkSession;
	}

	public void initCamera() {
		try {
			// If one client getter throws, the later ones are skipped and keep their old values.
			// The catch only prints the trace, so initCamera still goes on to reset the properties
			// and build the size settings.
			controlClient = sdkSession.getSDKSession().getControlClient();
			propertyClient = sdkSession.getSDKSession().getPropertyClient();
			playbackClient = sdkSession.getSDKSession().getPlaybackClient();
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		CameraProperties.getInstance().resetCameraProperties();
		// New PropertyTypeString objects start with no cached list, so after each initCamera the
		// value lists are read again from the camera on first use.
		videoSize = new PropertyTypeString(ICatchCamProperty.ICH_CAM_CAP_VIDEO_SIZE);
		imageSize = new PropertyTypeString(ICatchCamProperty.ICH_CAM_CAP_IMAGE_SIZE);
	}

	public void setMyMode(int mode) {
		myMode = mode;
	}

	public boolean destroyCamera() {
		// Flags and clients are cleared before destroySession is called, so current() starts
		// throwing even when destroySession returns false or throws.
		isSessionReady = false;
		isStreamReady = false;
		controlClient = null;
		propertyClient = null;
		playbackClient = null;
		try {
			return sdkSession.getSDKSession().destroySession();
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
			return false;
		}
	}

	public PropertyTypeString getVideoSize() {
		return videoSize;
	}

	public PropertyTypeString getImageSize() {
		return imageSize;
	}

	/** The current camera, or IchInvalidSessionException when none is connected. */
	public static DroneCamera current() throws IchInvalidSessionException {
		DroneCamera camera = GlobalInfo.getInstance().getCurrentCamera();
		// The property client is the connection test. It is null before initCamera and after
		// destroyCamera.
		if (camera == null || camera.propertyClient == null) {
			throw new IchInvalidSessionException("no camera connected");
		}
		return camera;
	}

	public ICatchCameraControl getControlClient() {
		return controlClient;
	}

	public ICatchCameraProperty getPropertyClient() {
		return propertyClient;
	}

	public ICatchCameraPlayback getPlaybackClient() {
		return playbackClient;
	}
}
