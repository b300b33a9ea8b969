package com.evsalor.pancam.customer.stablization;

import com.evsalor.reliant.customer.exception.IchDeprecatedException;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;

/**
 * Both setters may reject their argument with IchInvalidArgumentException. The boolean result
 * reports success, so callers have two failure signals to handle.
 */
public interface ICatchIImageStablization {

    /**
     * setEis eis method
     * @param useEis enable
     * @return setEis success
     * @throws IchInvalidArgumentException the argument is invalid
     * @throws IchDeprecatedException when invoking deprecated
     */
    boolean setEis(boolean useEis)
            throws IchInvalidArgumentException, IchDeprecatedException;

    /**
     * set Eis X ratio
     * @param ratio ratio
     * @return setEisX success
     * @throws IchInvalidArgumentException the argument is invalid
     * @throws IchDeprecatedException when invoking deprecated
     */
    boolean setEisX(float ratio)
            throws IchInvalidArgumentException, IchDeprecatedException;
}
