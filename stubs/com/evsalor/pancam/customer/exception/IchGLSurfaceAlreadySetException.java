package com.evsalor.pancam.customer.exception;

/** Stand-in for the camera SDK's checked exception of this name (the vendor SDK is not available). */
public class IchGLSurfaceAlreadySetException extends Exception {
	public IchGLSurfaceAlreadySetException(String message) {
		super(message);
	}
}
