package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Stand-in for the OA09 drone (GP camera drone): listens on TCP (8081) for
 * "GPSOCKET" frames from AlogInterface (27-byte control and command frames, 54-byte JPG ACK
 * bitmaps) and from CamWrapper (mode 6 firmware commands, answered on the same connection), and
 * answers over UDP to the phone (the TCP peer): DATA telemetry (and RECT while face tracking is on) every
 * 100 ms and WIFISIGNAL and VERSION every second on 26000, ACK and a JPEG in 10240-byte chunks on 25000 for a
 * take-picture command.
 * Height follows the throttle while flying, take-off and land change the flying state, the battery
 * drains, the Wi-Fi level is the share of control frames that arrived in the last second.
 */
public class Oa09Drone {
    static final int CHUNK = 10240;
    private final ServerSocket server;
    private DatagramSocket udp;
    private volatile boolean running = true;
    private volatile InetAddress phone;

    /** Last control payload (14..26 of the frame) and the count of control frames received. */
    public volatile byte[] lastControl = new byte[13];
    public volatile int controlFrames;
    private int framesThisSecond, wifi;
    // flight state, height in 0.1 m, speed in 0.1 m/s
    private boolean flying, landing, rising;
    private int height, speed, battery = 100, fun, ticks;
    /** Telemetry passes left showing calibration, set by a control frame's calibration flag. */
    public volatile int calibrateTicks;
    private byte[] photo;
    /** Take-picture commands received. */
    public volatile int photos;
    // GP firmware upload state
    private long fwSize, fwSum, fwGot, fwGotSum;
    /** The firmware bytes received since the last announce, and the area of the last upgrade command. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public volatile int upgradeArea = -1;

    private Oa09Drone(int port) throws IOException {
        server = new ServerSocket(port);
        udp = new DatagramSocket();
        thread(this::acceptLoop);
        thread(this::telemetryLoop);
    }

    public static Oa09Drone start(int port) throws IOException {
        System.out.println("OA09 stand-in drone on TCP " + port);
        return new Oa09Drone(port);
    }

    /** The TCP port it listens on (start(0) picks a free one). */
    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        running = false;
        server.close();
        udp.close();
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                thread(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads frames, re-syncing on the "GPSOCKET" magic since TCP may join or split them. */
    private void serve(Socket s) {
        byte[] magic = "GPSOCKET".getBytes();
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            int matched = 0;
            while (running) {
                int b = in.read();
                if (b < 0) return;
                matched = b == magic[matched] ? matched + 1 : (b == magic[0] ? 1 : 0);
                if (matched < 8) continue;
                matched = 0;
                byte[] h = new byte[4];
                in.readFully(h); // type LE16, mode, id
                int mode = h[2] & 0xFF;
                if (mode == 0xFF) {
                    int head = in.readUnsignedByte();
                    byte[] f = new byte[head == 1 ? 41 : 14]; // start node id, then the payload
                    in.readFully(f);
                    phone = sock.getInetAddress();
                    if (head == 1) onAckBitmap(Arrays.copyOfRange(f, 1, 41));
                    else onFlightFrame(Arrays.copyOfRange(f, 1, 14));
                } else if (mode == 6) {
                    onFirmwareCommand(h[3], in, out);
                }
            }
        } catch (IOException ignored) {
        }
    }

    private synchronized void onFlightFrame(byte[] p) throws IOException {
        int cs = 0x5A;
        for (int i = 0; i < 12; i++) cs ^= p[i];
        if ((byte) cs != p[12]) return;
        if ((p[4] & 0xFF) == 0xF4 && p[5] == 0x11) {             // command frame marker
            if ((p[6] & 0x80) != 0) onCommand(p[8] & 0xFF);      // drone command (rect commands: no target selection here)
            return;
        }
        lastControl = p;
        controlFrames++;
        framesThisSecond++;
        fun = (fun & ~0x80) | (p[4] & 0x80);                 // record flag: the record key state follows it
        if ((p[4] & 0x01) != 0) calibrateTicks = 20;         // calibration flag
    }

    private void onCommand(int code) throws IOException {
        System.out.println("command 0x" + Integer.toHexString(code));
        switch (code) {
            case 0x11: // take off
                if (battery > 15 && calibrateTicks == 0 && !flying) { flying = rising = true; landing = false; }
                break;
            case 0x10: landing = true; break;
            case 0x13: flying = false; landing = false; height = 0; break;
            case 0x14: calibrateTicks = 20; break;
            case 0x16: takePicture(); break;
            case 0x15: photo = null; break; // the phone saved it
        }
    }

    private void takePicture() throws IOException {
        send("ACK".getBytes(), 25000);
        photo = makeJpeg(++photos);
        int n = photo.length;
        byte[] head = {'J', 'P', 'G', 0, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24), 0};
        int cs = 0x5A;
        for (int i = 0; i < 8; i++) cs ^= head[i];
        head[8] = (byte) cs;
        send(head, 25000);
        for (int i = 0; i * CHUNK < n; i++) sendChunk(i);
    }

    /** Resends the chunks whose bits are clear in the phone's 10 x 32-bit LE bitmap. */
    private synchronized void onAckBitmap(byte[] bits) throws IOException {
        if (photo == null) return;
        for (int i = 0; i * CHUNK < photo.length; i++) {
            if ((bits[(i / 32) * 4 + (i % 32) / 8] & (1 << (i % 8))) == 0) sendChunk(i);
        }
    }

    private void sendChunk(int i) throws IOException {
        int len = Math.min(CHUNK, photo.length - i * CHUNK);
        byte[] d = new byte[4 + len];
        d[0] = (byte) i; d[1] = (byte) (i >> 8); d[2] = (byte) (i >> 16); d[3] = (byte) (i >> 24);
        System.arraycopy(photo, i * CHUNK, d, 4, len);
        send(d, 25000);
        try { Thread.sleep(2); } catch (InterruptedException ignored) { }
    }

    /** A 1280x720 camera frame: noise (so it is well over the 89 124 bytes the phone samples) with the photo number as bars. */
    static byte[] makeJpeg(int number) throws IOException {
        BufferedImage img = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(number);
        for (int y = 0; y < 720; y++)
            for (int x = 0; x < 1280; x++)
                img.setRGB(x, y, x < 40 * number && y < 40 ? 0xFFFFFF : r.nextInt(0x1000000));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** GP camera firmware upload: 0 = announce size and checksum, 1 = raw data (0 bytes = end), 2 = upgrade. */
    private synchronized void onFirmwareCommand(byte id, DataInputStream in, OutputStream out) throws IOException {
        int type = 2;
        byte[] err = {};
        if (id == 0) {
            fwSize = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
            fwSum = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
            fwGot = fwGotSum = 0;
            firmware.reset();
        } else if (id == 1) {
            byte[] d = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
            in.readFully(d);
            for (byte b : d) fwGotSum += b & 0xFF;
            fwGot += d.length;
            firmware.write(d, 0, d.length);
        } else if (id == 2) {
            upgradeArea = in.readUnsignedByte();
            if (fwGot != fwSize || (fwGotSum & 0xFFFFFFFFL) != fwSum) {
                type = 3;
                err = new byte[]{(byte) 0xFA, (byte) 0xFF}; // 65530 write fail
            }
        }
        byte[] r = new byte[12 + err.length];
        System.arraycopy("GPSOCKET".getBytes(), 0, r, 0, 8);
        r[8] = (byte) type;
        r[10] = 6;
        r[11] = id;
        System.arraycopy(err, 0, r, 12, err.length);
        out.write(r);
        out.flush();
    }

    private void telemetryLoop() {
        while (running) {
            try {
                Thread.sleep(100);
                if (phone != null) tick();
            } catch (Exception ignored) {
            }
        }
    }

    private synchronized void tick() throws IOException {
        ticks++;
        int throttle = lastControl[0] & 0xFF, roll = lastControl[2] & 0xFF, pitch = lastControl[3] & 0xFF;
        if (flying && landing) {
            height = Math.max(0, height - 3);
            if (height == 0) flying = landing = false;
        } else if (flying && rising) {           // automatic climb to 1 m after take-off
            height += 2;
            rising = height < 10;
        } else if (flying) {
            height = Math.max(1, Math.min(255, height + (throttle - 0x7F) / 16));
        }
        speed = flying ? Math.max(Math.abs(roll - 0x7F), Math.abs(pitch - 0x7F)) / 13 : 0;
        if (ticks % (flying ? 30 : 300) == 0 && battery > 0) battery--;
        if (calibrateTicks > 0) calibrateTicks--;
        fun = (fun & 0x80) | (battery <= 15 ? 0x04 : 0) | (calibrateTicks > 0 ? 0x01 : 0);
        byte[] d = {'D', 'A', 'T', 'A', 0x77, (byte) fun, 0, 0, 0, (byte) height, (byte) speed, (byte) battery, 23, 0, (byte) 0x88};
        send(d, 26000);
        if ((lastControl[4] & 0x20) != 0) {                  // face tracking: the target, 200x200 in mid-frame
            byte[] r = Arrays.copyOf("RECT".getBytes(), 36);
            r[4] = (byte) 540; r[5] = 540 >> 8; r[6] = (byte) 260; r[8] = (byte) 200; r[10] = (byte) 200;
            send(r, 26000);
        }
        if (ticks % 10 == 0) {
            wifi = Math.min(100, framesThisSecond * 10);
            framesThisSecond = 0;
            byte[] w = Arrays.copyOf("WIFISIGNAL".getBytes(), 11);
            w[10] = (byte) wifi;
            send(w, 26000);
            byte[] v = Arrays.copyOf("VERSION".getBytes(), 9);
            v[7] = 45;
            send(v, 26000);
        }
    }

    private void send(byte[] d, int port) throws IOException {
        udp.send(new DatagramPacket(d, d.length, phone, port));
    }
}
