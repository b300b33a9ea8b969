/*
 * Native calls keyed by stabilization id; if loading only logged a failure, each call throws
 * UnsatisfiedLinkError.
 */
package com.evsalor.pancam.core.jni;

import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;

/** Stand-in for the panorama SDK's stabilization JNI bridge: native declarations of the vendor library. */
public class JStreamStablization {
	static {
		NativeLibraryLoader.loadLibrary();
	}

	public static native void removeStreamStablization_Jni(int stablizationID);

	public static native boolean setEis_Jni(int stablizationID, boolean enable) throws IchInvalidArgumentException;

	public static native boolean setEisX_Jni(int stablizationID, float value) throws IchInvalidArgumentException;

	public static native String getGyroInfo_Jni(int stablizationID) throws IchInvalidArgumentException;

	public static native void enableGyro(int stablizationID, boolean enable);

	public static native void setVideoGyroRpMul(int stablizationID, float mul);

	public static native void setVideoGyroRpSel(int stablizationID, int num);

	public static native void setVideoGyroFidSel(int stablizationID, int index);
}
