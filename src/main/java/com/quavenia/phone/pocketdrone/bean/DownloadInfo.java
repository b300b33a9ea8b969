package com.quavenia.phone.pocketdrone.bean;

import com.evsalor.reliant.customer.type.ICatchFile;

/**
 * Progress of one camera file download: its size, the bytes written so far, the percentage and
 * whether it is done.
 */
public class DownloadInfo {
	public ICatchFile file;
	public long fileSize;
	public long curFileLength;
	public int progress;
	public boolean done;

	public DownloadInfo(ICatchFile file, long fileSize, long curFileLength, int progress, boolean done) {
		this.file = file;
		this.fileSize = fileSize;
		this.curFileLength = curFileLength;
		this.progress = progress;
		this.done = done;
	}
}
