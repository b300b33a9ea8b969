package com.evsalor.pancam.customer.exception;

/** Stand-in for the camera SDK's checked exception of this name (the vendor SDK is not available). */
public class IchGLPanoramaTypeNotSupportedException extends Exception {
	public IchGLPanoramaTypeNotSupportedException(String message) {
		super(message);
	}
}
