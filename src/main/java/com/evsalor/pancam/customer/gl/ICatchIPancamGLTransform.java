package com.evsalor.pancam.customer.gl;

import com.evsalor.pancam.customer.type.ICatchGLPoint;
import com.evsalor.reliant.customer.exception.IchDeprecatedException;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;

/**
 * View transforms for the panorama. rotate has two forms: a drag from one point to another, or a
 * rotate type with angle, coordinates and duration. rotate's duration is a long in milliseconds,
 * while scale's duration is a float. The boolean reports whether the transform took effect. Bad
 * arguments throw IchInvalidArgumentException, which reset never declares.
 */
public interface ICatchIPancamGLTransform {
    /**
     * rotate
     * @param from from
     * @param to to
     * @return rotate effective
     * @throws IchInvalidArgumentException the argument is invalid
     * @throws IchDeprecatedException when invoking deprecated
     */
    boolean rotate(ICatchGLPoint from,ICatchGLPoint to)
            throws IchInvalidArgumentException, IchDeprecatedException;

    /**
     * rotate
     * @param rotateType rotateType
     * @param angle angle
     * @param x x
     * @param y y
     * @param durationMs durationMs
     * @return true when rotate effective
     * @throws IchInvalidArgumentException the argument is invalid
     * @throws IchDeprecatedException when invoking deprecated
     */
    boolean rotate(int rotateType,float angle,float x,float y,long durationMs)
            throws IchInvalidArgumentException, IchDeprecatedException;

    /**
     * locate
     * @param angle degree
     * @return true when locate effective
     * @throws IchInvalidArgumentException the argument is invalid
     * @throws IchDeprecatedException when invoking deprecated
     */
    boolean locate(float angle)
            throws IchInvalidArgumentException, IchDeprecatedException;

    /**
     * scale
     * @param scale scale
     * @param durationMs scale duration
     * @return true when scale effective
     * @throws IchInvalidArgumentException the argument is invalid
     * @throws IchDeprecatedException when invoking deprecated
     */
    boolean scale(float scale, float durationMs)
            throws IchInvalidArgumentException, IchDeprecatedException;

    /**
     * reset
     * @return true when reset effective
     * @throws IchDeprecatedException when invoking deprecated
     */
    boolean reset()
            throws IchDeprecatedException;
}
