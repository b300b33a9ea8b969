package com.evsalor.control.customer;

import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.evsalor.reliant.customer.exception.IchTransportException;
import com.evsalor.reliant.customer.type.ICatchEvent;
import com.evsalor.reliant.customer.type.ICatchFile;
import com.evsalor.reliant.customer.type.ICatchIListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the camera SDK's camera session (the vendor SDK is not available). It talks to the
 * camera over TCP, port 15740 or the system property pocketoa.camera.port (the camera stand-in is
 * standin.CameraStandIn): a command is one text line; the answer is "OK text", "ERR text" or
 * "DATA n" followed by n bytes. A second connection ("EVENTS") carries the camera's events, one
 * line each: id, two ints, a double and optionally a file record, tab-separated; they reach the
 * listeners registered for their id on the event thread.
 */
public class ICatchCameraSession {
	private volatile Socket socket;
	private InputStream in;
	private OutputStream out;
	private Socket eventSocket;
	private final Map<Integer, List<ICatchIListener>> listeners = new HashMap<>();

	/** Connects to the camera; withEvents also opens the event connection. */
	public boolean prepareSession(String ip, boolean withEvents) throws IchTransportException {
		int port = Integer.parseInt(System.getProperty("pocketoa.camera.port", "15740"));
		try {
			socket = open(ip, port);
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			call("HELLO");
			if (withEvents) {
				eventSocket = open(ip, port);
				eventSocket.setSoTimeout(0); // events may be minutes apart
				eventSocket.getOutputStream().write("EVENTS\n".getBytes(StandardCharsets.UTF_8));
				final InputStream events = new BufferedInputStream(eventSocket.getInputStream());
				Thread reader = new Thread(new Runnable() {
					@Override
					public void run() {
						readEvents(events);
					}
				}, "camera-events");
				reader.setDaemon(true);
				reader.start();
			}
			return true;
		} catch (IOException e) {
			close();
			throw new IchTransportException("camera " + ip + ":" + port + ": " + e.getMessage());
		}
	}

	private static Socket open(String ip, int port) throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(ip, port), 3000);
		s.setSoTimeout(15000);
		return s;
	}

	/** True while the camera answers. */
	public boolean checkConnection() {
		try {
			call("PING");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean destroySession() throws IchInvalidSessionException {
		if (socket == null) {
			throw new IchInvalidSessionException("session not prepared");
		}
		close();
		return true;
	}

	private void close() {
		for (Socket s : new Socket[]{socket, eventSocket}) {
			try {
				if (s != null) s.close();
			} catch (IOException ignored) {
			}
		}
		socket = null;
		eventSocket = null;
	}

	public ICatchCameraPlayback getPlaybackClient() throws IchInvalidSessionException {
		checkSession();
		return new ICatchCameraPlayback(this);
	}

	public ICatchCameraControl getControlClient() throws IchInvalidSessionException {
		checkSession();
		return new ICatchCameraControl(this);
	}

	public ICatchCameraProperty getPropertyClient() throws IchInvalidSessionException {
		checkSession();
		return new ICatchCameraProperty(this);
	}

	private void checkSession() throws IchInvalidSessionException {
		if (socket == null) {
			throw new IchInvalidSessionException("session not prepared");
		}
	}

	/** Sends a command; returns the text after "OK ", throws on "ERR" or a broken link. */
	public synchronized String call(String command) throws IchTransportException {
		String reply = send(command);
		if (!reply.startsWith("OK")) {
			throw new IchTransportException(command + ": " + reply);
		}
		return reply.length() > 3 ? reply.substring(3) : "";
	}

	/** Sends a command answered with data; the bytes go to sink (a cancelled sink still drains the link). */
	public synchronized long callData(String command, OutputStream sink) throws IchTransportException {
		String reply = send(command);
		if (!reply.startsWith("DATA ")) {
			throw new IchTransportException(command + ": " + reply);
		}
		long size = Long.parseLong(reply.substring(5));
		byte[] buf = new byte[64 * 1024];
		try {
			for (long left = size; left > 0; ) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) throw new IOException("link closed");
				sink.write(buf, 0, n);
				left -= n;
			}
		} catch (IOException e) {
			close();
			throw new IchTransportException(e.getMessage());
		}
		return size;
	}

	public byte[] callData(String command) throws IchTransportException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		callData(command, bytes);
		return bytes.toByteArray();
	}

	private String send(String command) throws IchTransportException {
		if (socket == null) {
			throw new IchTransportException("not connected");
		}
		try {
			out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			String reply = readLine(in);
			if (reply == null) throw new IOException("link closed");
			return reply;
		} catch (IOException e) {
			close();
			throw new IchTransportException(e.getMessage());
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; ) {
			if (b < 0) return null;
			line.write(b);
		}
		return line.toString("UTF-8");
	}

	/** A file record: handle, type, path, date, size, tab-separated. */
	static ICatchFile toFile(String[] f, int i) {
		return new ICatchFile(Integer.parseInt(f[i]), Integer.parseInt(f[i + 1]), f[i + 2], f[i + 3], Long.parseLong(f[i + 4]));
	}

	private void readEvents(InputStream events) {
		try {
			for (String line; (line = readLine(events)) != null; ) {
				String[] f = line.split("\t");
				ICatchEvent event = new ICatchEvent(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
						Double.parseDouble(f[3]), f.length > 4 ? toFile(f, 4) : null);
				List<ICatchIListener> targets;
				synchronized (listeners) {
					targets = new ArrayList<>(listeners.containsKey(event.getEventID()) ? listeners.get(event.getEventID()) : new ArrayList<ICatchIListener>());
				}
				for (ICatchIListener l : targets) {
					l.callback(event);
				}
			}
		} catch (IOException ignored) {
			// the session was closed
		}
	}

	void addListener(int eventID, ICatchIListener listener) {
		synchronized (listeners) {
			if (!listeners.containsKey(eventID)) listeners.put(eventID, new ArrayList<ICatchIListener>());
			if (!listeners.get(eventID).contains(listener)) listeners.get(eventID).add(listener);
		}
	}

	void removeListener(int eventID, ICatchIListener listener) {
		synchronized (listeners) {
			if (listeners.containsKey(eventID)) listeners.get(eventID).remove(listener);
		}
	}
}
