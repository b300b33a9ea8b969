/*
 * Wraps the panorama SDK video playback object taken from a session, for playing a file and
 * controlling it. initCommonRender writes the shared output codec and enables rendering on a
 * surface, and openVideoStream starts playing a file that pause, resume, seek, getLength and stop
 * then act on. Each wrapper catches the SDK's exceptions, prints them and returns false or 0
 * instead. getSphereVideoPlayback hands out the raw SDK object for calls this class does not wrap.
 */
package com.lannotix.droneapp.SdkApi;

import com.lannotix.droneapp.Common.Log.AppLog;
import com.evsalor.pancam.customer.ICatchIPancamVideoPlayback;
import com.evsalor.pancam.customer.ICatchPancamConfig;
import com.evsalor.pancam.customer.ICatchPancamSession;
import com.evsalor.pancam.customer.exception.IchGLFormatNotSupportedException;
import com.evsalor.pancam.customer.stream.ICatchIStreamProvider;
import com.evsalor.pancam.customer.surface.ICatchSurfaceContext;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.evsalor.reliant.customer.exception.IchPauseFailedException;
import com.evsalor.reliant.customer.exception.IchPermissionDeniedException;
import com.evsalor.reliant.customer.exception.IchResumeFailedException;
import com.evsalor.reliant.customer.exception.IchSeekFailedException;
import com.evsalor.reliant.customer.exception.IchStreamNotRunningException;
import com.evsalor.reliant.customer.exception.IchTransportException;
import com.evsalor.reliant.customer.type.ICatchFile;

public class PanoramaVideoPlayback {
    private static final String TAG = "PanoramaVideoPlayback";
    private final ICatchIPancamVideoPlayback videoPlayback;
    private ICatchIStreamProvider provider;

    public PanoramaVideoPlayback(ICatchPancamSession iCatchPancamSession) {
        // videoPlayback is final and fetched once, so every method acts on the same SDK playback
        // object.
        videoPlayback = iCatchPancamSession.getVideoPlayback();
    }

    /**
     * Sets the output codec before enabling render and leaves it set even if enabling fails. The
     * pair matches the one PanoramaPreviewPlayback.disableRender restores.
     */
    public boolean initCommonRender(ICatchSurfaceContext surfaceContext) {
        boolean isSuccess = false;
        int codecFormat = 64;
        int codecType = 149;
        ICatchPancamConfig.getInstance().setOutputCodec(codecFormat, codecType);
        try {
            // A false return and the three caught exceptions are all reported to the caller as
            // false.
            isSuccess = videoPlayback.enableRender(surfaceContext);
        } catch (IchInvalidSessionException e) {
            e.printStackTrace();
        } catch (IchPermissionDeniedException e) {
            e.printStackTrace();
        } catch (IchInvalidArgumentException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public boolean openVideoStream(ICatchFile iCatchFile, boolean disableAudio, boolean isRemote) throws IchGLFormatNotSupportedException {
        AppLog.d(TAG, "begin openVideoStream iCatchFile=" + iCatchFile + " disableAudio=" + disableAudio + " isRemote=" + isRemote);
        boolean isSuccess = false;
        // The catch below takes every Exception, so any failure of play, whatever its type, is
        // logged by class name and reported as false.
        try {
            isSuccess = videoPlayback.play(iCatchFile, disableAudio, isRemote);
        } catch (Exception ex) {
            AppLog.d(TAG, "Exception：" + ex.getClass().getSimpleName());
            ex.printStackTrace();
        }
        AppLog.d(TAG, "end openVideoStream retValue =" + isSuccess);
        return isSuccess;
    }

    public int getLength() {
        AppLog.d(TAG, "start getLength ");
        // Starts at 0, so a failed query ends up returning 0.
        double duration = 0;
        try {
            duration = videoPlayback.getLength();
        } catch (Exception ex) {
            AppLog.e(TAG, "Exception：" + ex.getClass().getSimpleName());
            ex.printStackTrace();
        }
        AppLog.d(TAG, "end getLength = " + duration);
        // Scales by 100 and truncates toward zero: a length of 12.345 gives 1234.5 and returns
        // 1234, and a failed query gives 0. Callers must divide by 100 to get back the SDK's
        // units.
        return new Double(duration * 100).intValue();
    }

    public boolean stop() {
        AppLog.d(TAG, "start stop ");
        boolean isSuccess = false;
        try {
            // Unlike pause, resume and seek, stop catches every Exception, not only the SDK's
            // listed ones.
            isSuccess = videoPlayback.stop();
        } catch (Exception ex) {
            AppLog.e(TAG, "Exception：" + ex.getClass().getSimpleName());
            ex.printStackTrace();
        }
        AppLog.d(TAG, "end stop retValue=" + isSuccess);
        return isSuccess;
    }

    public boolean resumePlayback() {
        AppLog.d(TAG, "start resume ");
        boolean isSuccess = false;
        try {
            // Each listed exception, including a failed resume, yields false; any exception not
            // listed propagates to the caller.
            isSuccess = videoPlayback.resume();
        } catch (IchInvalidSessionException ex) {
            ex.printStackTrace();
        } catch (IchTransportException ex) {
            ex.printStackTrace();
        } catch (IchStreamNotRunningException ex) {
            ex.printStackTrace();
        } catch (IchResumeFailedException ex) {
            ex.printStackTrace();
        }
        AppLog.d(TAG, "end resume ret=" + isSuccess);
        return isSuccess;
    }

    public boolean pausePlayback() {
        AppLog.d(TAG, "start pausePlayback ");
        boolean isSuccess = false;
        try {
            // Same contract as resumePlayback: a false return or any listed exception gives false.
            isSuccess = videoPlayback.pause();
        } catch (IchInvalidSessionException ex) {
            ex.printStackTrace();
        } catch (IchTransportException ex) {
            ex.printStackTrace();
        } catch (IchStreamNotRunningException ex) {
            ex.printStackTrace();
        } catch (IchPauseFailedException ex) {
            ex.printStackTrace();
        }
        AppLog.d(TAG, "end pausePlayback ret=" + isSuccess);
        return isSuccess;
    }

    public boolean videoSeek(double seconds) {
        AppLog.d(TAG, "start videoSeek ");
        boolean isSuccess = false;
        try {
            // seconds goes to the SDK unchanged, without the ×100 scaling that getLength applies.
            isSuccess = videoPlayback.seek(seconds);
        } catch (IchInvalidSessionException ex) {
            ex.printStackTrace();
        } catch (IchTransportException ex) {
            ex.printStackTrace();
        } catch (IchStreamNotRunningException ex) {
            ex.printStackTrace();
        } catch (IchSeekFailedException ex) {
            ex.printStackTrace();
        }
        AppLog.d(TAG, "end videoSeek ret=" + isSuccess);
        return isSuccess;
    }

    public ICatchIPancamVideoPlayback getSphereVideoPlayback() {
        // Callers using this object directly bypass the exception handling and logging in the
        // methods above.
        return videoPlayback;
    }
}
