package com.evsalor.reliant.customer.exception;

/** Stand-in for the camera SDK's checked exception of this name (the vendor SDK is not available). */
public class IchResumeFailedException extends Exception {
	public IchResumeFailedException(String message) {
		super(message);
	}
}
