package com.lannotix.droneapp.Common.Beans;

/**
 * The camera's preview stream: codec ("MJPG" or "H264"), size, frame rate and bit rate.
 */
public class StreamInfo {
	public String mediaCodecType;
	public int width;
	public int height;
	public int fps;
	public int bitrate;
}
