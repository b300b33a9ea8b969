package com.evsalor.pancam.customer.exception;

/** Stand-in for the camera SDK's checked exception of this name (the vendor SDK is not available). */
public class IchGLSurfaceNotSetException extends Exception {
	public IchGLSurfaceNotSetException(String message) {
		super(message);
	}
}
