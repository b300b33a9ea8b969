/*
 * Turns a video file name into a thumbnail Bitmap. It first tries BitmapTools at 180 by 180 and,
 * if that gives null, asks the camera SDK for a thumbnail frame. getVideoThumbnail falls back to a
 * self-contained path that opens its own SDK session, fetches and decodes the frame, and destroys
 * the session. getlocalVideoWallThumbnail instead reuses a playback client from the caller, so the
 * caller keeps ownership of that session. All methods are static and share only the log tag, and
 * SDK exceptions are caught and logged, ending in a null result.
 */
package com.lannotix.droneapp.Function.ThumbnailGetting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lannotix.droneapp.Common.Log.AppLog;
import com.lannotix.droneapp.Model.Implement.SDKSession;
import com.lannotix.droneapp.Tools.BitmapTools;
import com.evsalor.control.customer.ICatchCameraPlayback;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.evsalor.reliant.customer.type.ICatchFile;
import com.evsalor.reliant.customer.type.ICatchFrameBuffer;

public class ThumbnailOperation {
    private static String TAG = "ThumbnailOperation";

    /**
     * Opens a separate SDK session for each call and destroys it before returning, with or without a frame.
     * Returns null for a null name, a failed session, a missing playback client or no frame.
     */
    public static Bitmap getVideoThumbnailFromSdk(String fileName) {
        Bitmap bitmap = null;

        if (fileName == null) {
            return null;
        }

        AppLog.d(TAG, "start getVideoThumbnailFromSdk");
        SDKSession sdkSession = new SDKSession();
        // The camera host comes from the system property pocketoa.camera.host, with the literal
        // shown as its default.
        boolean session = sdkSession.prepareSession(System.getProperty("pocketoa.camera.host", "192.168.1.1"),false);

        // A failed preparation leaves nothing to destroy, so this exit skips destroySession.
        if (false == session) {
            AppLog.d(TAG, "getVideoThumbnailFromSdk false");
            return null;
        }

        ICatchCameraPlayback playback = null;
        try {
            playback = sdkSession.getSDKSession().getPlaybackClient();
        } catch (IchInvalidSessionException e) {
            AppLog.d(TAG, "getPlaybackClient IchInvalidSessionException");
            e.printStackTrace();
        }

        // playback is null here if getPlaybackClient threw or returned null, and the prepared
        // session must still be destroyed before returning.
        if (null == playback) {
            try {
                sdkSession.getSDKSession().destroySession();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            }
            return null;
        }

        // Only the name varies. The other constructor arguments are fixed and match those in
        // getLocalVideoThumbnail.
        ICatchFile file = new ICatchFile(33, 2, fileName, "", 0L);
        ICatchFrameBuffer frameBuffer = null;
        try {
            // Any exception is caught, so a failed fetch shows up as a null frameBuffer rather
            // than propagating.
            frameBuffer = playback.getThumbnail(file);
        } catch (Exception e) {
            AppLog.d(TAG, "getThumbnail Exception");
            e.printStackTrace();
        }
        AppLog.d(TAG, "frameBuffer=" + frameBuffer);

        if (null == frameBuffer) {
            try {
                sdkSession.getSDKSession().destroySession();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            }
            return null;
        }

        byte[] buffer = frameBuffer.getBuffer();
        // Only the first datalength bytes of the buffer are handed to the decoder, not the whole
        // array.
        int datalength = frameBuffer.getFrameSize();
        AppLog.d(TAG, "frameBuffer buffer=" + buffer + " datalength=" + datalength);

        // A zero frame size leaves bitmap null. BitmapFactory also returns null for bytes it
        // cannot decode, but the session is still destroyed below either way.
        if (0 < datalength) {
            bitmap = BitmapFactory.decodeByteArray(buffer, 0, datalength);
        }

        try {
            // This is the third and last destroy point, so the session opened above is closed on
            // every exit after a successful prepareSession.
            sdkSession.getSDKSession().destroySession();
        } catch (IchInvalidSessionException e) {
            e.printStackTrace();
        }

        AppLog.d(TAG, "end getVideoThumbnailFromSdk bitmap=" + bitmap);
        return bitmap;
    }

    public static Bitmap getVideoThumbnail(String fileName) {
        AppLog.d(TAG, "start getVideoThumbnail");
        Bitmap remote_bitmap;
		  remote_bitmap = BitmapTools.getVideoThumbnail(fileName,180,180);
        // fall back to fetching the thumbnail through the camera SDK
        if (remote_bitmap == null) {
            remote_bitmap = getVideoThumbnailFromSdk(fileName);
        }
        AppLog.d(TAG, "end getVideoThumbnail bitmap="+remote_bitmap);
        return remote_bitmap;
    }
    /**
     * Same try-then-fall-back order as getVideoThumbnail, but the fallback uses the caller's
     * playback client and opens no session.
     */
    public static Bitmap getlocalVideoWallThumbnail(ICatchCameraPlayback playback,String fileName) {
        AppLog.d(TAG, "start getVideoThumbnail");
        Bitmap remote_bitmap;
        remote_bitmap = BitmapTools.getVideoThumbnail(fileName,180,180);
        // fall back to fetching the thumbnail from the given playback client
        if (remote_bitmap == null) {
            remote_bitmap = getLocalVideoThumbnail(playback,fileName);
        }
        AppLog.d(TAG, "end getVideoThumbnail bitmap="+remote_bitmap);
        return remote_bitmap;
    }
    public static Bitmap getLocalVideoThumbnail(ICatchCameraPlayback playback, String fileName) {
        AppLog.d(TAG, "start getLocalVideoThumbnail");
        Bitmap bitmap = null;

        // No session is opened or closed in this method. The caller owns the playback client and
        // its lifetime.
        if (null == playback) {
            return null;
        }

        ICatchFile file = new ICatchFile(33, 2, fileName, "", 0L);
        ICatchFrameBuffer frameBuffer = null;
        try {
            frameBuffer = playback.getThumbnail(file);
        } catch (Exception e) {
            AppLog.d(TAG, "start getLocalVideoThumbnail " + e.getClass().getSimpleName());
            e.printStackTrace();
        }

        if (null != frameBuffer) {
            byte[] buffer = frameBuffer.getBuffer();
            int datalength = frameBuffer.getFrameSize();
            AppLog.d(TAG, "start getLocalVideoThumbnail buffer=" + buffer + " datalength=" + datalength);

            if (0 < datalength) {
                // Decoding goes through BitmapTools at 160 by 160, unlike the full-size
                // BitmapFactory decode in getVideoThumbnailFromSdk.
                bitmap = BitmapTools.decodeByteArray(buffer,160,160);
            }
        }
        AppLog.d(TAG, "end getLocalVideoThumbnail bitmap=" + bitmap);
        return bitmap;
    }
}
