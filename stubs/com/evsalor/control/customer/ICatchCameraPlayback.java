package com.evsalor.control.customer;

import com.evsalor.reliant.customer.exception.IchTransportException;
import com.evsalor.reliant.customer.type.ICatchFile;
import com.evsalor.reliant.customer.type.ICatchFrameBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the camera SDK's file client: list, thumbnails, download and delete of the card's files. */
public class ICatchCameraPlayback {
	private final ICatchCameraSession session;
	private volatile boolean cancelled;

	ICatchCameraPlayback(ICatchCameraSession session) {
		this.session = session;
	}

	/** type 1 photos, 2 videos. */
	public List<ICatchFile> listFiles(int type) throws IchTransportException {
		List<ICatchFile> files = new ArrayList<>();
		for (String line : new String(session.callData("LIST " + type), StandardCharsets.UTF_8).split("\n")) {
			if (!line.isEmpty()) files.add(ICatchCameraSession.toFile(line.split("\t"), 0));
		}
		return files;
	}

	/** A JPEG of at most 160x120. */
	public ICatchFrameBuffer getThumbnail(ICatchFile file) throws IchTransportException {
		return frame(session.callData("THUMB 160 120 " + file.getFilePath()));
	}

	/** A JPEG of at most 1080x720. */
	public ICatchFrameBuffer getQuickview(ICatchFile file) throws IchTransportException {
		return frame(session.callData("THUMB 1080 720 " + file.getFilePath()));
	}

	/** The whole file in memory. */
	public ICatchFrameBuffer downloadFile(ICatchFile file) throws IchTransportException {
		return frame(session.callData("GET " + file.getFilePath()));
	}

	/** Writes the file to localPath; false (and no file left) when cancelled or the file can't be written. */
	public boolean downloadFile(ICatchFile file, String localPath) throws IchTransportException {
		cancelled = false;
		boolean done = false;
		try (final FileOutputStream fos = new FileOutputStream(localPath)) {
			session.callData("GET " + file.getFilePath(), new OutputStream() {
				@Override
				public void write(int b) {
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					if (!cancelled) fos.write(b, off, len);
				}
			});
			done = !cancelled;
		} catch (IOException e) {
			return false;
		} finally {
			if (!done) new File(localPath).delete();
		}
		return done;
	}

	public boolean cancelFileDownload() {
		cancelled = true;
		return true;
	}

	public boolean deleteFile(ICatchFile file) throws IchTransportException {
		session.call("DEL " + file.getFilePath());
		return true;
	}

	private static ICatchFrameBuffer frame(byte[] bytes) {
		return new ICatchFrameBuffer(bytes, bytes.length);
	}
}
