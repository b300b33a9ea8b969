package com.generalplus.ffmpegLib;

/**
 * Stand-in for the GeneralPlus ffmpeg live-stream player (native code that no registry serves).
 * Only the members the app calls: the single instance and stopping the stream.
 */
public class ffmpegWrapper {
    private static ffmpegWrapper instance;

    public static synchronized ffmpegWrapper getInstance() {
        if (instance == null) instance = new ffmpegWrapper();
        return instance;
    }

    /** Stops the live stream; this stand-in plays none, so there is nothing to stop. Returns 0. */
    public static int naStop() {
        return 0;
    }
}
