package com.evsalor.control.customer.type;

/**
 * Stand-in for the camera SDK's property codes (PTP device property codes). Properties are int
 * or string valued; the camera lists the codes it supports and, for settable ones, the values.
 */
public class ICatchCamProperty {
	public static final int ICH_CAM_CAP_BATTERY_LEVEL = 0x5001;
	public static final int ICH_CAM_CAP_IMAGE_SIZE = 0x5003;
	public static final int ICH_CAM_CAP_DATE_TIME = 0x5011;
	/** Zoom ratio x10 (10 = 1.0x); the largest supported value is the maximum. */
	public static final int ICH_CAM_CAP_DIGITAL_ZOOM = 0x5016;
	public static final int ICH_CAM_CAP_VIDEO_SIZE = 0xD605;
	public static final int ICH_CAM_CAP_CAPTURE_DELAY_MODE = 0xD7F0;
	/** Supported by cameras that keep the preview stream running during a capture. */
	public static final int ICH_CAM_CAP_PREVIEW_KEEP_STREAM = 0xD704;
	public static final int ICH_CAM_CAP_NOISE_REDUCTION = 0xD724;
	/** "codec?W=..&H=..&BR=..&FPS=..&" */
	public static final int ICH_CAM_CAP_STREAM_INFO = 0xD7AE;
	public static final int ICH_CAM_CAP_PREVIEW_CACHE_TIME = 0xD7AF;
	public static final int ICH_CAM_CAP_SDCARD_EXIST = 0xD7B0;
	public static final int ICH_CAM_CAP_REMAIN_IMAGES = 0xD7B1;
	public static final int ICH_CAM_CAP_REMAIN_RECORD_SECONDS = 0xD7B2;
	public static final int ICH_CAM_CAP_VIDEO_PLAYBACK = 0xD7B3;
	public static final int ICH_CAM_CAP_FW_VERSION = 0xD7B4;
	public static final int ICH_CAM_CAP_PRODUCT_NAME = 0xD7B5;
	public static final int ICH_CAM_CAP_UPDATE_START = 0xD813;
	/** Set to a firmware size; reads "0" when the card has room for it. */
	public static final int ICH_CAM_CAP_UPDATE_FILE_SIZE = 0xD814;
	public static final int ICH_CAM_CAP_WIFI_SSID = 0xD834;
	public static final int ICH_CAM_CAP_WIFI_PASSWORD = 0xD835;
}
