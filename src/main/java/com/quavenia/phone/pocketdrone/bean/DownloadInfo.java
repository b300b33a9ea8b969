package com.quavenia.phone.pocketdrone.bean;

/**
 * Progress of one camera file download: its size, the bytes written so far, the percentage and
 * whether it is done.
 */
public class DownloadInfo {
	public long fileSize;
	public long curFileLength;
	public int progress;
	public boolean done;
}
