/*
 * Wraps one native panoramic GL instance, named by the integer ID given at construction, behind
 * the ICatchIPancamGL interface. Each interface method first checks the deprecated flag. It then
 * passes the ID and its arguments to the matching JPancamGL static wrapper and returns that
 * boolean, while the wrapper's typed GL exceptions pass through. The transform object is built
 * lazily from the same ID and cached. releaseResource, called by a user or by finalize, removes
 * the native GL and then the cached transform.
 */
package com.evsalor.pancam.core.feature.gles;

import com.evsalor.pancam.core.jni.JPancamGL;
import com.evsalor.pancam.customer.exception.IchGLAlreadyInitedException;
import com.evsalor.pancam.customer.exception.IchGLFormatNotSupportedException;
import com.evsalor.pancam.customer.exception.IchGLNotInitedException;
import com.evsalor.pancam.customer.exception.IchGLPanoramaTypeNotSupportedException;
import com.evsalor.pancam.customer.exception.IchGLSurfaceAlreadySetException;
import com.evsalor.pancam.customer.exception.IchGLSurfaceNotSetException;
import com.evsalor.pancam.customer.gl.ICatchIPancamGL;
import com.evsalor.pancam.customer.gl.ICatchIPancamGLTransform;
import com.evsalor.pancam.customer.surface.ICatchISurfaceContext;
import com.evsalor.reliant.customer.exception.IchDeprecatedException;

public class ICatchPancamGL implements ICatchIPancamGL{
	private int pancamGLID = 0;
	/**
	 * When true, every interface method throws IchDeprecatedException before any native call;
	 * releaseResource does not look at it.
	 */
	private boolean deprecated = false;
	/**
	 * Filled by getPancamGLTransform and released along with this object; stays null until the
	 * native layer returns a transform ID of zero or more.
	 */
	private ICatchPancamGLTransform pancamGLTransform = null;
	/**
	 * Set before the native removal, so a second call to releaseResource, for example from
	 * finalize after an explicit release, returns at once.
	 */
	private boolean released = false;
	
	public ICatchPancamGL(int pancamGLID) {
		this.pancamGLID = pancamGLID;
	}
	
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Runs even when super.finalize threw, so collection still frees the native GL if
		// releaseResource was never called.
		releaseResource();
	}

	/**
	 * Removes the GL once, and the transform handed out by getPancamGLTransform under its own ID.
	 * Both removal calls return a boolean that is dropped, so a failed removal goes unnoticed.
	 */
	public void releaseResource() {
		if(released) {
			return;
		}
		released = true;
		JPancamGL.removeGL_Jni(pancamGLID);
		if(pancamGLTransform != null) {
			pancamGLTransform.releaseResource();
		}
	}
	
	@Override
	public ICatchIPancamGLTransform getPancamGLTransform()  throws IchDeprecatedException{
		if(deprecated) {
			throw new IchDeprecatedException("The deprecated instance, please get new one.");
		}
		if(pancamGLTransform != null) {
			return pancamGLTransform;
		}
		// A negative result includes the -1 that JPancamGL gives when the native string cannot be
		// parsed; the field then stays null, null is returned, and the next call asks the native
		// layer again.
		int glTransformID = JPancamGL.getPancamGLTransport_Jni(pancamGLID);
		if(glTransformID >= 0) {
			pancamGLTransform = new ICatchPancamGLTransform(glTransformID);
		}
		return pancamGLTransform;
	}
	
	@Override
	public boolean init(int panoramaType) throws IchDeprecatedException, IchGLAlreadyInitedException, IchGLPanoramaTypeNotSupportedException {
		if(deprecated) {
			throw new IchDeprecatedException("The deprecated instance, please get new one.");
		}
		return JPancamGL.init_Jni(pancamGLID, panoramaType);	
	}

	@Override
	public boolean release() throws IchDeprecatedException, IchGLNotInitedException {
		if(deprecated) {
			throw new IchDeprecatedException("The deprecated instance, please get new one.");
		}
		return JPancamGL.release_Jni(pancamGLID);	
	}
	
	@Override
	public boolean setSurface(int pipeIndex, ICatchISurfaceContext surface) throws IchDeprecatedException, IchGLNotInitedException, IchGLSurfaceAlreadySetException {
		if(deprecated) {
			throw new IchDeprecatedException("The deprecated instance, please get new one.");
		}
		// Only the surface's integer ID crosses into native code, so a null surface throws
		// NullPointerException here before any native call.
		return JPancamGL.setSurface_Jni(pancamGLID, pipeIndex, surface.getSurfaceID());
	}
	
	@Override
	public boolean removeSurface(int pipeIndex, ICatchISurfaceContext surface) throws IchDeprecatedException, IchGLNotInitedException, IchGLSurfaceNotSetException {
		if(deprecated) { 
			throw new IchDeprecatedException("The deprecated instance, please get new one.");
		}
		// Sends the same three values as setSurface: GL ID, pipe index and surface ID.
		return JPancamGL.removeSurface_Jni(pancamGLID, pipeIndex, surface.getSurfaceID());
	}

	@Override
	public boolean setFormat(int format, int srcWidth, int srcHeight) throws IchGLNotInitedException, IchGLFormatNotSupportedException, IchDeprecatedException {
		if(deprecated) {
			throw new IchDeprecatedException("The deprecated instance, please get new one.");
		}
		// format 130 is passed to the native layer as format 149
		if(format == 130) {
			format = 149;
		}
		return JPancamGL.setFormat_Jni(pancamGLID, format, srcWidth, srcHeight);
	}

	@Override
	public boolean clearFormat() throws IchDeprecatedException, IchGLNotInitedException {
		if(deprecated) {
			throw new IchDeprecatedException("The deprecated instance, please get new one.");
		}
		return JPancamGL.clearFormat_Jni(pancamGLID);
	}

}
