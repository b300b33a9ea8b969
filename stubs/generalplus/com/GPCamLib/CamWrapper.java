package generalplus.com.GPCamLib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the GeneralPlus camera library's CamWrapper (native code that no registry serves):
 * the GPSOCKET command channel to the drone camera on TCP (port 8081). Commands are frames
 * "GPSOCKET", type 1 (LE16), mode, id, payload; the camera answers frames of type 2 (status) or
 * 3 (error, 2-byte LE code), which reach the view handler as what=0 with the bundle keys
 * CmdIndex, CmdType, CmdMode, CmdID, DataSize, Data. Only the members the app calls.
 */
public class CamWrapper {
    public static String COMMAND_URL = "";
    private static final int MODE_CV_FIRMWARE = 6;
    private static CamWrapper instance;
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    private volatile Handler viewHandler;
    private volatile Socket socket;
    /** 0 none, 1 connecting, 2 connected, 3 disconnecting, 10 disconnected. */
    private volatile int status = 0;
    private int cmdIndex = 0;
    /** Raised by GPCamClearCommandQueue: queued commands of an older generation are dropped. */
    private volatile int generation = 0;

    public static synchronized CamWrapper getComWrapperInstance() {
        if (instance == null) instance = new CamWrapper();
        return instance;
    }

    public void SetViewHandler(Handler handler, int mode) {
        viewHandler = handler;
    }

    public int GPCamGetStatus() {
        return status;
    }

    public int GPCamConnectToDevice(String ip, int port) {
        status = 1;
        new Thread(() -> {
            try {
                Socket s = new Socket();
                String[] hostPort = ip.split(":"); // "host:port" (pocketoa.camera.host) overrides the port
                s.connect(new InetSocketAddress(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : port), 2000);
                socket = s;
                status = 2;
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] head = new byte[12];
                while (true) {
                    in.readFully(head);
                    int type = head[8] & 0xFF, len = type == 3 ? 2 : 0;
                    byte[] data = new byte[len];
                    in.readFully(data);
                    post(type, head[10] & 0xFF, head[11] & 0xFF, data);
                }
            } catch (Exception e) {
                if (status == 2) post(3, 0, 0, new byte[]{(byte) 0xC1, (byte) 0xFF}); // 65473 socket closed
                status = 10;
            }
        }).start();
        return 0;
    }

    public void GPCamDisconnect() {
        Socket s = socket;
        socket = null;
        status = 3;
        try {
            if (s != null) s.close();
        } catch (Exception ignored) {
        }
        status = 10;
    }

    public void GPCamClearCommandQueue() {
        generation++;
    }

    public int GPCamSendCVFirmwareDownload(long size, long checkSum) {
        return send(0, new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24),
                (byte) checkSum, (byte) (checkSum >> 8), (byte) (checkSum >> 16), (byte) (checkSum >> 24)});
    }

    public int GPCamSendCVFirmwareRawData(long size, byte[] data) {
        byte[] p = new byte[2 + (int) size];
        p[0] = (byte) size;
        p[1] = (byte) (size >> 8);
        System.arraycopy(data, 0, p, 2, (int) size);
        return send(1, p);
    }

    public int GPCamSendCVFirmwareUpgrade(int area) {
        return send(2, new byte[]{(byte) area});
    }

    /** Queues one command; returns its index, or -1 when not connected. */
    private synchronized int send(int id, byte[] payload) {
        final Socket s = socket;
        if (s == null) return -1;
        byte[] f = new byte[12 + payload.length];
        System.arraycopy("GPSOCKET".getBytes(), 0, f, 0, 8);
        f[8] = 1;
        f[10] = MODE_CV_FIRMWARE;
        f[11] = (byte) id;
        System.arraycopy(payload, 0, f, 12, payload.length);
        final int g = generation;
        queue.submit(() -> {
            if (g != generation) return;
            try {
                OutputStream out = s.getOutputStream();
                out.write(f);
                out.flush();
            } catch (Exception e) {
                post(3, MODE_CV_FIRMWARE, id, new byte[]{(byte) 0xC1, (byte) 0xFF});
            }
        });
        return cmdIndex++;
    }

    private void post(int type, int mode, int id, byte[] data) {
        Handler h = viewHandler;
        if (h == null) return;
        Bundle b = new Bundle();
        b.putInt("CmdIndex", cmdIndex);
        b.putInt("CmdType", type);
        b.putInt("CmdMode", mode);
        b.putInt("CmdID", id);
        b.putInt("DataSize", data.length);
        b.putByteArray("Data", data);
        Message m = h.obtainMessage(0);
        m.setData(b);
        h.sendMessage(m);
    }
}
