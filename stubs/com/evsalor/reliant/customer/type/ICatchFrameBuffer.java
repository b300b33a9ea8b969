package com.evsalor.reliant.customer.type;

/** Stand-in for the camera SDK's frame buffer: bytes from the camera (a JPEG, a stream frame or a file). */
public class ICatchFrameBuffer {
	private final byte[] buffer;
	private final int frameSize;

	public ICatchFrameBuffer(byte[] buffer, int frameSize) {
		this.buffer = buffer;
		this.frameSize = frameSize;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	/** The number of valid bytes at the start of the buffer. */
	public int getFrameSize() {
		return frameSize;
	}
}
