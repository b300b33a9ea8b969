package com.evsalor.pancam.customer.surface;

import android.view.Surface;

import com.evsalor.pancam.customer.exception.IchGLSurfaceNotSetException;

/**
 * Stand-in for the panorama SDK's render surface: the Surface the SDK renderer would draw into. The
 * vendor's native renderer is not rebuilt; nothing draws here, so a view port needs only a surface.
 */
public class ICatchSurfaceContext implements ICatchISurfaceContext {
	private static int nextID = 1;
	private final Surface surface;
	private final int surfaceID;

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

	public void setViewPort(int x, int y, int width, int height) throws IchGLSurfaceNotSetException {
		if (surface == null) {
			throw new IchGLSurfaceNotSetException("no surface");
		}
	}
}
