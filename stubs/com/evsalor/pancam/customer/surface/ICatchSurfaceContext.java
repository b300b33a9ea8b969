package com.evsalor.pancam.customer.surface;

import android.view.Surface;

import com.evsalor.pancam.customer.exception.IchGLSurfaceNotSetException;

/**
 * Stand-in for the panorama SDK's render surface: the Surface the SDK renderer would draw into and
 * the part of it in use. The vendor's native renderer is not rebuilt; nothing draws here.
 */
public class ICatchSurfaceContext implements ICatchISurfaceContext {
	private static int nextID = 1;
	private final Surface surface;
	private final int surfaceID;
	private final int[] viewPort = new int[4];

	public ICatchSurfaceContext(Surface surface) {
		this.surface = surface;
		synchronized (ICatchSurfaceContext.class) {
			surfaceID = nextID++;
		}
	}

	@Override
	public int getSurfaceID() {
		return surfaceID;
	}

	public Surface getSurface() {
		return surface;
	}

	public void setViewPort(int x, int y, int width, int height) throws IchGLSurfaceNotSetException {
		if (surface == null) {
			throw new IchGLSurfaceNotSetException("no surface");
		}
		viewPort[0] = x;
		viewPort[1] = y;
		viewPort[2] = width;
		viewPort[3] = height;
	}
}
