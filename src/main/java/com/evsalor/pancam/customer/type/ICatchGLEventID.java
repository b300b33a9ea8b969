/*
 * Integer event identifiers held as compile-time constants, so code receiving GL events can
 * compare or switch on them by name; the values come in non-contiguous groups.
 */
package com.evsalor.pancam.customer.type;

public class ICatchGLEventID {

    /**
     * Code that uses these constants copies their values in, so changing one takes effect there
     * only after that code is rebuilt.
     */
    public static final int ICH_GL_EVENT_RENDER_STATUS = 16;
    public static final int ICH_GL_EVENT_COLOR_SPACE_STATUS = 18;
    public static final int ICH_GL_EVENT_FRAME_INTERVAL_INFO = 19;

    public static final int ICH_GL_EVENT_STREAM_CLOSED = 66;

    public static final int ICH_GL_EVENT_VIDEO_STREAM_PLAYING_STATUS = 67;
    public static final int ICH_GL_EVENT_AUDIO_STREAM_PLAYING_STATUS = 68;
    public static final int ICH_GL_EVENT_VIDEO_STREAM_PLAYING_ENDED = 69;
    public static final int ICH_GL_EVENT_AUDIO_STREAM_PLAYING_ENDED = 70;
    public static final int ICH_GL_EVENT_VIDEO_PLAYBACK_CACHING_PROGRESS = 71;
    public static final int ICH_GL_EVENT_VIDEO_PLAYBACK_CACHING_CHANGED = 72;
    public static final int ICH_GL_EVENT_AUDIO_PLAYBACK_CACHING_PROGRESS = 73;
    public static final int ICH_GL_EVENT_AUDIO_PLAYBACK_CACHING_CHANGED = 74;

    public static final int ICH_GL_EVENT_H264_FRAME_RANGE_DROPPED = 75;

    public static final int ICH_GL_EVENT_TRANSPORT_VIDEO_STREAM_STATUS = 76;
    public static final int ICH_GL_EVENT_TRANSPORT_AUDIO_STREAM_STATUS = 77;

    /** Network event */
    public static final int ICH_GL_EVENT_LIVE_NETWORK_DISCONNECT = 81;

    /**
     * Shares 66 with ICH_GL_EVENT_STREAM_CLOSED, so a check against either matches the same event
     * and one switch cannot hold both as case labels.
     */
    public static final int ICH_GL_EVENT_REMOTE_STREAM_CLOSED = 66;
    public static final int ICH_GL_EVENT_SERVER_STREAM_ERROR = 65;
}
