package com.evsalor.pancam.customer.type;

/** Stand-in for the panorama SDK's point on the view. */
public class ICatchGLPoint {
	private final float x, y;

	public ICatchGLPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
