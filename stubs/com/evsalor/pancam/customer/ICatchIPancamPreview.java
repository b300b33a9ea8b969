/*
 * Declares the live preview calls: start or stop a stream with given parameters, switch rendering
 * onto a surface context, and get the running stream's handles.
 */
package com.evsalor.pancam.customer;

import com.evsalor.pancam.customer.stream.ICatchIStreamControl;
import com.evsalor.pancam.customer.stream.ICatchIStreamProvider;
import com.evsalor.pancam.customer.stream.ICatchIStreamPublish;
import com.evsalor.pancam.customer.surface.ICatchSurfaceContext;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.evsalor.reliant.customer.exception.IchNotSupportedException;
import com.evsalor.reliant.customer.exception.IchPermissionDeniedException;
import com.evsalor.reliant.customer.exception.IchStreamAlreadyStartedException;
import com.evsalor.reliant.customer.exception.IchStreamNotRunningException;
import com.evsalor.reliant.customer.exception.IchStreamNotSupportException;
import com.evsalor.reliant.customer.exception.IchTransportException;
import com.evsalor.reliant.customer.type.ICatchStreamParam;

/** Stand-in for the panorama SDK's live preview (implemented in ICatchPancamSession). */
public interface ICatchIPancamPreview {
	boolean enableRender(ICatchSurfaceContext context) throws IchInvalidSessionException, IchPermissionDeniedException, IchInvalidArgumentException;

	ICatchIStreamProvider disableRender() throws IchInvalidSessionException, IchPermissionDeniedException;

	ICatchIStreamControl getStreamControl() throws IchStreamNotRunningException, IchNotSupportedException;

	ICatchIStreamPublish getStreamPublish() throws IchStreamNotRunningException, IchNotSupportedException;

	boolean start(ICatchStreamParam param, boolean enableAudio) throws IchInvalidArgumentException, IchStreamNotSupportException,
			IchInvalidSessionException, IchTransportException, IchStreamAlreadyStartedException;

	boolean stop() throws IchInvalidSessionException, IchTransportException, IchStreamNotRunningException;
}
