/*
 * Static JNI bridge for an image named by an integer ID. It covers enabling render on a pipe
 * index, enabling GL render, uploading pixel data, clearing, and setting pitch. Methods with a
 * result follow the other bridges: they parse the native string with NativeValueExtractor, rethrow
 * the declared session and argument exceptions, and otherwise return false or -1. The two pitch
 * setters are public native methods with no result string, so they report nothing back.
 */
package com.evsalor.pancam.core.jni;

import com.evsalor.pancam.core.jni.extractor.NativeValueExtractor;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;

public class JPancamImage {

	
	static {
		NativeLibraryLoader.loadLibrary();
	}
	
	
	
	
	private native static String enableRender(int imageID, int pipeIndex);
	public static boolean enableRender_Jni(int imageID, int pipeIndex) throws IchInvalidSessionException, IchInvalidArgumentException {
		String ret = enableRender(imageID, pipeIndex);
		try {
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (IchInvalidSessionException e) {
			throw e;
		} catch (IchInvalidArgumentException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}	
	
	private native static String enableGLRender(int imageID);
	public static int enableGLRender_Jni(int imageID) throws IchInvalidSessionException, IchInvalidArgumentException {
		String ret = enableGLRender(imageID);
		try {
			// Returns an int rather than a boolean; -1 marks an extraction failure that is neither
			// of the two declared exceptions.
			return NativeValueExtractor.extractNativeIntValue(ret);
		} catch (IchInvalidSessionException e) {
			throw e;
		} catch (IchInvalidArgumentException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return -1;
	}	
	
	private native static String update(int imageID, int offset, int width, int height, byte[] data, int length);
	public static boolean update_Jni(int imageID, int offset, int width, int height, byte[] data, int length) throws IchInvalidArgumentException {
		// The byte array goes to native code together with offset, width, height and length as
		// given, and only IchInvalidArgumentException from the extractor reaches the caller.
		String ret = update(imageID, offset, width, height, data, length);
		try {
			return NativeValueExtractor.extractNativeBoolValue(ret);
		}  catch (IchInvalidArgumentException e) {
			throw e;
		}  catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}

	
	private native static String clear(int imageID);
	public static boolean clear_Jni(int imageID) {
		String ret = clear(imageID);
		try {
			// Declares no checked exceptions, so every extractor exception is printed and becomes
			// false.
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}
	
	public native static void setPitchA(int imageID, boolean isStatic);
	public native static void setPitchB(int imageID, float pitch);
}
