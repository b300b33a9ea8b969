package com.evsalor.pancam.customer;

import com.evsalor.control.customer.ICatchCameraSession;
import com.evsalor.pancam.customer.stream.ICatchIStreamControl;
import com.evsalor.pancam.customer.stream.ICatchIStreamProvider;
import com.evsalor.pancam.customer.stream.ICatchIStreamPublish;
import com.evsalor.pancam.customer.surface.ICatchSurfaceContext;
import com.evsalor.pancam.customer.type.ICatchGLEventID;
import com.evsalor.reliant.customer.exception.IchNotSupportedException;
import com.evsalor.reliant.customer.exception.IchStreamAlreadyStartedException;
import com.evsalor.reliant.customer.exception.IchStreamNotRunningException;
import com.evsalor.reliant.customer.exception.IchTransportException;
import com.evsalor.reliant.customer.type.ICatchEvent;
import com.evsalor.reliant.customer.type.ICatchFile;
import com.evsalor.reliant.customer.type.ICatchFrameBuffer;
import com.evsalor.reliant.customer.type.ICatchIListener;
import com.evsalor.reliant.customer.type.ICatchStreamParam;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the panorama SDK's session over a camera session: the live preview (the camera
 * starts and stops its stream; frames come from the camera) and the playback of a camera video
 * (the camera gives its length; the playing clock runs here and reports ICatchGLEventID events to
 * the listeners added here). The vendor's GL renderer is not rebuilt: enableRender draws nothing.
 */
public class ICatchPancamSession {
	private final ICatchCameraSession camera;
	private final Map<Integer, List<ICatchIListener>> listeners = new HashMap<>();
	private final Preview preview = new Preview();
	private final VideoPlayback videoPlayback = new VideoPlayback();

	public ICatchPancamSession(ICatchCameraSession camera) {
		this.camera = camera;
	}

	public ICatchIPancamPreview getPreview() {
		return preview;
	}

	public ICatchIPancamVideoPlayback getVideoPlayback() {
		return videoPlayback;
	}

	public void addEventListener(int eventID, ICatchIListener listener) {
		synchronized (listeners) {
			if (!listeners.containsKey(eventID)) listeners.put(eventID, new ArrayList<ICatchIListener>());
			if (!listeners.get(eventID).contains(listener)) listeners.get(eventID).add(listener);
		}
	}

	public void delEventListener(int eventID, ICatchIListener listener) {
		synchronized (listeners) {
			if (listeners.containsKey(eventID)) listeners.get(eventID).remove(listener);
		}
	}

	private void fire(int eventID, int value1, double value2) {
		List<ICatchIListener> targets;
		synchronized (listeners) {
			if (!listeners.containsKey(eventID)) return;
			targets = new ArrayList<>(listeners.get(eventID));
		}
		for (ICatchIListener l : targets) {
			l.callback(new ICatchEvent(eventID, value1, 0, value2, null));
		}
	}

	private class Preview implements ICatchIPancamPreview, ICatchIStreamProvider {
		private volatile boolean running;

		@Override
		public boolean enableRender(ICatchSurfaceContext context) {
			return true;
		}

		@Override
		public ICatchIStreamProvider disableRender() {
			return this;
		}

		@Override
		public ICatchIStreamControl getStreamControl() throws IchStreamNotRunningException, IchNotSupportedException {
			if (!running) throw new IchStreamNotRunningException("preview not started");
			throw new IchNotSupportedException("stream control");
		}

		@Override
		public ICatchIStreamPublish getStreamPublish() throws IchStreamNotRunningException, IchNotSupportedException {
			if (!running) throw new IchStreamNotRunningException("preview not started");
			throw new IchNotSupportedException("stream publishing");
		}

		@Override
		public boolean start(ICatchStreamParam p, boolean enableAudio) throws IchTransportException, IchStreamAlreadyStartedException {
			if (running) throw new IchStreamAlreadyStartedException("preview already started");
			camera.call("STREAM START " + p.getCodec() + " " + p.getWidth() + " " + p.getHeight() + " " + p.getFrameRate());
			running = true;
			return true;
		}

		@Override
		public boolean stop() throws IchTransportException, IchStreamNotRunningException {
			if (!running) throw new IchStreamNotRunningException("preview not started");
			running = false;
			camera.call("STREAM STOP");
			return true;
		}

		@Override
		public ICatchFrameBuffer getNextVideoFrame() throws IchStreamNotRunningException, IchTransportException {
			if (!running) throw new IchStreamNotRunningException("preview not started");
			byte[] frame = camera.callData("FRAME");
			String dump = ICatchPancamConfig.getInstance().dumpFolder;
			if (dump != null) {
				try (FileOutputStream out = new FileOutputStream(dump + "/preview.mjpg", true)) {
					out.write(frame);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return new ICatchFrameBuffer(frame, frame.length);
		}
	}

	/** Plays on a clock: every 200 ms the position moves on and is reported, until the end. */
	private class VideoPlayback implements ICatchIPancamVideoPlayback, Runnable {
		private double length = -1, position;
		private boolean paused;
		private Thread clock;

		@Override
		public boolean enableRender(ICatchSurfaceContext context) {
			return true;
		}

		@Override
		public synchronized boolean play(ICatchFile file, boolean disableAudio, boolean isRemote) throws IchTransportException {
			length = Double.parseDouble(camera.call("VINFO " + file.getFilePath()));
			position = 0;
			paused = false;
			clock = new Thread(this, "video-playback");
			clock.setDaemon(true);
			clock.start();
			return true;
		}

		@Override
		public void run() {
			fire(ICatchGLEventID.ICH_GL_EVENT_VIDEO_PLAYBACK_CACHING_CHANGED, 1, 0);
			fire(ICatchGLEventID.ICH_GL_EVENT_VIDEO_PLAYBACK_CACHING_PROGRESS, 100, length);
			fire(ICatchGLEventID.ICH_GL_EVENT_VIDEO_PLAYBACK_CACHING_CHANGED, 2, 0);
			while (true) {
				double now;
				synchronized (this) {
					if (clock != Thread.currentThread()) return;
					if (!paused) position = Math.min(length, position + 0.2);
					now = position;
				}
				fire(ICatchGLEventID.ICH_GL_EVENT_VIDEO_STREAM_PLAYING_STATUS, 0, now);
				if (now >= length) {
					fire(ICatchGLEventID.ICH_GL_EVENT_VIDEO_STREAM_PLAYING_ENDED, 0, now);
					return;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		private void check() throws IchStreamNotRunningException {
			if (clock == null) throw new IchStreamNotRunningException("not playing");
		}

		@Override
		public synchronized double getLength() throws IchStreamNotRunningException {
			if (length < 0) throw new IchStreamNotRunningException("not playing");
			return length;
		}

		@Override
		public synchronized boolean stop() throws IchStreamNotRunningException {
			check();
			clock = null;
			return true;
		}

		@Override
		public synchronized boolean pause() throws IchStreamNotRunningException {
			check();
			paused = true;
			return true;
		}

		@Override
		public synchronized boolean resume() throws IchStreamNotRunningException {
			check();
			paused = false;
			return true;
		}

		@Override
		public synchronized boolean seek(double seconds) throws IchStreamNotRunningException {
			check();
			position = Math.max(0, Math.min(length, seconds));
			return true;
		}
	}
}
