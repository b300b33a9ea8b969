package com.evsalor.pancam.customer.surface;

/** Stand-in for the panorama SDK's surface interface. */
public interface ICatchISurfaceContext {
	int getSurfaceID();
}
