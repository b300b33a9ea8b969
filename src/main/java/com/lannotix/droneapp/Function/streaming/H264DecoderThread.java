/*
 * One thread is created per preview start. run pulls frames from the provider until stopDecoding
 * clears the flag or a call throws. Each frame is first appended to the open recording, if there
 * is one, and then shown. The H.264 decoder is created on the first H.264 frame. setMediaMuxer and
 * stopMediaMuxer are called from other threads and share the recording stream with the loop under
 * this object's lock. On exit the decoder is released and any recording is closed.
 */
package com.lannotix.droneapp.Function.streaming;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;

import com.evsalor.pancam.customer.stream.ICatchIStreamProvider;
import com.evsalor.reliant.customer.type.ICatchFrameBuffer;
import com.evsalor.reliant.customer.type.ICatchStreamParam;
import com.lannotix.droneapp.Common.AppInfo.AppInfo;
import com.lannotix.droneapp.Tools.FileOpertion.FileOper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the preview's frames at the stream's frame rate and shows them: H.264 through a
 * MediaCodec decoder on the surface, Motion-JPEG decoded and drawn scaled to the view. Between
 * setMediaMuxer and stopMediaMuxer the received stream is also written, as it came, to a file in
 * the phone's video folder (.h264 or .mjpg).
 */
public class H264DecoderThread extends Thread {
	private static final String TAG = "H264DecoderThread";
	private final ICatchIStreamProvider provider;
	private final SurfaceHolder holder;
	private final ICatchStreamParam param;
	private final int viewWidth;
	private final int viewHeight;
	private volatile boolean running = true;
	private MediaCodec decoder;
	private FileOutputStream recording;

	public H264DecoderThread(ICatchIStreamProvider provider, SurfaceHolder holder, ICatchStreamParam param, int viewWidth, int viewHeight) {
		super("preview-decoder");
		this.provider = provider;
		this.holder = holder;
		this.param = param;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	@Override
	public void run() {
		// The frame interval is in whole milliseconds: 30 fps gives 1000/30 = 33 ms. Math.max
		// turns a zero or negative rate into 1, giving 1000 ms instead of a division by zero.
		long frameMs = 1000 / Math.max(1, param.getFrameRate());
		long pts = 0;
		try {
			while (running) {
				// Any exception here or further down the loop ends decoding through the catch
				// below.
				ICatchFrameBuffer frame = provider.getNextVideoFrame();
				// Holding the lock means setMediaMuxer or stopMediaMuxer cannot replace or close
				// the stream in the middle of a write.
				synchronized (this) {
					if (recording != null) {
						recording.write(frame.getBuffer(), 0, frame.getFrameSize());
					}
				}
				if ("H264".equals(param.getCodec())) {
					decodeH264(frame, pts);
				} else {
					drawJpeg(frame);
				}
				// The presentation time is in microseconds, as MediaCodec expects: a 33 ms
				// interval adds 33000 per frame.
				pts += frameMs * 1000;
				// The sleep paces the reads. Decode time is not subtracted, so each loop takes the
				// interval plus the decode time. A stopDecoding call is noticed only after the
				// sleep ends.
				Thread.sleep(frameMs);
			}
		} catch (Exception e) {
			Log.i(TAG, "preview decoding ended: " + e);
		} finally {
			// The decoder exists only if an H.264 frame was decoded; for MJPG it stays null.
			if (decoder != null) {
				decoder.release();
			}
			// Closes a recording that is still open, so the file ends when the preview stops.
			stopMediaMuxer();
		}
	}

	private void decodeH264(ICatchFrameBuffer frame, long pts) throws IOException {
		if (decoder == null) {
			// The decoder is configured with the stream's size and with the holder's surface as
			// output, so decoded frames are rendered by the codec.
			decoder = MediaCodec.createDecoderByType("video/avc");
			decoder.configure(MediaFormat.createVideoFormat("video/avc", param.getWidth(), param.getHeight()), holder.getSurface(), null, 0);
			decoder.start();
		}
		// Waits up to 10 ms (10000 µs) for a free input buffer. If none frees up in time, this
		// frame is not decoded, but it was already recorded.
		int in = decoder.dequeueInputBuffer(10000);
		if (in >= 0) {
			ByteBuffer buffer = decoder.getInputBuffer(in);
			buffer.clear();
			buffer.put(frame.getBuffer(), 0, frame.getFrameSize());
			decoder.queueInputBuffer(in, 0, frame.getFrameSize(), pts, 0);
		}
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// With a zero timeout, this drains every output that is ready and renders each one. A
		// negative index (no output yet, or a format or buffer change notice) ends the loop.
		for (int out = decoder.dequeueOutputBuffer(info, 0); out >= 0; out = decoder.dequeueOutputBuffer(info, 0)) {
			decoder.releaseOutputBuffer(out, true);
		}
	}

	/** Draws the frame as large as fits the view, centred. */
	private void drawJpeg(ICatchFrameBuffer frame) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(frame.getBuffer(), 0, frame.getFrameSize());
		// The canvas is locked only when the bytes decode to a bitmap. A null canvas also skips
		// the frame.
		Canvas canvas = bitmap == null ? null : holder.lockCanvas();
		if (canvas == null) {
			return;
		}
		// Fit scale example: a 640x480 frame in a 1280x720 view gives min(2.0, 1.5) = 1.5, so it
		// is drawn at 960x720 with left 160 and top 0.
		float scale = Math.min((float) viewWidth / bitmap.getWidth(), (float) viewHeight / bitmap.getHeight());
		int w = (int) (bitmap.getWidth() * scale);
		int h = (int) (bitmap.getHeight() * scale);
		int left = (viewWidth - w) / 2;
		int top = (viewHeight - h) / 2;
		// Opaque black fills the bars left beside or above the scaled image.
		canvas.drawColor(0xFF000000);
		canvas.drawBitmap(bitmap, null, new Rect(left, top, left + w, top + h), null);
		holder.unlockCanvasAndPost(canvas);
	}

	public void stopDecoding() {
		// Only sets the flag. The loop sees it at its next check, and cleanup happens in run's
		// finally block.
		running = false;
	}

	/** Starts writing the received stream to the phone. */
	public synchronized void setMediaMuxer() {
		// A second call while recording keeps writing to the current file.
		if (recording != null) {
			return;
		}
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + AppInfo.DOWNLOAD_PATH_VIDEO;
		FileOper.createDirectory(folder);
		// The extension follows the codec because the frame bytes are written raw, with no
		// container.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
				+ ("H264".equals(param.getCodec()) ? ".h264" : ".mjpg");
		try {
			recording = new FileOutputStream(folder + name);
		} catch (IOException e) {
			Log.e(TAG, "setMediaMuxer: " + e);
		}
	}

	public synchronized void stopMediaMuxer() {
		if (recording != null) {
			try {
				recording.close();
			} catch (IOException e) {
				Log.e(TAG, "stopMediaMuxer: " + e);
			}
			// The field is cleared even if close throws, so a later setMediaMuxer opens a new
			// file.
			recording = null;
		}
	}
}
