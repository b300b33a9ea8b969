package com.evsalor.pancam.customer.type;

/** Stand-in for the panorama SDK's gyro reading (angular rates on three axes). */
public class ICatchGLGyroInfo {
	public final float x, y, z;

	public ICatchGLGyroInfo(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
