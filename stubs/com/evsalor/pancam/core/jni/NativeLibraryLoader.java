package com.evsalor.pancam.core.jni;

/**
 * Stand-in for the panorama SDK's library loader. The vendor's native renderer is not available,
 * so this loads a library named "pancam" when one is installed and otherwise only logs.
 */
public class NativeLibraryLoader {
	public static void loadLibrary() {
		try {
			System.loadLibrary("pancam");
		} catch (UnsatisfiedLinkError e) {
			System.err.println("pancam native library not available: " + e.getMessage());
		}
	}
}
