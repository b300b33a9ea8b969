/*
 * Declares playback of a camera file: play, pause, resume, seek and stop, rendering onto a surface
 * context, and the length in seconds.
 */
package com.evsalor.pancam.customer;

import com.evsalor.pancam.customer.surface.ICatchSurfaceContext;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.evsalor.reliant.customer.exception.IchPauseFailedException;
import com.evsalor.reliant.customer.exception.IchPermissionDeniedException;
import com.evsalor.reliant.customer.exception.IchResumeFailedException;
import com.evsalor.reliant.customer.exception.IchSeekFailedException;
import com.evsalor.reliant.customer.exception.IchStreamNotRunningException;
import com.evsalor.reliant.customer.exception.IchTransportException;
import com.evsalor.reliant.customer.type.ICatchFile;

/** Stand-in for the panorama SDK's playback of a camera video (implemented in ICatchPancamSession). */
public interface ICatchIPancamVideoPlayback {
	boolean enableRender(ICatchSurfaceContext context) throws IchInvalidSessionException, IchPermissionDeniedException, IchInvalidArgumentException;

	boolean play(ICatchFile file, boolean disableAudio, boolean isRemote) throws IchTransportException;

	/** Seconds. */
	double getLength() throws IchStreamNotRunningException;

	boolean stop() throws IchStreamNotRunningException;

	boolean pause() throws IchInvalidSessionException, IchTransportException, IchStreamNotRunningException, IchPauseFailedException;

	boolean resume() throws IchInvalidSessionException, IchTransportException, IchStreamNotRunningException, IchResumeFailedException;

	boolean seek(double seconds) throws IchInvalidSessionException, IchTransportException, IchStreamNotRunningException, IchSeekFailedException;
}
