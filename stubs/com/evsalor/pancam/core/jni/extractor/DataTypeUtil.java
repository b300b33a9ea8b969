package com.evsalor.pancam.core.jni.extractor;

import com.evsalor.pancam.customer.type.ICatchGLGyroInfo;

/** Stand-in for the panorama SDK's converter of native replies: gyro info from "x,y,z", null stays null. */
public class DataTypeUtil {
	public static ICatchGLGyroInfo toGyroInfo(String reply) {
		if (reply == null) {
			return null;
		}
		String[] v = reply.split(",");
		return new ICatchGLGyroInfo(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]));
	}
}
