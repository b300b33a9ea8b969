/*
 * Wraps the panorama SDK preview object taken from a session, turning each SDK call's checked
 * exceptions into a printed stack trace and a false, null or Tristate result, so callers never see
 * them. Rendering is switched on by enableCommonRender and off by disableRender, and each of them
 * also writes the process-wide output codec setting on ICatchPancamConfig. Stream start and stop
 * update a local liveness flag that isStreamingAlive reports. The publish methods look up the
 * stream publisher again on every call through getStreamPublish and return false when that lookup
 * yields null.
 */
package com.lannotix.droneapp.SdkApi;

import com.lannotix.droneapp.Common.BaseItems.Tristate;
import com.lannotix.droneapp.Common.Log.AppLog;
import com.evsalor.pancam.customer.ICatchIPancamPreview;
import com.evsalor.pancam.customer.ICatchPancamConfig;
import com.evsalor.pancam.customer.ICatchPancamSession;
import com.evsalor.pancam.customer.stream.ICatchIStreamControl;
import com.evsalor.pancam.customer.stream.ICatchIStreamProvider;
import com.evsalor.pancam.customer.stream.ICatchIStreamPublish;
import com.evsalor.pancam.customer.surface.ICatchSurfaceContext;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.evsalor.reliant.customer.exception.IchNotSupportedException;
import com.evsalor.reliant.customer.exception.IchPermissionDeniedException;
import com.evsalor.reliant.customer.exception.IchStreamAlreadyStartedException;
import com.evsalor.reliant.customer.exception.IchStreamNotRunningException;
import com.evsalor.reliant.customer.exception.IchStreamNotSupportException;
import com.evsalor.reliant.customer.exception.IchStreamPublishException;
import com.evsalor.reliant.customer.exception.IchTransportException;
import com.evsalor.reliant.customer.type.ICatchStreamParam;

public class PanoramaPreviewPlayback {
    private static final String TAG = "PanoramaPreviewPlayback";
    private ICatchIPancamPreview previewPlayback;
    /**
     * Set only by a start whose SDK call returns true and cleared only by a stop whose SDK call
     * returns true; failed calls, exceptions and disableRender leave it unchanged, so it records
     * what this object last achieved without asking the SDK.
     */
    private boolean isStreamingAlive = false;

    public PanoramaPreviewPlayback(ICatchPancamSession iCatchPancamSession) {
        // Fetched once, and every later call goes to this same preview object; only the two lookup
        // helpers check it for null.
        previewPlayback = iCatchPancamSession.getPreview();
    }

    public boolean enableCommonRender(ICatchSurfaceContext context) {
        boolean isSuccess = false;
        // The codec pair is written to the shared config before render is enabled, and it stays
        // written when enableRender returns false or throws; it differs from the pair
        // disableRender restores only in its second value.
        int codecFormat = 64;
        int codecType = 150;
        ICatchPancamConfig.getInstance().setOutputCodec(codecFormat, codecType);
        try {
            // Any of the three caught exceptions leaves isSuccess false, so false covers both a
            // refusal and an error.
            isSuccess = previewPlayback.enableRender(context);
        } catch (IchInvalidSessionException e) {
            e.printStackTrace();
        } catch (IchPermissionDeniedException e) {
            e.printStackTrace();
        } catch (IchInvalidArgumentException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public ICatchIStreamProvider disableRender() {
        ICatchIStreamProvider provider = null;
        try {
            // On either caught exception provider stays null, and callers get that null back as
            // the result.
            provider = previewPlayback.disableRender();
        } catch (IchInvalidSessionException e) {
            e.printStackTrace();
        } catch (IchPermissionDeniedException e) {
            e.printStackTrace();
        }
        // Runs whether disableRender succeeded or threw one of the caught exceptions, so the
        // shared codec is reset to this pair after either outcome.
        ICatchPancamConfig.getInstance().setOutputCodec(64, 149);
        return provider;
    }

    private ICatchIStreamControl getStreamControl() {
        // Returns null when there is no preview object, or when the SDK reports the stream not
        // running or the call not supported; callers must treat null as unavailable.
        if (previewPlayback == null)
            return null;
        ICatchIStreamControl streamControl = null;
        try {
            streamControl = previewPlayback.getStreamControl();
        } catch (IchStreamNotRunningException ex) {
            AppLog.d(TAG, "IchStreamNotRunningException");
            ex.printStackTrace();
        } catch (IchNotSupportedException ex) {
            AppLog.d(TAG, "IchNotSupportedException");
            ex.printStackTrace();
        }
        return streamControl;
    }

    private ICatchIStreamPublish getStreamPublish() {
        // Same null contract as getStreamControl; the three publish methods rely on it and return
        // false on null without calling the SDK.
        if (previewPlayback == null)
            return null;
        ICatchIStreamPublish streamPublish = null;
        try {
            streamPublish = previewPlayback.getStreamPublish();
        } catch (IchStreamNotRunningException ex) {
            AppLog.d(TAG, "IchStreamNotRunningException");
            ex.printStackTrace();
        } catch (IchNotSupportedException ex) {
            AppLog.d(TAG, "IchNotSupportedException");
            ex.printStackTrace();
        }
        return streamPublish;
    }

    public Tristate start(ICatchStreamParam streamParam, boolean enableAudio) {
        AppLog.d(TAG, "start Stream ICatchStreamParam=" + streamParam + " enableAudio=" + enableAudio);
        if (streamParam != null) {
            AppLog.d(TAG, "start Stream ICatchStreamParam getWidth=" + streamParam.getWidth());
            AppLog.d(TAG, "start Stream ICatchStreamParam getHeight=" + streamParam.getHeight());
            AppLog.d(TAG, "start Stream ICatchStreamParam getFrameRate=" + streamParam.getFrameRate());
            AppLog.d(TAG, "start Stream ICatchStreamParam getBitRate=" + streamParam.getBitRate());
        }
        boolean isSuccess = false;
        // Result mapping: NORMAL when the SDK returns true, ABNORMAL only for
        // IchStreamNotSupportException, and FALSE for a false return or any other caught
        // exception. For example, starting twice throws IchStreamAlreadyStartedException, which
        // leaves retValue FALSE and isStreamingAlive as it was.
        Tristate retValue = Tristate.FALSE;
        try {
            isSuccess = previewPlayback.start(streamParam, enableAudio);
        } catch (IchInvalidArgumentException ex) {
            ex.printStackTrace();
        } catch (IchStreamNotSupportException ex) {
            retValue = Tristate.ABNORMAL;
            ex.printStackTrace();
        } catch (IchInvalidSessionException ex) {
            ex.printStackTrace();
        } catch (IchTransportException ex) {
            ex.printStackTrace();
        } catch (IchStreamAlreadyStartedException ex) {
            ex.printStackTrace();
        }
        // isSuccess can only be true if previewPlayback.start returned without throwing, so this
        // branch never overwrites ABNORMAL.
        if (isSuccess) {
            retValue = Tristate.NORMAL;
            isStreamingAlive = true;
        }
        AppLog.d(TAG, "end Stream retValue =" + retValue);
        return retValue;
    }

    public boolean stop() {
        AppLog.d(TAG, "start stopStream");
        boolean isSuccess = false;
        try {
            isSuccess = previewPlayback.stop();
        } catch (IchInvalidSessionException ex) {
            ex.printStackTrace();
        } catch (IchTransportException ex) {
            ex.printStackTrace();
        } catch (IchStreamNotRunningException ex) {
            ex.printStackTrace();
        }
        // A stop that returns false or throws, including IchStreamNotRunningException, leaves
        // isStreamingAlive true if it was true.
        if (isSuccess) {
            isStreamingAlive = false;
        }
        AppLog.d(TAG, "end stopStream retValue=" + isSuccess);
        return isSuccess;
    }

    public boolean isStreamSupportPublish() {
        AppLog.d(TAG, "start isStreamSupportPublish ");
        boolean isSupport = false;
        ICatchIStreamPublish streamPublish = getStreamPublish();
        if (streamPublish == null) {
            AppLog.d(TAG, "streamPublish is null");
            return isSupport;
        }
        try {
            // A null publisher and both caught exceptions all end in false, so false does not tell
            // "unsupported" apart from "not running".
            isSupport = streamPublish.isStreamSupportPublish();
        } catch (IchStreamNotRunningException ex) {
            AppLog.d(TAG, "IchGLStreamNotRunningException");
            ex.printStackTrace();
        } catch (IchStreamNotSupportException ex) {
            AppLog.d(TAG, "IchGLStreamNotSupportException");
            ex.printStackTrace();
        }
        AppLog.d(TAG, "End isStreamSupportPublish=" + isSupport);
        return isSupport;
    }

    public boolean startPublishStreaming(String container) {
        AppLog.d(TAG, "start startPublishStreaming ");
        boolean isSuccess = false;
        ICatchIStreamPublish streamPublish = getStreamPublish();
        if (streamPublish == null) {
            AppLog.d(TAG, "streamPublish is null");
            return isSuccess;
        }
        try {
            // container is passed to the SDK unchanged; this class checks no value for it.
            isSuccess = streamPublish.startPublishStreaming(container);
        } catch (IchStreamNotRunningException ex) {
            ex.printStackTrace();
        } catch (IchStreamNotSupportException ex) {
            ex.printStackTrace();
        } catch (IchStreamPublishException ex) {
            ex.printStackTrace();
        }
        AppLog.d(TAG, "end startPublishStreaming ret=" + isSuccess);
        return isSuccess;
    }

    public boolean stopPublishStreaming() {
        AppLog.d(TAG, "start stopPublishStreaming ");
        boolean isSuccess = false;
        ICatchIStreamPublish streamPublish = getStreamPublish();
        if (streamPublish == null) {
            AppLog.d(TAG, "streamPublish is null");
            return isSuccess;
        }
        try {
            // Each caught exception, like a null publisher above, is reported as false.
            isSuccess = streamPublish.stopPublishStreaming();
        } catch (IchStreamNotRunningException ex) {
            ex.printStackTrace();
        } catch (IchInvalidArgumentException ex) {
            ex.printStackTrace();
        } catch (IchStreamPublishException ex) {
            ex.printStackTrace();
        }
        AppLog.d(TAG, "end stopPublishStreaming ret=" + isSuccess);
        return isSuccess;
    }

    /**
     * Returns the local flag only; no SDK call is made.
     */
    public boolean isStreamingAlive() {
        return isStreamingAlive;
    }
}
