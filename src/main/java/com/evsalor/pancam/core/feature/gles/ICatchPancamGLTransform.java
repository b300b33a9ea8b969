/*
 * Wraps one native view transform, named by an integer ID, and forwards reset, pitch location,
 * scaling and two forms of rotation to JPancamGLTransform. The protected constructor is called by
 * ICatchPancamGL.getPancamGLTransform, which caches one transform per GL object and releases it
 * from its own releaseResource. Each public method checks the deprecated flag first and then
 * returns the wrapper's boolean result.
 */
package com.evsalor.pancam.core.feature.gles;

import com.evsalor.pancam.core.jni.JPancamGLTransform;
import com.evsalor.pancam.customer.gl.ICatchIPancamGLTransform;
import com.evsalor.pancam.customer.type.ICatchGLPoint;
import com.evsalor.reliant.customer.exception.IchDeprecatedException;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;

public class ICatchPancamGLTransform implements ICatchIPancamGLTransform{
	private int glTransformID = 0;
	private boolean deprecated = false;
	private boolean released = false;
	
	protected ICatchPancamGLTransform(int glTransformID) {
		this.glTransformID = glTransformID;
	}
	
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Runs even when super.finalize threw; if the owning GL object already released this
		// transform, the call returns at once.
		releaseResource();
	}

	/**
	 * Removes the native transform once; ICatchPancamGL.releaseResource calls it too, so a later
	 * finalize does not remove the ID again.
	 */
	void releaseResource() {
		if(released) {
			return;
		}
		released = true;
		JPancamGLTransform.removeGLTransform_Jni(glTransformID);
	}
	
	@Override
	public boolean reset() throws IchDeprecatedException {
		if(deprecated) {
			throw new IchDeprecatedException("The deprecated instance, please get new one.");
		}
		return JPancamGLTransform.reset_Jni(glTransformID);
	}

	@Override
	public boolean locate(float pitch_deg) throws IchDeprecatedException, IchInvalidArgumentException {
		if(deprecated) {
			throw new IchDeprecatedException("The deprecated instance, please get new one.");
		}
		// pitch_deg is not checked in Java; an IchInvalidArgumentException can only come back from
		// the wrapper.
		return JPancamGLTransform.locate_Jni(glTransformID, pitch_deg);
	}

	@Override
	public boolean scale(float scaleX, float scaleY) throws IchDeprecatedException, IchInvalidArgumentException {
		if(deprecated) {
			throw new IchDeprecatedException("The deprecated instance, please get new one.");
		}
		return JPancamGLTransform.scale_Jni(glTransformID, scaleX, scaleY);
	}

	@Override
	public boolean rotate(int rotateDegree, float speedX_degps, float speedY_degps, float speedZ_degps, long time_ms)
			throws IchDeprecatedException, IchInvalidArgumentException {
		if(deprecated) {
			throw new IchDeprecatedException("The deprecated instance, please get new one.");
		}
		// Only the values 0 to 3 are accepted, and each is passed unchanged as the native degree
		// code. For example, rotateDegree 2 calls rotate_Jni with 2. A value of 4 or -1 throws
		// IchInvalidArgumentException without any native call.
		if(rotateDegree == 0) {
			return JPancamGLTransform.rotate_Jni(glTransformID, 0, speedX_degps, speedY_degps, speedZ_degps, time_ms);
		} else if(rotateDegree == 1) {
			return JPancamGLTransform.rotate_Jni(glTransformID, 1, speedX_degps, speedY_degps, speedZ_degps, time_ms);
		} else if(rotateDegree == 2) {
			return JPancamGLTransform.rotate_Jni(glTransformID, 2, speedX_degps, speedY_degps, speedZ_degps, time_ms);
		} else if(rotateDegree == 3) {
			return JPancamGLTransform.rotate_Jni(glTransformID, 3, speedX_degps, speedY_degps, speedZ_degps, time_ms);
		} else {
			throw new IchInvalidArgumentException("The rotation not supported now, the degree should matches landscape or portrait.");
		}
	}

	@Override
	public boolean rotate(ICatchGLPoint from, ICatchGLPoint to) throws IchDeprecatedException, IchInvalidArgumentException {
		if(deprecated) {
			throw new IchDeprecatedException("The deprecated instance, please get new one.");
		}
		// The two points go out as four floats: start x, start y, end x, end y. That selects the
		// five-argument rotate_Jni and so the rotateB native call, and a null point throws
		// NullPointerException here.
		return JPancamGLTransform.rotate_Jni(glTransformID, from.getX(), from.getY(), to.getX(), to.getY());
	}
}
