package com.evsalor.reliant.customer.type;

/**
 * Stand-in for the camera SDK's file record (the vendor SDK is not available): one file on the
 * camera's card, as the stand-in camera lists it. Type 1 is a photo, 2 a video.
 */
public class ICatchFile {
	private final int fileHandle;
	private final int fileType;
	private final String filePath;
	private final String fileDate;
	private final long fileSize;

	/** fileDate is "yyyyMMddTHHmmss". */
	public ICatchFile(int fileHandle, int fileType, String filePath, String fileDate, long fileSize) {
		this.fileHandle = fileHandle;
		this.fileType = fileType;
		this.filePath = filePath;
		this.fileDate = fileDate;
		this.fileSize = fileSize;
	}

	public int getFileHandle() {
		return fileHandle;
	}

	public int getFileType() {
		return fileType;
	}

	public String getFilePath() {
		return filePath;
	}

	/** The last part of the path. */
	public String getFileName() {
		return filePath.substring(filePath.lastIndexOf('/') + 1);
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFileDate() {
		return fileDate;
	}

	@Override
	public String toString() {
		return filePath;
	}
}
