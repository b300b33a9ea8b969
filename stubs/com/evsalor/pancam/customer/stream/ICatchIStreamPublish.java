package com.evsalor.pancam.customer.stream;

import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;
import com.evsalor.reliant.customer.exception.IchStreamNotRunningException;
import com.evsalor.reliant.customer.exception.IchStreamNotSupportException;
import com.evsalor.reliant.customer.exception.IchStreamPublishException;

/** Stand-in for the panorama SDK's live publishing interface. */
public interface ICatchIStreamPublish {
	boolean isStreamSupportPublish() throws IchStreamNotRunningException, IchStreamNotSupportException;

	boolean startPublishStreaming(String url) throws IchStreamNotRunningException, IchStreamNotSupportException, IchStreamPublishException;

	boolean stopPublishStreaming() throws IchStreamNotRunningException, IchInvalidArgumentException, IchStreamPublishException;
}
