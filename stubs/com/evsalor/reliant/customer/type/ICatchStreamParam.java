package com.evsalor.reliant.customer.type;

/** Stand-in for the camera SDK's preview stream parameters; codec is "H264" or "MJPG". */
public class ICatchStreamParam {
	private final String codec;
	private final int width, height, frameRate, bitRate;

	protected ICatchStreamParam(String codec, int width, int height, int frameRate, int bitRate) {
		this.codec = codec;
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.bitRate = bitRate;
	}

	public String getCodec() {
		return codec;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public int getBitRate() {
		return bitRate;
	}
}
