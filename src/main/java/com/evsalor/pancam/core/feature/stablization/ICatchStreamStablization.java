/*
 * Wraps one native stream stabilization instance, named by the integer ID given at construction,
 * and forwards the Eis and gyro settings to JStreamStablization. Unlike the GL wrappers it has no
 * deprecated check, so each method calls the native side directly with the stored ID.
 * releaseResource removes the native instance, and finalize calls it as a fallback.
 */
package com.evsalor.pancam.core.feature.stablization;

import com.evsalor.pancam.core.jni.JStreamStablization;
import com.evsalor.pancam.core.jni.extractor.DataTypeUtil;
import com.evsalor.pancam.customer.stablization.ICatchIStreamStablization;
import com.evsalor.pancam.customer.type.ICatchGLGyroInfo;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;

public class ICatchStreamStablization implements ICatchIStreamStablization{
    private int stablizationID = 0;
    private boolean released = false;

    public ICatchStreamStablization(int stablizationID) {
        this.stablizationID = stablizationID;
    }

    /**
     * finalize goes through releaseResource, which removes the ID only once, so calling
     * releaseResource and then letting the object be collected does not remove it again.
     */
    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        releaseResource();
    }

    public void releaseResource() {
        if (released) {
            return;
        }
        released = true;
        JStreamStablization.removeStreamStablization_Jni(stablizationID);
    }

    @Override
    public boolean setEis(boolean isChecked) throws IchInvalidArgumentException {
        // IchInvalidArgumentException from the wrapper reaches the caller, as it does in setEisX.
        return JStreamStablization.setEis_Jni(stablizationID, isChecked);
    }

    @Override
    public boolean setEisX(float value) throws IchInvalidArgumentException {
        return JStreamStablization.setEisX_Jni(stablizationID, value);
    }

    @Override
    public ICatchGLGyroInfo getGyroInfo() {
        String gyroInfo = null;
        try {
            // An IchInvalidArgumentException is printed and leaves gyroInfo null. That null is
            // still handed to DataTypeUtil.toGyroInfo, which is why this method declares no
            // checked exception.
            gyroInfo = JStreamStablization.getGyroInfo_Jni(stablizationID);
        } catch (IchInvalidArgumentException e) {
            e.printStackTrace();
        }
        return DataTypeUtil.toGyroInfo(gyroInfo);
    }

    @Override
    public void enableGyro(boolean isChecked) {
        // This method and the three set_video_gyro methods are void, so the caller gets no result
        // back from the native call.
        JStreamStablization.enableGyro(stablizationID, isChecked);
    }

    @Override
    public void set_video_gyro_rp_mul(float mul) {
        JStreamStablization.setVideoGyroRpMul(stablizationID, mul);
    }

    @Override
    public void set_video_gyro_rp_sel(int num) {
        JStreamStablization.setVideoGyroRpSel(stablizationID, num);
    }

    @Override
    public void set_video_gyro_fid_sel(int index) {
        JStreamStablization.setVideoGyroFidSel(stablizationID, index);
    }
}
