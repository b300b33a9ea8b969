package com.lannotix.droneapp.Common.Mode;

/**
 *VideoPbMode represents the different states of play back.
 */
public enum VideoPbMode {
    /**
     * The order of constants fixes ordinal(); reordering changes any stored or compared ordinals.
     */
    MODE_VIDEO_PLAY,//play state, video is playing now
    MODE_VIDEO_IDLE,//idle state, just stop and waiting to play
    MODE_VIDEO_PAUSE//pause state, pause playing video file
}
