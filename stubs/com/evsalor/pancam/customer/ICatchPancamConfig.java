package com.evsalor.pancam.customer;

/**
 * Stand-in for the panorama SDK's configuration: keeps the settings. The stream dump (every
 * preview frame appended to a file in the dump folder) is done by the preview's stream provider.
 */
public class ICatchPancamConfig {
	private static final ICatchPancamConfig instance = new ICatchPancamConfig();
	String dumpFolder;
	int cacheTimeMs, cacheParam2, codecFormat, codecType;
	boolean softwareDecoder;

	public static ICatchPancamConfig getInstance() {
		return instance;
	}

	public void enableDumpTransportStream(boolean video, String folder) {
		dumpFolder = video ? folder : null;
	}

	public void disableDumpTransportStream(boolean video) {
		if (video) dumpFolder = null;
	}

	public void setPreviewCacheParam(int cacheTimeMs, int param2) {
		this.cacheTimeMs = cacheTimeMs;
		this.cacheParam2 = param2;
	}

	public void setSoftwareDecoder(boolean enable) {
		softwareDecoder = enable;
	}

	public void setOutputCodec(int format, int type) {
		codecFormat = format;
		codecType = type;
	}
}
