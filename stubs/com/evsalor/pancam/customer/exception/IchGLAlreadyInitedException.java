package com.evsalor.pancam.customer.exception;

/** Stand-in for the camera SDK's checked exception of this name (the vendor SDK is not available). */
public class IchGLAlreadyInitedException extends Exception {
	public IchGLAlreadyInitedException(String message) {
		super(message);
	}
}
