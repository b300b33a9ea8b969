package com.evsalor.reliant.customer.type;

/** Stand-in for the camera SDK's H.264 stream parameters (bit rate 0 = the camera's choice). */
public class ICatchH264StreamParam extends ICatchStreamParam {
	public ICatchH264StreamParam(int width, int height, int frameRate) {
		this(width, height, frameRate, 0);
	}

	public ICatchH264StreamParam(int width, int height, int frameRate, int bitRate) {
		super("H264", width, height, frameRate, bitRate);
	}
}
