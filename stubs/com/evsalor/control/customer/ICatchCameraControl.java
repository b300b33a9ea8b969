package com.evsalor.control.customer;

import com.evsalor.reliant.customer.exception.IchTransportException;
import com.evsalor.reliant.customer.type.ICatchIListener;

/**
 * Stand-in for the camera SDK's control and state client: capture, recording, zoom, preview mode,
 * card format, the recording state, and the camera's event listeners (ids from ICatchCamEventID,
 * or a property code for its custom change events).
 */
public class ICatchCameraControl {
	private final ICatchCameraSession session;

	ICatchCameraControl(ICatchCameraSession session) {
		this.session = session;
	}

	/** Starts a still capture; the camera then reports FILE_ADDED and CAPTURE_COMPLETE. */
	public boolean capturePhoto() throws IchTransportException {
		session.call("CAPTURE");
		return true;
	}

	public boolean startMovieRecord() throws IchTransportException {
		session.call("REC START");
		return true;
	}

	public boolean stopMovieRecord() throws IchTransportException {
		session.call("REC STOP");
		return true;
	}

	public boolean isMovieRecording() throws IchTransportException {
		return Boolean.parseBoolean(session.call("REC STATE").split(" ")[0]);
	}

	/** Seconds since the recording started. */
	public int getVideoRecordingTime() throws IchTransportException {
		return Integer.parseInt(session.call("REC STATE").split(" ")[1]);
	}

	public boolean zoomIn() throws IchTransportException {
		session.call("ZOOM IN");
		return true;
	}

	public boolean zoomOut() throws IchTransportException {
		session.call("ZOOM OUT");
		return true;
	}

	/** 1 photo preview, 2 video preview, 3 video preview while recording. */
	public boolean changePreviewMode(int mode) throws IchTransportException {
		session.call("MODE " + mode);
		return true;
	}

	public boolean formatStorage() throws IchTransportException {
		session.call("FORMAT");
		return true;
	}

	public void addEventListener(int eventID, ICatchIListener listener) {
		session.addListener(eventID, listener);
	}

	public void delEventListener(int eventID, ICatchIListener listener) {
		session.removeListener(eventID, listener);
	}
}
