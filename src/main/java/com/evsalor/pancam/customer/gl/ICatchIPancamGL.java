package com.evsalor.pancam.customer.gl;

import com.evsalor.pancam.customer.exception.IchGLAlreadyInitedException;
import com.evsalor.pancam.customer.exception.IchGLFormatNotSupportedException;
import com.evsalor.pancam.customer.exception.IchGLNotInitedException;
import com.evsalor.pancam.customer.exception.IchGLPanoramaTypeNotSupportedException;
import com.evsalor.pancam.customer.exception.IchGLSurfaceAlreadySetException;
import com.evsalor.pancam.customer.exception.IchGLSurfaceNotSetException;
import com.evsalor.pancam.customer.surface.ICatchISurfaceContext;
import com.evsalor.reliant.customer.exception.IchDeprecatedException;

/**
 * Lifecycle contract for the panorama GL view. init must come first and only once; a second call
 * throws IchGLAlreadyInitedException. release, setSurface, removeSurface, setFormat and
 * clearFormat throw IchGLNotInitedException before init. A surface is attached and detached by the
 * same mode and context pair: setting it twice throws IchGLSurfaceAlreadySetException, and
 * removing one never set throws IchGLSurfaceNotSetException. setFormat may reject a width and
 * height with IchGLFormatNotSupportedException. Every method, including getPancamGLTransform, may
 * throw IchDeprecatedException, so callers must handle it even on the success path.
 */
public interface ICatchIPancamGL {

    /**
     * init glv performed
     * @param panoramaType panorama type
     * @return glv init success
     * @throws IchGLPanoramaTypeNotSupportedException panorama type not supported
     * @throws IchGLAlreadyInitedException glv already start
     * @throws IchDeprecatedException when invoking deprecated
     */
    boolean init(int panoramaType)
            throws IchGLPanoramaTypeNotSupportedException,
            IchGLAlreadyInitedException,
            IchDeprecatedException;

    /**
     * release glv performed
     * @return glv release success
     * @throws IchGLNotInitedException GLV not init occur
     * @throws IchDeprecatedException when invoking deprecated
     */
    boolean release()
            throws IchGLNotInitedException, IchDeprecatedException;

    /**
     * setSurface glv performed
     * @param mode mode
     * @param surfaceContext mode type
     * @return glv setSurface success
     * @throws IchGLNotInitedException glv not init occur
     * @throws IchGLSurfaceAlreadySetException glv surface already set
     * @throws IchDeprecatedException when invoking deprecated
     */
    boolean setSurface(int mode, ICatchISurfaceContext surfaceContext)
            throws IchGLNotInitedException,
            IchGLSurfaceAlreadySetException,
            IchDeprecatedException;


    /**
     * removeSurface glv performed
     * @param mode mode
     * @param surfaceContext mode type
     * @return glv removeSurface success
     * @throws IchGLNotInitedException glv not init occur
     * @throws IchGLSurfaceNotSetException glv surface not set
     * @throws IchDeprecatedException when invoking deprecated
     */
    boolean removeSurface(int mode, ICatchISurfaceContext surfaceContext)
            throws IchGLNotInitedException,
            IchGLSurfaceNotSetException,
            IchDeprecatedException;

    /**
     * setFormat glv performed
     * @param mode mode
     * @param width width
     * @param height height
     * @return glv setFormat success
     * @throws IchGLFormatNotSupportedException format not support
     * @throws IchGLNotInitedException glv not init
     * @throws IchDeprecatedException when invoking deprecated
     */
    boolean setFormat(int mode, int width, int height)
            throws IchGLFormatNotSupportedException,
            IchGLNotInitedException,
            IchDeprecatedException;

    /**
     * clearFormat glv performed
     * @return glv clearFormat success
     * @throws IchGLNotInitedException glv not init
     * @throws IchDeprecatedException when invoking deprecated
     */
    boolean clearFormat()
            throws IchGLNotInitedException, IchDeprecatedException;

    /**
     * Get pancam GL transform
     * @return transform
     * @throws IchDeprecatedException when invoking deprecated
     */
    ICatchIPancamGLTransform getPancamGLTransform()
            throws IchDeprecatedException;
}
