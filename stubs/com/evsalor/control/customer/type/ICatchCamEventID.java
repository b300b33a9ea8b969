package com.evsalor.control.customer.type;

/** Stand-in for the camera SDK's camera event ids (the ones the app registers). */
public class ICatchCamEventID {
	public static final int ICH_CAM_EVENT_SDCARD_FULL = 1;
	public static final int ICH_CAM_EVENT_BATTERY_LEVEL_CHANGED = 17;
	public static final int ICH_CAM_EVENT_SDCARD_IN = 19;
	public static final int ICH_CAM_EVENT_VIDEO_OFF = 33;
	public static final int ICH_CAM_EVENT_VIDEO_ON = 34;
	public static final int ICH_CAM_EVENT_CAPTURE_START = 35;
	public static final int ICH_CAM_EVENT_CAPTURE_COMPLETE = 36;
	public static final int ICH_CAM_EVENT_SDCARD_REMOVED = 74;
	public static final int ICH_CAM_EVENT_CONNECTION_DISCONNECTED = 81;
	public static final int ICH_CAM_EVENT_FILE_ADDED = 82;
	/** Firmware update progress; intValue1 is the status (7 = done). */
	public static final int ICH_CAM_EVENT_FW_UPDATE_CHECK = 96;
	public static final int ICH_CAM_EVENT_FW_UPDATE_COMPLETED = 97;
	public static final int ICH_CAM_EVENT_FW_UPDATE_POWEROFF = 98;
	public static final int ICH_CAM_EVENT_FILE_DOWNLOAD = 103;
}
