package com.evsalor.reliant.customer.transport;

import com.evsalor.reliant.customer.exception.IchTransportException;

/** Stand-in for the camera SDK's transport interface (USB transports implement it). */
public interface ICatchITransport {
	boolean prepareTransport() throws IchTransportException;

	boolean destroyTransport() throws IchTransportException;
}
