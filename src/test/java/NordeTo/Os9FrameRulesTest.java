/*
 * Checks the OA09 link from the app side: the control payload built by the SendData singleton, the
 * command payloads from AlogInterface.cmd_packet, how ReceiveData frames reach the views through
 * the Update_RECT_UDP handler, and how the TCP command senders and the UDP receiver behave on real
 * loopback sockets. SendData, ReceiveData and CmdControl are singletons that keep their state
 * across tests, so the control test puts back what it set. Handler messages are built by msg and
 * passed straight to handleMessage, so each update runs synchronously on the test thread.
 */
package NordeTo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norveto.quavenia.pocketoa.R;
import com.peltarix.CVGoPlusDrone.wifi.ReceiveData;
import com.peltarix.CVGoPlusDrone.wifi.SendData;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The OA09 link's frame encoding and telemetry rules. */
@RunWith(RobolectricTestRunner.class)
public class Os9FrameRulesTest {

    /**
     * The expected check byte is 0x5A XORed with payload bytes 0 to 11, masked to 0..255 so it
     * compares with byte 12 read unsigned; XOR is order-free, so a change to any one of the twelve
     * bytes changes the result.
     */
    private static int checksum(byte[] p) {
        int cs = 0x5A;
        for (int i = 0; i < 12; i++) cs ^= p[i];
        return cs & 0xFF;
    }

    @Test
    public void controlPayloadCarriesChannelsFlagsLimitsCounterAndChecksum() {
        // SendData is a singleton, so these settings stay for every later caller until restore and
        // the two setters at the end undo them.
        SendData sd = SendData.getInstance();
        sd.setThrottle((byte) 200);
        sd.setRoll((byte) 10);
        sd.setCalibration((byte) 1);
        sd.setFacetrack1((byte) 32);
        byte[] p = sd.getTxData();
        // 200 does not fit a signed byte and is stored as -56, so the byte is read back with &
        // 0xFF.
        assertEquals(200, p[0] & 0xFF);
        // Byte 1 is not set in this test and holds 0x7F.
        assertEquals(0x7F, p[1]);
        assertEquals(10, p[2]);
        // Calibration 1 and face track 32 share byte 4: 32 | 1 gives 0x21.
        assertEquals(0x21, p[4]);
        assertEquals(1, p[6]);
        // The limit bytes are copied from the current SharedPreferencesUtils static values,
        // whatever those are now.
        assertEquals(SharedPreferencesUtils.height_limit, p[8]);
        assertEquals(SharedPreferencesUtils.speed_limit, p[9]);
        assertEquals(checksum(p), p[12] & 0xFF);
        // Each getTxData call advances the counter in byte 11; after this read, 99 calls plus one
        // more make 100 steps, and getting the same value back shows a period of exactly 100.
        int counter = p[11];
        for (int i = 0; i < 99; i++) sd.getTxData();
        assertEquals(counter, sd.getTxData()[11]); // 1..100, cycling
        // Resets the channels and clears both flags so later tests get a neutral payload.
        sd.restore();
        sd.setCalibration((byte) 0);
        sd.setFacetrack1((byte) 0);
    }

    @Test
    public void commandPayloadMarksDroneCommandsAndTheTakePictureWait() {
        AlogInterface a = new AlogInterface();
        // For take-off, bytes 4 to 7 hold 0xF4, 0x11, 0x81 and a zero, and byte 8 carries the
        // command code, 0x11.
        byte[] p = a.cmd_packet(AlogInterface.GPFINGER_DRONE_TAKE_OFF);
        assertArrayEquals(new byte[]{(byte) 0xF4, 0x11, (byte) 0x81, 0, 0x11}, java.util.Arrays.copyOfRange(p, 4, 9));
        // Command payloads end with the same check byte as the control payload.
        assertEquals(checksum(p), p[12] & 0xFF);
        assertEquals(0x10, a.cmd_packet(AlogInterface.GPFINGER_DRONE_LANDING)[8]);
        assertEquals(0x13, a.cmd_packet(AlogInterface.GPFINGER_DRONE_STOP)[8]);
        // Asking for a picture raises Take_sund_flag and the acknowledgement command lowers it
        // again, so these two calls must stay in this order.
        assertEquals(0x16, a.cmd_packet(AlogInterface.GPFINGER_DRONE_JPC_TAKE)[8]);
        assertEquals(1, a.Take_sund_flag);
        assertEquals(0x15, a.cmd_packet(AlogInterface.GPFINGER_DRONE_JPC_ACK)[8]);
        assertEquals(0, a.Take_sund_flag);
        // the chunk bitmap: 10 words, little-endian
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 1, 0, (byte) 0x80}, Utils.int2byte(new int[]{1, 0x80000100}));
    }

    @Test
    public void telemetryShowsHeightSpeedBatteryWarningsAndVersions() {
        Context ctx = RuntimeEnvironment.getApplication();
        AlogInterface a = new AlogInterface();
        // handleMessage writes to the context and all of these views, so each one exists before
        // the first message.
        a.mContext = ctx;
        a.tv_message = new TextView(ctx);
        a.tv_height = new TextView(ctx);
        a.tv_speed = new TextView(ctx);
        a.tv_battery = new TextView(ctx);
        a.iv_battery = new ImageView(ctx);
        a.ivWifiSignal = new ImageView(ctx);
        a.bnCapture = new ImageButton(ctx);
        a.bnRecord = new ImageButton(ctx);
        a.bnFacetrack1 = new ImageButton(ctx);
        ReceiveData rd = ReceiveData.getInstance();
        // Both stored versions are cleared, so the versions asserted below can only come from
        // frames sent in this test.
        SharedPreferencesUtils.cur_fli_version = SharedPreferencesUtils.cur_cam_version = "";
        // Each pair is a battery byte and the icon expected for it, from high to low; the last
        // case, 40, is also the frame the text checks after the loop read.
        int[][] cases = {{85, R.mipmap.battery4}, {61, R.mipmap.battery3}, {50, R.mipmap.battery2}, {40, R.mipmap.battery1}};
        for (int[] c : cases) {
            // setRxData returns true for an accepted frame; only the battery byte differs between
            // rounds, so height, speed and version are the same after every round.
            assertTrue(rd.setRxData(new byte[]{119, 0, 0, 0, 0, 12, 5, (byte) c[0], 123, 0, (byte) 136}));
            // trun 11 makes the handler redraw the telemetry views from ReceiveData.
            a.Update_RECT_UDP.handleMessage(msg(11, null, 0));
            assertEquals(c[1], shadowOf(a.iv_battery.getDrawable()).getCreatedFromResId());
        }
        // Height byte 12 shows as 1.2m and speed byte 5 as 0.5m/s, so both are in tenths.
        assertEquals(ctx.getString(R.string.flyheigh) + "1.2m", a.tv_height.getText().toString());
        assertEquals(ctx.getString(R.string.flyspeed) + "0.5m/s", a.tv_speed.getText().toString());
        assertEquals("40%", a.tv_battery.getText().toString());
        // Byte 8 of the frames, 123, has been stored as flight version V2.3.
        assertEquals("V2.3", SharedPreferencesUtils.getParam(ctx, SharedPreferencesUtils.FLI_VERSION, ""));
        // a frame without its markers changes nothing
        assertFalse(rd.setRxData(new byte[]{118, 4, 0, 0, 0, 99, 0, 1, 0, 0, (byte) 136}));
        // The rejected frame carried 99 where the height sits, yet the height is still 12 from the
        // last accepted frame.
        assertEquals(12, rd.getHeight());
        // low battery wins over calibration and blocks take-off
        rd.setRxData(new byte[]{119, 0x05, 0, 0, 0, 0, 0, 10, 123, 0, (byte) 136});
        a.Update_RECT_UDP.handleMessage(msg(11, null, 0));
        assertEquals(ctx.getString(R.string.low_battery), a.tv_message.getText().toString());
        assertFalse(a.takeoffEnable);
        // trun 14 reads the wifisignal value: -5 gives the first signal icon and 61 the third.
        a.Update_RECT_UDP.handleMessage(msg(14, "wifisignal", -5));
        assertEquals(R.mipmap.wifi1, shadowOf(a.ivWifiSignal.getDrawable()).getCreatedFromResId());
        a.Update_RECT_UDP.handleMessage(msg(14, "wifisignal", 61));
        assertEquals(R.mipmap.wifi3, shadowOf(a.ivWifiSignal.getDrawable()).getCreatedFromResId());
        // trun 13 with version 45 is stored as camera version V4.5.
        a.Update_RECT_UDP.handleMessage(msg(13, "version", 45));
        assertEquals("V4.5", SharedPreferencesUtils.getParam(ctx, SharedPreferencesUtils.CAMERA_VERSION, ""));
    }

    /** After a connect that fails, commands reach the drone again, each its own, however quickly they follow. */
    @Test
    public void commandsAfterAFailedConnectArriveEachOnce() throws Exception {
        // CmdControl is a singleton; its address and port are set directly.
        CmdControl c = CmdControl.getInstance();
        c.Server_IP = "127.0.0.1";
        // The port comes from a socket that is closed at once, so nothing listens there and the
        // first connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            c.port = free.getLocalPort();
        }
        c.send_cmd(CmdControl.GPFINGER_DRONE_TAKE_OFF); // refused
        // Gives the refused attempt time to finish before the port changes.
        Thread.sleep(500);
        try (ServerSocket drone = new ServerSocket(0)) {
            c.port = drone.getLocalPort();
            // Both commands go out back to back, before the server has accepted anything.
            c.send_cmd(CmdControl.GPFINGER_DRONE_TAKE_OFF);
            c.send_cmd(CmdControl.GPFINGER_DRONE_LANDING);
            drone.setSoTimeout(5000);
            Socket s = drone.accept();
            s.setSoTimeout(5000);
            // Two 27-byte frames are read from the one accepted connection; the command code sits
            // at offset 22 of each, hence 22 and 49, and comparing as sets accepts either order
            // but needs each code once.
            byte[] f = new byte[54];
            new DataInputStream(s.getInputStream()).readFully(f);
            assertEquals(new HashSet<>(Arrays.asList((byte) 0x11, (byte) 0x10)), new HashSet<>(Arrays.asList(f[22], f[49])));
        }
    }

    /** Frames sent while the drone is slow to take the connection all reach it once it does. */
    @Test
    public void framesSentWhileTheDroneIsSlowToAnswerAllArrive() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        // Backlog 1 on loopback; q1 and q2 connect before the app tries.
        try (ServerSocket drone = new ServerSocket(0, 1, lo);
             Socket q1 = new Socket(lo, drone.getLocalPort()); Socket q2 = new Socket(lo, drone.getLocalPort())) {
            // q1 and q2 fill its queue, so the app's connect waits for a retry (about 1 s)
            AlogInterface a = new AlogInterface();
            a.Server_IP = "127.0.0.1";
            a.port = drone.getLocalPort();
            a.mhandle = new Handler(Looper.getMainLooper());
            // Two control frames are sent while the app's connect is held back.
            a.send_control_set(null);
            a.send_control_set(null);
            // Waits so the app's connect is already pending before the queue is drained.
            Thread.sleep(300);
            // Accepting and closing the two queued sockets empties the backlog, so the app's retry
            // becomes the third accepted connection.
            drone.accept().close();
            drone.accept().close();
            drone.setSoTimeout(5000);
            Socket s = drone.accept();
            s.setSoTimeout(5000);
            // Reads two 27-byte frames; the byte at 27 begins the second frame, so finding 'G'
            // there shows both frames came over one connection.
            byte[] f = new byte[54];
            new DataInputStream(s.getInputStream()).readFully(f);
            assertEquals('G', f[27]);
        }
    }

    /** A receiver told to stop frees its port once its loop ends, so a new one can take it. */
    @Test
    public void stoppedReceiverFreesItsPort() throws Exception {
        int port;
        // Binding to port 0 and closing again gives a UDP port that was free a moment ago.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        UDP_RX rx = new UDP_RX(new Handler(Looper.getMainLooper()), port);
        rx.connect = false; // told to stop: its loop ends at once
        // Runs the receive loop on the test thread; with connect false it returns without waiting
        // for a datagram.
        rx.doInBackground();
        // Binding the same port throws if the receiver still holds it, which fails the test.
        new DatagramSocket(port).close(); // the port is free again
    }

    /**
     * Builds a Message whose Bundle holds the handler's trun selector and, when key is given, one
     * int under that key; it is never sent, only passed to handleMessage.
     */
    private static Message msg(int trun, String key, int value) {
        Bundle b = new Bundle();
        b.putInt("trun", trun);
        if (key != null) b.putInt(key, value);
        Message m = new Message();
        m.setData(b);
        return m;
    }
}
