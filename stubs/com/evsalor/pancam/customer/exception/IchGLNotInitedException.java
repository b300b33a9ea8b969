package com.evsalor.pancam.customer.exception;

/** Stand-in for the camera SDK's checked exception of this name (the vendor SDK is not available). */
public class IchGLNotInitedException extends Exception {
	public IchGLNotInitedException(String message) {
		super(message);
	}
}
