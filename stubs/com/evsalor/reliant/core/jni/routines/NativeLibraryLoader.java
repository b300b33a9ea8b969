package com.evsalor.reliant.core.jni.routines;

/** Stand-in for the camera SDK's library loader: loads a native library by name. */
public class NativeLibraryLoader {
	public static void loadLibrary(String name) {
		System.loadLibrary(name);
	}
}
