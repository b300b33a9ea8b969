package com.lannotix.droneapp.Common.AppInfo;

/**
 * App-wide constants and switches. The folders are relative to the external storage root and
 * start and end with '/', so a file name can be appended directly. The switches hold the
 * defaults of ConfigureInfo's config file; ConfigureInfo overwrites them when it runs.
 */
public class AppInfo {
	public static final String DOWNLOAD_PATH_PHOTO = "/QUAVENIA/Photo/";
	public static final String DOWNLOAD_PATH_VIDEO = "/QUAVENIA/Video/";
	public static final String DOWNLOAD_PATH_AUDIO = "/QUAVENIA/Audio/";
	public static final String DOWNLOAD_PANO_PHOTO = "/QUAVENIA/Pano/";
	public static final String DOWNLOAD_PATH_VIDEO_THUM_OS09 = "/QUAVENIA/VideoThumbOS09/";

	/** true: the camera SDK renders the preview; false: CameraStreaming decodes it (ConfigureInfo's result). */
	public static boolean enableRender = false;
	public static boolean enableDebugMode = false;
	public static boolean saveSDKLog = false;
	public static boolean isSupportAutoReconnection = false;
	public static boolean enableDumpVideo = false;
	public static boolean isSupportBroadcast = false;
	public static boolean isSupportSetting = false;
	public static boolean enableSoftwareDecoder = false;
	public static boolean disableAudio = false;
	public static boolean youtubeLive = true;
	/** Set while a camera file is being downloaded. */
	public static boolean isDownloading = false;
}
