/*
 * Each connection sends text commands, one per line, and gets one reply for each: "OK" and a text,
 * "DATA" and a byte count followed by that many bytes, or "ERR" with the exception's class and
 * message when a command fails. A connection that sends EVENTS takes no more commands; from then
 * until it closes it receives event lines of id, value, two zeros and, when there is one, the
 * file's record. reply is synchronized, so commands from all connections run one at a time against
 * the shared property maps, the preview mode and the recording clock. A record is a tab-separated
 * handle, type, name, modification time and size. A handle is given to a name the first time a
 * record is made for it and is kept until FORMAT.
 */
package standin;

import com.evsalor.control.customer.type.ICatchCamEventID;
import com.evsalor.control.customer.type.ICatchCamProperty;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the drone's Wi-Fi camera (the device behind the camera SDK; the link is described in
 * com.evsalor.control.customer.ICatchCameraSession). Its card is a folder: photos are the .JPG/.JPEG
 * files in it, videos the .AVI/.MOV/.MP4 files. A capture writes a new JPEG there, a recording a
 * Motion-JPEG AVI (one frame a second), both drawn from the camera's state (mode colour, a square
 * that grows with the zoom, a bar that moves with the clock). Properties keep the values set and
 * list the values they accept; the card's free space gives the remaining photos and seconds.
 * Events go to every "EVENTS" connection. The firmware update start property set to 16 after 1 (receive mode; the
 * drone relays the firmware) reports the update done: event FW_UPDATE_COMPLETED with status 7.
 * Start: {@code java -cp target/classes standin.CameraStandIn}; pocketoa.camera.dir names the
 * folder (default camera-card), pocketoa.camera.port the port (default 15740).
 */
public class CameraStandIn implements Closeable {
	private static final int PHOTO = 1, VIDEO = 2;
	private final File dir;
	private final ServerSocket server;
	private final Map<Integer, String> values = new TreeMap<>();
	private final Map<Integer, List<String>> choices = new HashMap<>();
	private final Map<String, Integer> handles = new HashMap<>();
	private final List<OutputStream> eventSinks = new CopyOnWriteArrayList<>();
	private int previewMode = 2;
	private long recordStart = -1;
	private boolean streaming;
	private int streamWidth, streamHeight;

	public CameraStandIn(File dir, int port) throws IOException {
		this.dir = dir;
		dir.mkdirs();
		server = new ServerSocket(port);
		value(ICatchCamProperty.ICH_CAM_CAP_IMAGE_SIZE, "16M 4608x3456", "16M 4608x3456", "13M 4160x3120", "5M 2592x1944");
		value(ICatchCamProperty.ICH_CAM_CAP_VIDEO_SIZE, "1920x1080 30fps", "1920x1080 60fps", "1920x1080 30fps", "1280x720 120fps");
		value(ICatchCamProperty.ICH_CAM_CAP_DIGITAL_ZOOM, "10");
		for (int z = 10; z <= 40; z++) choices.get(ICatchCamProperty.ICH_CAM_CAP_DIGITAL_ZOOM).add(String.valueOf(z));
		value(ICatchCamProperty.ICH_CAM_CAP_NOISE_REDUCTION, "0", "0", "1");
		value(ICatchCamProperty.ICH_CAM_CAP_DATE_TIME, new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date()));
		value(ICatchCamProperty.ICH_CAM_CAP_BATTERY_LEVEL, "100");
		value(ICatchCamProperty.ICH_CAM_CAP_PREVIEW_CACHE_TIME, "200");
		value(ICatchCamProperty.ICH_CAM_CAP_STREAM_INFO, "MJPG?W=640&H=360&BR=2000000&FPS=15&");
		value(ICatchCamProperty.ICH_CAM_CAP_VIDEO_PLAYBACK, "1");
		value(ICatchCamProperty.ICH_CAM_CAP_FW_VERSION, System.getProperty("pocketoa.camera.version", "1.0.0"));
		value(ICatchCamProperty.ICH_CAM_CAP_PRODUCT_NAME, "OS06A");
		value(ICatchCamProperty.ICH_CAM_CAP_WIFI_SSID, "OS06A");
		value(ICatchCamProperty.ICH_CAM_CAP_WIFI_PASSWORD, "");
		value(ICatchCamProperty.ICH_CAM_CAP_UPDATE_START, "0");
		value(ICatchCamProperty.ICH_CAM_CAP_UPDATE_FILE_SIZE, "0");
		for (int readOnly : new int[]{ICatchCamProperty.ICH_CAM_CAP_SDCARD_EXIST, ICatchCamProperty.ICH_CAM_CAP_REMAIN_IMAGES,
				ICatchCamProperty.ICH_CAM_CAP_REMAIN_RECORD_SECONDS}) {
			values.put(readOnly, null);
		}
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						Thread client = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(s);
							}
						}, "camera-client");
						client.setDaemon(true);
						client.start();
					}
				} catch (IOException closed) {
					// stopped
				}
			}
		}, "camera-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		File dir = new File(System.getProperty("pocketoa.camera.dir", "camera-card"));
		CameraStandIn camera = new CameraStandIn(dir, Integer.parseInt(System.getProperty("pocketoa.camera.port", "15740")));
		System.out.println("camera stand-in on port " + camera.getPort() + ", card " + dir.getAbsolutePath());
		try {
			Thread.sleep(Long.MAX_VALUE);
		} catch (InterruptedException e) {
			camera.close();
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (OutputStream sink : eventSinks) sink.close();
	}

	private void value(int code, String value, String... accepted) {
		values.put(code, value);
		choices.put(code, new ArrayList<>(Arrays.asList(accepted)));
	}

	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			for (String line; (line = readLine(in)) != null; ) {
				if (line.equals("EVENTS")) {
					eventSinks.add(out);
					while (in.read() >= 0) ;
					eventSinks.remove(out);
					break;
				}
				try {
					reply(line, out);
				} catch (Exception e) {
					out.write(("ERR " + e.getClass().getSimpleName() + " " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
				}
				out.flush();
			}
			socket.close();
		} catch (IOException e) {
			// client gone
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; ) {
			if (b < 0) return null;
			line.write(b);
		}
		return line.toString("UTF-8");
	}

	private synchronized void reply(String line, OutputStream out) throws IOException {
		String[] a = line.split(" ", 2);
		String arg = a.length > 1 ? a[1] : "";
		switch (a[0]) {
			case "HELLO":
				ok(out, values.get(ICatchCamProperty.ICH_CAM_CAP_PRODUCT_NAME));
				return;
			case "PING":
				ok(out, "");
				return;
			case "PROPS":
				StringBuilder codes = new StringBuilder();
				for (int code : values.keySet()) codes.append(codes.length() > 0 ? "," : "").append(code);
				ok(out, codes.toString());
				return;
			case "PGET":
				ok(out, property(Integer.parseInt(arg)));
				return;
			case "PSET":
				String[] kv = arg.split(" ", 2);
				setProperty(Integer.parseInt(kv[0]), kv.length > 1 ? kv[1] : "");
				ok(out, "");
				return;
			case "PSUP":
				property(Integer.parseInt(arg));
				List<String> list = choices.get(Integer.parseInt(arg));
				data(out, join(list == null ? new ArrayList<String>() : list).getBytes(StandardCharsets.UTF_8));
				return;
			case "MODE":
				previewMode = Integer.parseInt(arg);
				ok(out, "");
				return;
			case "CAPTURE":
				ok(out, capture());
				return;
			case "REC":
				ok(out, record(arg));
				return;
			case "ZOOM":
				int zoom = Integer.parseInt(values.get(ICatchCamProperty.ICH_CAM_CAP_DIGITAL_ZOOM)) + (arg.equals("IN") ? 1 : -1);
				setProperty(ICatchCamProperty.ICH_CAM_CAP_DIGITAL_ZOOM, String.valueOf(zoom));
				ok(out, String.valueOf(zoom));
				return;
			case "FORMAT":
				for (File f : media(0)) Files.delete(f.toPath());
				handles.clear();
				ok(out, "");
				return;
			case "STREAM":
				stream(arg.split(" "));
				ok(out, "");
				return;
			case "FRAME":
				if (!streaming) throw new IllegalStateException("stream not started");
				data(out, view(streamWidth, streamHeight));
				return;
			case "LIST":
				StringBuilder records = new StringBuilder();
				for (File f : media(Integer.parseInt(arg))) records.append(record(f)).append('\n');
				data(out, records.toString().getBytes(StandardCharsets.UTF_8));
				return;
			case "GET":
				File file = file(arg);
				out.write(("DATA " + file.length() + "\n").getBytes(StandardCharsets.UTF_8));
				Files.copy(file.toPath(), out);
				return;
			case "THUMB":
				String[] t = arg.split(" ", 3);
				data(out, thumbnail(file(t[2]), Integer.parseInt(t[0]), Integer.parseInt(t[1])));
				return;
			case "VINFO":
				ByteBuffer avih = ByteBuffer.wrap(Files.readAllBytes(file(arg).toPath())).order(ByteOrder.LITTLE_ENDIAN);
				if (avih.getInt(0) != 0x46464952 || avih.getInt(24) != 0x68697661) throw new IOException("not an AVI file");
				ok(out, String.valueOf(avih.getInt(48) * (avih.getInt(32) / 1e6)));
				return;
			case "DEL":
				Files.delete(file(arg).toPath());
				ok(out, "");
				return;
			default:
				throw new IllegalArgumentException("unknown command " + a[0]);
		}
	}

	private static void ok(OutputStream out, String text) throws IOException {
		out.write(("OK " + text + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void data(OutputStream out, byte[] bytes) throws IOException {
		out.write(("DATA " + bytes.length + "\n").getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
	}

	private static String join(List<String> lines) {
		StringBuilder s = new StringBuilder();
		for (String l : lines) s.append(s.length() > 0 ? "\n" : "").append(l);
		return s.toString();
	}

	private String property(int code) {
		if (!values.containsKey(code)) throw new IllegalArgumentException("property " + code + " not supported");
		long free = dir.getUsableSpace();
		switch (code) {
			case ICatchCamProperty.ICH_CAM_CAP_SDCARD_EXIST:
				return dir.isDirectory() && dir.canWrite() ? "1" : "0";
			case ICatchCamProperty.ICH_CAM_CAP_REMAIN_IMAGES:
				return String.valueOf(Math.min(Integer.MAX_VALUE, free / 1000000));
			case ICatchCamProperty.ICH_CAM_CAP_REMAIN_RECORD_SECONDS:
				return String.valueOf(Math.min(Integer.MAX_VALUE, free / 2000000));
		}
		return values.get(code);
	}

	private void setProperty(int code, String value) {
		List<String> accepted = choices.get(code);
		if (accepted == null || code == ICatchCamProperty.ICH_CAM_CAP_STREAM_INFO || code == ICatchCamProperty.ICH_CAM_CAP_FW_VERSION
				|| code == ICatchCamProperty.ICH_CAM_CAP_PRODUCT_NAME || code == ICatchCamProperty.ICH_CAM_CAP_BATTERY_LEVEL) {
			throw new IllegalArgumentException("property " + code + " can't be set");
		}
		if (!accepted.isEmpty() && !accepted.contains(value)) {
			throw new IllegalArgumentException(value + " not accepted for " + code);
		}
		if (code == ICatchCamProperty.ICH_CAM_CAP_UPDATE_FILE_SIZE) {
			value = Long.parseLong(value) <= dir.getUsableSpace() ? "0" : "1";
		}
		String before = values.put(code, value);
		if (code == ICatchCamProperty.ICH_CAM_CAP_UPDATE_START && value.equals("16")) {
			// flash the firmware the drone relayed while in receive mode ("1"): update status 7, done
			event(ICatchCamEventID.ICH_CAM_EVENT_FW_UPDATE_COMPLETED, "1".equals(before) ? 7 : 0, null);
		}
	}

	private String capture() throws IOException {
		if (previewMode != 1) throw new IllegalStateException("not in photo mode");
		String[] size = values.get(ICatchCamProperty.ICH_CAM_CAP_IMAGE_SIZE).split(" ")[1].split("x");
		File photo = newFile("IMG_%04d.JPG");
		Files.write(photo.toPath(), view(Integer.parseInt(size[0]) / 8, Integer.parseInt(size[1]) / 8));
		event(ICatchCamEventID.ICH_CAM_EVENT_FILE_ADDED, record(photo));
		event(ICatchCamEventID.ICH_CAM_EVENT_CAPTURE_COMPLETE, null);
		return photo.getName();
	}

	private String record(String arg) throws IOException {
		if (arg.equals("STATE")) {
			return (recordStart >= 0) + " " + (recordStart < 0 ? 0 : (System.currentTimeMillis() - recordStart) / 1000);
		}
		if (arg.equals("START")) {
			if (recordStart >= 0 || previewMode == 1) throw new IllegalStateException("recording or not in video mode");
			recordStart = System.currentTimeMillis();
			event(ICatchCamEventID.ICH_CAM_EVENT_VIDEO_ON, null);
			return "";
		}
		if (recordStart < 0) throw new IllegalStateException("not recording");
		String[] size = values.get(ICatchCamProperty.ICH_CAM_CAP_VIDEO_SIZE).split(" ")[0].split("x");
		int w = Integer.parseInt(size[0]) / 4, h = Integer.parseInt(size[1]) / 4;
		List<byte[]> frames = new ArrayList<>();
		for (long s = Math.max(1, (System.currentTimeMillis() - recordStart) / 1000); s > 0; s--) frames.add(view(w, h));
		recordStart = -1;
		File video = newFile("VID_%04d.AVI");
		Files.write(video.toPath(), avi(frames, w, h));
		event(ICatchCamEventID.ICH_CAM_EVENT_VIDEO_OFF, record(video));
		return video.getName();
	}

	private void stream(String[] a) {
		if (a[0].equals("STOP")) {
			if (!streaming) throw new IllegalStateException("stream not started");
			streaming = false;
			return;
		}
		if (streaming) throw new IllegalStateException("stream already started");
		if (!a[1].equals("MJPG")) throw new IllegalArgumentException("codec " + a[1] + " not supported");
		streamWidth = Integer.parseInt(a[2]);
		streamHeight = Integer.parseInt(a[3]);
		streaming = true;
	}

	private File newFile(String pattern) {
		for (int n = 1; ; n++) {
			File f = new File(dir, String.format(Locale.US, pattern, n));
			if (!f.exists()) return f;
		}
	}

	private static int type(String name) {
		String n = name.toLowerCase(Locale.US);
		return n.endsWith(".jpg") || n.endsWith(".jpeg") ? PHOTO : n.endsWith(".avi") || n.endsWith(".mov") || n.endsWith(".mp4") ? VIDEO : 0;
	}

	/** The card's photos (1), videos (2) or both (0), by name. */
	private List<File> media(int type) {
		List<File> list = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files == null) return list;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isFile() && type(f.getName()) != 0 && (type == 0 || type(f.getName()) == type)) list.add(f);
		}
		return list;
	}

	/** A media file on the card by its plain name; anything else (paths, other files) is refused. */
	private File file(String name) throws IOException {
		File f = new File(dir, name);
		if (name.contains("/") || name.contains("\\") || type(name) == 0 || !f.isFile()) {
			throw new FileNotFoundException(name);
		}
		return f;
	}

	private String record(File f) {
		Integer handle = handles.get(f.getName());
		if (handle == null) {
			handle = handles.size() + 1;
			handles.put(f.getName(), handle);
		}
		String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date(f.lastModified()));
		return handle + "\t" + type(f.getName()) + "\t" + f.getName() + "\t" + date + "\t" + f.length();
	}

	private void event(int id, String file) {
		event(id, 0, file);
	}

	private void event(int id, int value, String file) {
		byte[] line = (id + "\t" + value + "\t0\t0" + (file == null ? "" : "\t" + file) + "\n").getBytes(StandardCharsets.UTF_8);
		for (OutputStream sink : eventSinks) {
			try {
				synchronized (sink) {
					sink.write(line);
					sink.flush();
				}
			} catch (IOException e) {
				eventSinks.remove(sink);
			}
		}
	}

	/** What the camera sees: mode colour, a square growing with the zoom, a bar moving with the clock. */
	private byte[] view(int w, int h) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(recordStart >= 0 ? new Color(0xB03030) : previewMode == 1 ? new Color(0x3060B0) : new Color(0x30A050));
		g.fillRect(0, 0, w, h);
		int side = Math.min(w, h) * Integer.parseInt(values.get(ICatchCamProperty.ICH_CAM_CAP_DIGITAL_ZOOM)) / 50;
		g.setColor(Color.WHITE);
		g.fillRect((w - side) / 2, (h - side) / 2, side, side);
		g.setColor(Color.YELLOW);
		g.fillRect((int) (System.currentTimeMillis() / 100 % 10) * w / 10, h - h / 10, w / 10, h / 10);
		g.dispose();
		return jpeg(image);
	}

	private static byte[] jpeg(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}

	/** The photo, or a video's first frame, scaled to fit maxW x maxH. */
	private static byte[] thumbnail(File f, int maxW, int maxH) throws IOException {
		byte[] bytes = Files.readAllBytes(f.toPath());
		int start = 0;
		if (type(f.getName()) == VIDEO) {
			while (start + 1 < bytes.length && !(bytes[start] == (byte) 0xFF && bytes[start + 1] == (byte) 0xD8)) start++;
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes, start, bytes.length - start));
		if (image == null) throw new IOException("no picture in " + f.getName());
		double scale = Math.min(1, Math.min((double) maxW / image.getWidth(), (double) maxH / image.getHeight()));
		BufferedImage small = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
		g.dispose();
		return jpeg(small);
	}

	/** A Motion-JPEG AVI at one frame a second. */
	static byte[] avi(List<byte[]> frames, int w, int h) {
		int movi = 4;
		for (byte[] f : frames) movi += 8 + f.length + (f.length & 1);
		int hdrl = 4 + 8 + 56 + 12 + 8 + 56 + 8 + 40;
		ByteBuffer b = ByteBuffer.allocate(12 + 8 + hdrl + 8 + movi + 8 + 16 * frames.size()).order(ByteOrder.LITTLE_ENDIAN);
		b.put(fourcc("RIFF")).putInt(b.capacity() - 8).put(fourcc("AVI "));
		b.put(fourcc("LIST")).putInt(hdrl).put(fourcc("hdrl"));
		b.put(fourcc("avih")).putInt(56).putInt(1000000).putInt(0).putInt(0).putInt(0x10).putInt(frames.size())
				.putInt(0).putInt(1).putInt(0).putInt(w).putInt(h).putInt(0).putInt(0).putInt(0).putInt(0);
		b.put(fourcc("LIST")).putInt(4 + 8 + 56 + 8 + 40).put(fourcc("strl"));
		b.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc("MJPG")).putInt(0).putInt(0).putInt(0)
				.putInt(1).putInt(1).putInt(0).putInt(frames.size()).putInt(0).putInt(-1).putInt(0)
				.putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h);
		b.put(fourcc("strf")).putInt(40).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
				.put(fourcc("MJPG")).putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
		b.put(fourcc("LIST")).putInt(movi).put(fourcc("movi"));
		ByteBuffer index = ByteBuffer.allocate(16 * frames.size()).order(ByteOrder.LITTLE_ENDIAN);
		int offset = 4;
		for (byte[] f : frames) {
			index.put(fourcc("00dc")).putInt(0x10).putInt(offset).putInt(f.length);
			b.put(fourcc("00dc")).putInt(f.length).put(f);
			if ((f.length & 1) == 1) b.put((byte) 0);
			offset += 8 + f.length + (f.length & 1);
		}
		b.put(fourcc("idx1")).putInt(index.capacity()).put(index.array());
		return b.array();
	}

	private static byte[] fourcc(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
