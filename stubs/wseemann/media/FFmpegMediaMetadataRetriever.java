package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Stand-in for FFmpegMediaMetadataRetriever (wseemann), whose native libraries load only on Android
 * devices: it hands each call on to the platform's android.media.MediaMetadataRetriever.
 */
public class FFmpegMediaMetadataRetriever {
    public static final int OPTION_CLOSEST_SYNC = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
    private final MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

    public void setDataSource(String path) throws IllegalArgumentException {
        mRetriever.setDataSource(path);
    }

    public Bitmap getFrameAtTime(long timeUs, int option) {
        return mRetriever.getFrameAtTime(timeUs, option);
    }

    public void release() {
        try {
            mRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
