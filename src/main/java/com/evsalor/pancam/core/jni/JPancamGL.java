/*
 * Static JNI bridge for the panoramic GL instance. Each public _Jni method calls a private native
 * method with the GL ID and its arguments, gets back a result string, and has NativeValueExtractor
 * turn that string into a boolean or int. The typed GL exceptions named in a method's throws
 * clause are rethrown unchanged. Any other exception from the extractor is printed and replaced by
 * a default: false for boolean results, -1 for int results. ICatchPancamGL relies on that -1 when
 * it tests for a transform ID.
 */
package com.evsalor.pancam.core.jni;

import com.evsalor.pancam.core.jni.extractor.NativeValueExtractor;
import com.evsalor.pancam.customer.exception.IchGLAlreadyInitedException;
import com.evsalor.pancam.customer.exception.IchGLFormatNotSupportedException;
import com.evsalor.pancam.customer.exception.IchGLNotInitedException;
import com.evsalor.pancam.customer.exception.IchGLPanoramaTypeNotSupportedException;
import com.evsalor.pancam.customer.exception.IchGLSurfaceAlreadySetException;
import com.evsalor.pancam.customer.exception.IchGLSurfaceNotSetException;

public class JPancamGL {

	
	static {
		// Loads the native library when the class is first initialized, which is before any native
		// method here can be called.
		NativeLibraryLoader.loadLibrary();
	}
	
	private native static String removeGL(int pancamGLID);
	public static boolean removeGL_Jni(int pancamGLID) {
		String ret = removeGL(pancamGLID);
		try {
			// Declares no checked exceptions, so every extractor failure is printed and turned
			// into false.
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}
	
	private native static String getPancamGLTransport(int pancamGLID);
	public static int getPancamGLTransport_Jni(int pancamGLID) {
		String ret = getPancamGLTransport(pancamGLID);
		try {
			return NativeValueExtractor.extractNativeIntValue(ret);
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		// -1 is below every ID that ICatchPancamGL accepts, since it keeps a transform only for
		// IDs of zero or more.
		return -1;
	}
	
	private native static String getPancamGLStablization(int pancamGLID);
	public static int getPancamGLStablization_Jni(int pancamGLID) {
		// Same parsing and -1 default as getPancamGLTransport_Jni, here for a stabilization
		// instance ID.
		String ret = getPancamGLStablization(pancamGLID);
		try {
			return NativeValueExtractor.extractNativeIntValue(ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	private native static String init(int pancamGLID, int panoramaType);
	public static boolean init_Jni(int pancamGLID, int panoramaType) throws IchGLAlreadyInitedException, IchGLPanoramaTypeNotSupportedException {
		String ret = init(pancamGLID, panoramaType);
		try {
			// The extractor can report the two cases in the throws clause, and both reach callers
			// such as ICatchPancamGL.init; any other failure ends in false.
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (IchGLAlreadyInitedException e) {
			throw e;
		} catch (IchGLPanoramaTypeNotSupportedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}
	
	private native static String release(int pancamGLID);
	public static boolean release_Jni(int pancamGLID) throws IchGLNotInitedException {
		String ret = release(pancamGLID);
		try {
			// Only IchGLNotInitedException is passed on; all other extractor failures give false.
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (IchGLNotInitedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}
	
	private native static String setSurface(int pancamGLID, int pipeIndex, int surfaceID);
	public static boolean setSurface_Jni(int pancamGLID, int pipeIndex, int surfaceID) throws IchGLNotInitedException, IchGLSurfaceAlreadySetException {
		// surfaceID is the integer that ICatchPancamGL takes from the surface context.
		String ret = setSurface(pancamGLID, pipeIndex, surfaceID);
		try {
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (IchGLNotInitedException e) {
			throw e;
		} catch (IchGLSurfaceAlreadySetException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}
	
	private native static String removeSurface(int pancamGLID, int pipeIndex, int surfaceID);
	public static boolean removeSurface_Jni(int pancamGLID, int pipeIndex, int surfaceID) throws IchGLNotInitedException, IchGLSurfaceNotSetException {
		String ret = removeSurface(pancamGLID, pipeIndex, surfaceID);
		try {
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (IchGLNotInitedException e) {
			throw e;
		} catch (IchGLSurfaceNotSetException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}
	
	private native static String setFormat(int pancamGLID, int format, int srcWidth, int srcHeight);
	public static boolean setFormat_Jni(int pancamGLID, int format, int srcWidth, int srcHeight) throws IchGLNotInitedException, IchGLFormatNotSupportedException {
		String ret = setFormat(pancamGLID, format, srcWidth, srcHeight);
		try {
			// Two typed errors, not-inited and format-not-supported, reach the caller; any other
			// failure returns false.
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (IchGLNotInitedException e) {
			throw e;
		} catch (IchGLFormatNotSupportedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}
	
	private native static String clearFormat(int pancamGLID);
	public static boolean clearFormat_Jni(int pancamGLID) throws IchGLNotInitedException {
		String ret = clearFormat(pancamGLID);
		try {
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (IchGLNotInitedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}
	
	
}
