package com.evsalor.pancam.customer.stablization;

import com.evsalor.pancam.customer.type.ICatchGLGyroInfo;
import com.evsalor.reliant.customer.exception.IchDeprecatedException;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;

/**
 * Only setEis, setEisX and getGyroInfo declare exceptions. enableGyro and the set_video_gyro_*
 * setters return void and declare none, so the caller gets no signal when a value is not applied.
 */
public interface ICatchIStreamStablization {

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
     * enable gyro
     * @param enable enable
     */
    void enableGyro(boolean enable);

    /**
     * get gyro info
     * @return gyro info
     * @throws IchDeprecatedException when invoking deprecated
     */
    ICatchGLGyroInfo getGyroInfo()
            throws IchDeprecatedException;

    /**
     * set video_gyro_rp_mul
     * @param mul Multiplier
     */
    void set_video_gyro_rp_mul(float mul);

    /**
     * set video_gyro_rp_sel
     * @param value value
     */
    void set_video_gyro_rp_sel(int value);

    /**
     * set fid_sel
     * @param value value
     */
    void set_video_gyro_fid_sel(int value);

    /**
     * set Eis X ratio
     * @param value ratio
     * @return result
     * @throws IchInvalidArgumentException argument invalid
     * @throws IchDeprecatedException when invoking deprecated
     */
    boolean setEisX(float value)
            throws IchInvalidArgumentException, IchDeprecatedException;
}
