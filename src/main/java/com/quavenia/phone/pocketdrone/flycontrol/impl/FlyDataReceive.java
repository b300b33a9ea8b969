/*
 * Keeps a TCP link to the drone's flight controller on a background thread and turns each packet
 * it reads into an event. connectFlyDataReceviePort starts a loop that, while Wi-Fi is up, opens
 * the socket through connectReceiveSocket and then calls receiveFlightData on each pass.
 * receiveFlightData reads one packet, posts it on the EventBus and, until a version has been
 * found, hands it to parseFlightData. parseFlightData checks the 18-byte frame's marks and XOR
 * checksum and stores a version string built from one byte in GlobalInfo. The socket, its streams
 * and the isConnectSocket flag are shared by these steps, and disConnectSocket resets all of them
 * before each new connect.
 */
package com.quavenia.phone.pocketdrone.flycontrol.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lannotix.droneapp.Common.GlobalInfo;
import com.quavenia.phone.pocketdrone.bean.ReceiveFlightData;
import com.quavenia.phone.pocketdrone.utils.WifiManagerUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class FlyDataReceive {
    /**
     * First and last byte of every frame parseFlightData accepts.
     */
    private static final byte START_MARK = (byte) 0xCC;
    private static final byte END_MARK = (byte) 0x33;
    private static final int PORT = 8889;
    /**
     * Full frame size: start mark, command byte, 14 data bytes, checksum byte, end mark.
     */
    private static final int RECEIVE_FLIGHT_DATA_LENGHT = 18;
    /**
     * Default address, used only when the pocketoa.drone.host system property is not set.
     */
    private static final String HOST = "192.168.1.1";
    private static Context mContext;
    private static FlyDataReceive flyDataReceive;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Public so other code can clear it; the loop reads it once per pass, so the thread ends at
     * the start of its next pass after it goes false.
     */
    public boolean isReceivedThreadRun = false;
    private FlightDataReadStream flightDataReadStream;
    private boolean isConnectSocket = false;
    /**
     * Set only after a version has been parsed and never reset here, so parsing stops for the rest
     * of the object's life.
     */
    private boolean isGetAppVersion = false;
    /**
     * Volatile so a running loop sees when a newer call has replaced it and exits.
     */
    private volatile Thread receiveThread;

    private FlyDataReceive() {

    }
    public static FlyDataReceive getInstance(Context context){
        if(flyDataReceive == null) {
            synchronized (FlyDataReceive.class) {
                flyDataReceive = new FlyDataReceive();
                // The context is stored only when the instance is first created; contexts passed
                // to later calls are ignored.
                mContext = context;
            }
        }
        return flyDataReceive;
    }

    public void connectFlyDataReceviePort() {
        // A loop still running from an earlier call ends at its next pass, so only one reads.
        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                isReceivedThreadRun = true;
                WifiManagerUtils wifiManagerUtils =  new WifiManagerUtils(mContext);
                // The loop only acts while Wi-Fi is reported connected, and waits 88 ms per pass
                // either way. After a failed connect it waits 588 ms and retries, and continue
                // skips the receive step until a socket is up.
                while (isReceivedThreadRun && receiveThread == Thread.currentThread()) {
                    if(wifiManagerUtils.getWifiStatus()) {//wifi是否开启并connect上
                        if (!isConnectSocket) {
                            // This call blocks for at least 276 ms (188 before and 88 after the
                            // attempt), plus up to 3800 ms for the connect itself.
                            isConnectSocket = connectReceiveSocket();
                            if (!isConnectSocket) {
                                try {
                                    isConnectSocket = false;
                                    TimeUnit.MILLISECONDS.sleep(588);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            continue;
                        }

                        //receive
                        if(isConnectSocket){
                            receiveFlightData();
                        }
                    }

                    /*
                     * 用休眠的方式达到延迟效果很方便
                     */
                    try {
                        TimeUnit.MILLISECONDS.sleep(88);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Each call starts a new thread.
        receiveThread.start();
    }

    private void receiveFlightData(){
        // Normally set by connectReceiveSocket; this fallback takes it from a live socket and
        // marks the link down if that fails.
        if(inputStream == null){
            if (socket != null) {
                try {
                    inputStream = socket.getInputStream();
                } catch (IOException e) {
                    isConnectSocket = false;
                    e.printStackTrace();
                }
            }
        }
        // Built once per connection; disConnectSocket nulls it, so the next connection gets a
        // wrapper around its new stream.
        if (flightDataReadStream == null) {
            flightDataReadStream = new FlightDataReadStream(inputStream);
        }

        byte[] readBuffer = flightDataReadStream.getValidFlightData();
        // null means the stream ended: the loop connects again.
        isConnectSocket = readBuffer != null;
        //发送接受的飞控数据
        EventBus.getDefault().post(new ReceiveFlightData(readBuffer));
        // The event is posted even for a null buffer; parsing, which rejects null, runs only until
        // a version has been stored.
        if(!isGetAppVersion){
            parseFlightData(readBuffer);
        }
    }

    private void parseFlightData(byte[] readBuffer) {
        // Frames of any other length, or with wrong marks, are silently dropped.
        if (readBuffer != null && readBuffer.length == RECEIVE_FLIGHT_DATA_LENGHT) {
            byte end = readBuffer[17];
            byte start = readBuffer[0];
            if( START_MARK == start && END_MARK == end) {
                byte command = readBuffer[1];
                // Only this command is decoded; frames with other commands are ignored here.
                if(command == (byte)0x85){//133
                    try {
                        byte data1 = readBuffer[2];
                        byte data2 = readBuffer[3];
                        byte data3 = readBuffer[4];
                        byte data4 = readBuffer[5];

                        byte data5 = readBuffer[6];
                        byte data6 = readBuffer[7];
                        byte data7 = readBuffer[8];
                        byte data8 = readBuffer[9];

                        byte data9 = readBuffer[10];
                        byte data10 = readBuffer[11];
                        byte data11 = readBuffer[12];
                        byte data12 = readBuffer[13];
                        byte data13 = readBuffer[14];
                        byte data14 = readBuffer[15];

                        // The checksum covers the command and the 14 data bytes, but not the two
                        // marks.
                        byte crc = readBuffer[16];
                        byte computedCrc = checkSum(command, data1, data2, data3, data4, data5, data6, data7,
                                data8, data9, data10, data11, data12, data13, data14);
                        if(computedCrc == crc){
                            DecimalFormat dcmFormat = new DecimalFormat("0.00");
                            // Only data5, frame index 6, is used: its unsigned value divided by
                            // 100 with two decimals, e.g. 123 gives "1.23" where the locale writes
                            // a period.
                            String flyVersion = dcmFormat.format((float)(data5 & 0xFF) / 100);
                            String appVersion = "";
                            if(!TextUtils.isEmpty(flyVersion)){
                                StringBuffer sb = new StringBuffer();
                                // Inserting a period at index 3 splits the last two digits, so
                                // "1.23" becomes "1.2.3"; the "0.00" pattern always yields at
                                // least four characters, so index 3 exists.
                                sb.append(flyVersion).insert(3, ".");
                                appVersion = sb.toString();
                                GlobalInfo.getInstance().flyVersion = appVersion;
                                isGetAppVersion = true;
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Sets isConnectSocket as well as returning it; any exception during setup yields false.
     */
    private boolean connectReceiveSocket() {
        // Closes any earlier socket and streams first, so the reader wrapper is rebuilt on the new
        // stream.
        disConnectSocket();
        try {
            TimeUnit.MILLISECONDS.sleep(188);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            socket = new Socket();
            socket.setTcpNoDelay(true);// 禁止 Nagle 算法，保证所有数据均被不做延时立即发送
            // Waits at most 3800 ms for the connection on port 8889.
            socket.connect(new InetSocketAddress(System.getProperty("pocketoa.drone.host", HOST), PORT), 3800);
            socket.setKeepAlive(true);// 是否保存长连接
            if (socket != null && (!socket.isClosed()) && socket.isConnected()) {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                isConnectSocket = true;
            }else {
                isConnectSocket = false;
            }
        } catch (Exception e) {
            isConnectSocket = false;
            e.printStackTrace();
        }

        try {
            TimeUnit.MILLISECONDS.sleep(88);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return isConnectSocket;
    }

    /**
     * Clears the flag first, then closes the streams, the reader wrapper and the socket; each
     * field is nulled only if its close succeeds.
     */
    public void disConnectSocket() {
        isConnectSocket = false;

        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(flightDataReadStream != null){
            try {
                flightDataReadStream.close();
                flightDataReadStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Folds the command and the 14 data bytes into one byte with XOR.
     */
    private byte checkSum(byte cmd,byte C0, byte C1, byte C2, byte C3, byte C4, byte C5, byte C6, byte C7, byte C8, byte C9, byte C10, byte C11, byte C12, byte C13) {
        // & binds tighter than ^, so each byte is masked to 0..255 before the XOR; e.g. cmd 0x85
        // with all data bytes zero gives 0x85, and one data byte of 0x01 turns it into 0x84.
        int result = cmd&0XFF ^ C0&0XFF ^ C1&0XFF ^ C2&0XFF ^ C3&0XFF ^ C4&0XFF ^ C5&0XFF ^ C6&0XFF ^ C7&0XFF ^ C8&0XFF ^ C9&0XFF ^ C10&0XFF ^ C11&0XFF ^ C12&0XFF ^ C13&0XFF ;
        result &= 0XFF ;
        return (byte) result ;
    }

}
