package com.evsalor.reliant.customer.type;

/** Stand-in for the camera SDK's Motion-JPEG stream parameters. */
public class ICatchJPEGStreamParam extends ICatchStreamParam {
	public ICatchJPEGStreamParam(int width, int height, int frameRate, int bitRate) {
		super("MJPG", width, height, frameRate, bitRate);
	}
}
