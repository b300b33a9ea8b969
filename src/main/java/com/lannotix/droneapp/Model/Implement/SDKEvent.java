/*
 * Two listeners forward SDK callbacks to one Handler, so handling happens on the handler's Looper
 * thread. cameraListener is registered on the current camera's control client, and
 * panoramaListener on the pancam session. Registration resolves DroneCamera.current() and
 * PanoramaSession.getInstance() at call time, so it targets whichever camera is current then. With
 * no camera, the camera registration is only logged and the panorama registration is skipped.
 * Removal must go through the same SDKEvent instance, because each instance has its own listener
 * objects.
 */
package com.lannotix.droneapp.Model.Implement;

import android.os.Handler;
import android.util.Log;

import com.evsalor.control.customer.type.ICatchCamEventID;
import com.evsalor.pancam.customer.ICatchPancamSession;
import com.evsalor.pancam.customer.type.ICatchGLEventID;
import com.evsalor.reliant.customer.type.ICatchEvent;
import com.evsalor.reliant.customer.type.ICatchIListener;
import com.lannotix.droneapp.DroneCamera.DroneCamera;
import com.lannotix.droneapp.DroneCamera.PanoramaSession;

/**
 * Turns the camera's events into messages to the handler: capture complete 1, new file 11 (obj
 * the ICatchFile), card full 103, card removed 102, firmware update status 26 (obj Integer);
 * playback (panorama) events: time 23 (obj Double seconds), end 24, caching state 1537 (arg1
 * 1 caching, 2 done), caching progress 1538 (arg1 percent, arg2 cached position x100). Other
 * registered events post nothing.
 */
public class SDKEvent {
	private static final String TAG = "SDKEvent";
	private final Handler handler;

	private final ICatchIListener cameraListener = new ICatchIListener() {
		@Override
		public void callback(ICatchEvent event) {
			// Only a message is built here; the handler's thread does the real work.
			switch (event.getEventID()) {
				case ICatchCamEventID.ICH_CAM_EVENT_CAPTURE_COMPLETE:
					handler.obtainMessage(1).sendToTarget();
					break;
				case ICatchCamEventID.ICH_CAM_EVENT_FILE_ADDED:
					handler.obtainMessage(11, event.getFileValue()).sendToTarget();
					break;
				case ICatchCamEventID.ICH_CAM_EVENT_SDCARD_FULL:
					handler.obtainMessage(103).sendToTarget();
					break;
				case ICatchCamEventID.ICH_CAM_EVENT_SDCARD_REMOVED:
					handler.obtainMessage(102).sendToTarget();
					break;
				// Three firmware update events share message 26. The receiver can tell them apart
				// only by the int value, not by the event id.
				case ICatchCamEventID.ICH_CAM_EVENT_FW_UPDATE_CHECK:
				case ICatchCamEventID.ICH_CAM_EVENT_FW_UPDATE_COMPLETED:
				case ICatchCamEventID.ICH_CAM_EVENT_FW_UPDATE_POWEROFF:
					handler.obtainMessage(26, event.getIntValue1()).sendToTarget();
					break;
			}
		}
	};

	private final ICatchIListener panoramaListener = new ICatchIListener() {
		@Override
		public void callback(ICatchEvent event) {
			switch (event.getEventID()) {
				case ICatchGLEventID.ICH_GL_EVENT_VIDEO_STREAM_PLAYING_STATUS:
					handler.obtainMessage(23, event.getDoubleValue1()).sendToTarget();
					break;
				case ICatchGLEventID.ICH_GL_EVENT_VIDEO_STREAM_PLAYING_ENDED:
					handler.obtainMessage(24).sendToTarget();
					break;
				case ICatchGLEventID.ICH_GL_EVENT_VIDEO_PLAYBACK_CACHING_CHANGED:
					handler.obtainMessage(1537, event.getIntValue1(), 0).sendToTarget();
					break;
				case ICatchGLEventID.ICH_GL_EVENT_VIDEO_PLAYBACK_CACHING_PROGRESS:
					// arg2 multiplies the double by 100 and truncates it: 12.345 becomes 1234.
					handler.obtainMessage(1538, event.getIntValue1(), (int) (event.getDoubleValue1() * 100)).sendToTarget();
					break;
			}
		}
	};

	public SDKEvent(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Each event id needs its own call. Any failure, including no connected camera, is logged and
	 * swallowed, so the caller cannot tell that registration failed.
	 */
	public void addEventListener(int eventID) {
		try {
			DroneCamera.current().getControlClient().addEventListener(eventID, cameraListener);
		} catch (Exception e) {
			Log.e(TAG, "addEventListener " + eventID + ": " + e);
		}
	}

	public void delEventListener(int eventID) {
		try {
			DroneCamera.current().getControlClient().delEventListener(eventID, cameraListener);
		} catch (Exception e) {
			Log.e(TAG, "delEventListener " + eventID + ": " + e);
		}
	}

	/** Custom events are keyed by the property code whose change they report. */
	public void addCustomizeEvent(int propertyCode) {
		// A custom event uses the same listener and the same path as a built-in one. Unless its id
		// matches a case in cameraListener, it posts nothing.
		addEventListener(propertyCode);
	}

	public void delCustomizeEventListener(int propertyCode) {
		delEventListener(propertyCode);
	}

	public void addPanoramaEventListener(int eventID) {
		// getInstance may build a new session for a new camera. A listener added to an earlier
		// session object is not added again by this class.
		ICatchPancamSession session = PanoramaSession.getInstance().getSession();
		if (session != null) {
			session.addEventListener(eventID, panoramaListener);
		}
	}

	public void removePanoramaEventListener(int eventID) {
		ICatchPancamSession session = PanoramaSession.getInstance().getSession();
		// Removal goes to the session that is current now. If the camera changed since the
		// listener was added, this is a different session object from the one it was registered
		// on.
		if (session != null) {
			session.delEventListener(eventID, panoramaListener);
		}
	}
}
