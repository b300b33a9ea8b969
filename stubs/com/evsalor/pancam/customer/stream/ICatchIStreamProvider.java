package com.evsalor.pancam.customer.stream;

import com.evsalor.reliant.customer.exception.IchStreamNotRunningException;
import com.evsalor.reliant.customer.exception.IchTransportException;
import com.evsalor.reliant.customer.type.ICatchFrameBuffer;

/** Stand-in for the panorama SDK's stream provider: the preview's frames for an app-side decoder. */
public interface ICatchIStreamProvider {
	/** The camera's current frame, coded as the stream was started (JPEG for MJPG). */
	ICatchFrameBuffer getNextVideoFrame() throws IchStreamNotRunningException, IchTransportException;
}
