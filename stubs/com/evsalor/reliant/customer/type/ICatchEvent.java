package com.evsalor.reliant.customer.type;

/**
 * Stand-in for the camera SDK's event: an id (ICatchCamEventID for camera events, ICatchGLEventID
 * for stream and playback events) with the values it carries.
 */
public class ICatchEvent {
	private final int eventID;
	private final int intValue1, intValue2;
	private final double doubleValue1;
	private final ICatchFile fileValue;

	public ICatchEvent(int eventID, int intValue1, int intValue2, double doubleValue1, ICatchFile fileValue) {
		this.eventID = eventID;
		this.intValue1 = intValue1;
		this.intValue2 = intValue2;
		this.doubleValue1 = doubleValue1;
		this.fileValue = fileValue;
	}

	public int getEventID() {
		return eventID;
	}

	public int getIntValue1() {
		return intValue1;
	}

	public int getIntValue2() {
		return intValue2;
	}

	public double getDoubleValue1() {
		return doubleValue1;
	}

	public ICatchFile getFileValue() {
		return fileValue;
	}
}
