/*
 * Static JNI bridge for the view transform, following the same pattern as JPancamGL: a private
 * native method returns a string, and NativeValueExtractor turns it into a boolean. Where
 * IchInvalidArgumentException is declared it is rethrown. Other extractor exceptions are printed,
 * and the method returns false. Two public rotate_Jni overloads, told apart by argument count (six
 * and five), call the separate native methods rotateA and rotateB.
 */
package com.evsalor.pancam.core.jni;

import com.evsalor.pancam.core.jni.extractor.NativeValueExtractor;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;

public class JPancamGLTransform {

	
	static {
		// Loads the native library on first use of the class, before any native method here is
		// reached.
		NativeLibraryLoader.loadLibrary();
	}

	
	private native static String removeGLTransform(int pancamGLTransformID);
	public static boolean removeGLTransform_Jni(int pancamGLTransformID) {
		String ret = removeGLTransform(pancamGLTransformID);
		try {
			// removeGLTransform_Jni and reset_Jni declare no checked exceptions, so any extractor
			// exception is printed and gives false.
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}
	
	private native static String reset(int pancamGLTransformID);
	public static boolean reset_Jni(int pancamGLTransformID) {
		String ret = reset(pancamGLTransformID);
		try {
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}
	
	private native static String locate(int pancamGLTransformID, float pitch_deg);
	public static boolean locate_Jni(int pancamGLTransformID, float pitch_deg) throws IchInvalidArgumentException {
		String ret = locate(pancamGLTransformID, pitch_deg);
		try {
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (IchInvalidArgumentException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}
	
	private native static String scale(int pancamGLTransformID, float scaleX, float scaleY);
	public static boolean scale_Jni(int pancamGLTransformID, float scaleX, float scaleY) throws IchInvalidArgumentException {
		String ret = scale(pancamGLTransformID, scaleX, scaleY);
		try {
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (IchInvalidArgumentException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}
	
	
	private native static String rotateA(int pancamGLTransformID, int degree, float speedX, float speedY, float speedZ, long time);
	/**
	 * The six-argument overload; ICatchPancamGLTransform only calls it with degree codes 0 to 3.
	 */
	public static boolean rotate_Jni(int pancamGLTransformID, int degree, float speedX, float speedY, float speedZ, long time) throws IchInvalidArgumentException {
		String ret = rotateA(pancamGLTransformID, degree, speedX, speedY, speedZ, time);
		try {
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (IchInvalidArgumentException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}	
	
	private native static String rotateB(int pancamGLTransformID, float fpoint_x, float fpoint_y, float lpoint_x, float lpoint_y);
	/**
	 * The five-argument overload: the first point is (fpoint_x, fpoint_y) and the last is
	 * (lpoint_x, lpoint_y).
	 */
	public static boolean rotate_Jni(int pancamGLTransformID, float fpoint_x, float fpoint_y, float lpoint_x, float lpoint_y) throws IchInvalidArgumentException {
		String ret = rotateB(pancamGLTransformID, fpoint_x, fpoint_y, lpoint_x, lpoint_y);
		try {
			return NativeValueExtractor.extractNativeBoolValue(ret);
		} catch (IchInvalidArgumentException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} 	
		return false;
	}	
}
