package com.quavenia.phone.pocketdrone.flycontrol.impl;

import android.content.Context;
import android.os.Handler;

import com.quavenia.phone.pocketdrone.bean.FlyControlData;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The app's link to the drone on TCP 8889 (host: system property pocketoa.drone.host, default
 * 192.168.1.1). While flying it sends FlyControlData's control frame every 100 ms. For a firmware
 * update the same link carries the update packets raw, and its reader posts the replies:
 * 0x12 status value (flight controller: status 0x10 ok gives what=1 with arg1 = receiveDataCount++,
 * any other status arg1=-1; arg2 = value while isCrcVerifyDataReceive) and 0x77 + 5 bytes (camera:
 * what=131, obj = the 6 bytes). Status frames (0xCC + 17 bytes) are skipped. A failed link posts
 * 6767 during a flight controller update and 130 during a camera update.
 */
public class FlyControl {
    private static final int PORT = 8889;
    private static final String HOST = "192.168.1.1";
    private static final int RECEIVE_UPDATE_DATA = 1, CAMERA_UPDATE_DATA = 131, CAMERA_UPDATE_ERROR = 130, UPDATE_ERROR = 6767;
    private static FlyControl flyControl;
    public static boolean isCanReceiveUpdateData = false;
    public static boolean isCrcVerifyDataReceive = false;
    public int receiveDataCount = 0;
    public boolean isCanReceiveCameraUpdateData = false;
    private volatile boolean isSendFlyData = false;
    private volatile Handler mHandler;
    private Socket socket;
    private OutputStream outputStream;

    private FlyControl() {
    }

    public static synchronized FlyControl getInstance(Context context) {
        if (flyControl == null) {
            flyControl = new FlyControl();
        }
        return flyControl;
    }

    /** Sends the control frame every 100 ms until stopSendFlyData or an update starts. */
    public void startSendFlyData() {
        isSendFlyData = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isSendFlyData) {
                    if (connect()) {
                        write(FlyControlData.getInstance().getControlFrame());
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
    }

    public void stopSendFlyData() {
        isSendFlyData = false;
        mHandler = null;
        disConnect();
    }

    /** Opens the update link to the flight controller; replies go to handler. */
    public void connect8889Socket(Handler handler) {
        isSendFlyData = false;
        mHandler = handler;
        if (!connect()) {
            handler.sendEmptyMessage(UPDATE_ERROR);
        }
    }

    /** Opens the update link for the camera firmware; replies go to handler. */
    public void receiveCameraUpdateData(Handler handler) {
        isSendFlyData = false;
        isCanReceiveCameraUpdateData = true;
        mHandler = handler;
        if (!connect()) {
            handler.sendEmptyMessage(CAMERA_UPDATE_ERROR);
        }
    }

    public void sendUpdateFlyData(byte[] data) {
        if (connect() && !write(data)) {
            postError();
        }
    }

    private synchronized boolean connect() {
        if (socket != null) {
            return true;
        }
        try {
            Socket s = new Socket();
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress(System.getProperty("pocketoa.drone.host", HOST), PORT), 3800);
            outputStream = s.getOutputStream();
            socket = s;
            startReader(s, new FlightDataReadStream(s.getInputStream()));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private synchronized boolean write(byte[] data) {
        try {
            outputStream.write(data);
            outputStream.flush();
            return true;
        } catch (Exception e) {
            disConnect();
            return false;
        }
    }

    private synchronized void disConnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    private void startReader(final Socket s, final FlightDataReadStream in) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        int b = in.readUnsignedByte();
                        if (b == 0xCC) {
                            in.skipBytes(17);
                        } else if (b == 0x12) {
                            int status = in.readUnsignedByte();
                            byte value = in.readByte();
                            Handler handler = mHandler;
                            if (isCanReceiveUpdateData && handler != null) {
                                int count = status == 0x10 ? receiveDataCount++ : -1;
                                handler.obtainMessage(RECEIVE_UPDATE_DATA, count, isCrcVerifyDataReceive ? value : 0).sendToTarget();
                            }
                        } else if (b == 0x77) {
                            byte[] reply = new byte[6];
                            reply[0] = 0x77;
                            in.readFully(reply, 1, 5);
                            Handler handler = mHandler;
                            if (isCanReceiveCameraUpdateData && handler != null) {
                                handler.obtainMessage(CAMERA_UPDATE_DATA, reply).sendToTarget();
                            }
                        }
                    }
                } catch (IOException e) {
                    synchronized (FlyControl.this) {
                        if (socket != s) {
                            return;
                        }
                        disConnect();
                    }
                    postError();
                }
            }
        }).start();
    }

    private void postError() {
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        if (isCanReceiveCameraUpdateData) {
            handler.sendEmptyMessage(CAMERA_UPDATE_ERROR);
        } else if (isCanReceiveUpdateData) {
            handler.sendEmptyMessage(UPDATE_ERROR);
        }
    }
}
