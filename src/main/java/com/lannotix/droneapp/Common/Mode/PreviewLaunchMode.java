package com.lannotix.droneapp.Common.Mode;

/**
 * The preview mode of started preview activity,
 * decided which function can be used.
 */
public class PreviewLaunchMode {
    /**
     * These are plain ints, so any int is accepted; only 1 and 2 are defined.
     */
    public static final int VIDEO_PB_MODE = 1;// playback video file(in camera)
    public static final int RT_PREVIEW_MODE = 2;// realtime preview the camera live stream
}
