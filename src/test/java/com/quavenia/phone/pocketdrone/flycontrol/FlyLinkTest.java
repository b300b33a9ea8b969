/*
 * Robolectric tests that run FlyControlService against an Os06aDrone on a local port, check how
 * FlightDataReadStream picks frames out of a byte stream, and check that an update packet sent
 * through FlyControl comes back as a handler message. The static helpers startDrone and await are
 * shared by the tests. startDrone prepares the link, resets FlyDataReceive's singleton field and
 * binds the drone. await polls a condition while idling the main looper. Frames posted on EventBus
 * as ReceiveFlightData are collected into the frames list, and every read, add and clear of that
 * list holds the list's own lock.
 */
package com.quavenia.phone.pocketdrone.flycontrol;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavenia.phone.pocketdrone.bean.FlyControlData;
import com.quavenia.phone.pocketdrone.bean.ReceiveFlightData;
import com.quavenia.phone.pocketdrone.flycontrol.impl.FlightDataReadStream;
import com.quavenia.phone.pocketdrone.flycontrol.impl.FlyControl;
import com.quavenia.phone.pocketdrone.flycontrol.impl.FlyDataReceive;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Os06aDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** FlyControlService's link to the stand-in drone on 8889, the frame reader and the update replies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlyLinkTest {
    private Os06aDrone drone;
    /**
     * Filled by onFrame; the service test reads it through hasFrame and clears it after
     * reconnecting, all under this list's monitor.
     */
    private final List<byte[]> frames = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        drone = startDrone();
    }

    @After
    public void tearDown() throws Exception {
        drone.stop();
    }

    @Subscribe
    public void onFrame(ReceiveFlightData data) {
        synchronized (frames) {
            // Null payloads are dropped so hasFrame can index every stored array without a null
            // check.
            if (data.getReceiveData() != null) frames.add(data.getReceiveData());
        }
    }

    /**
     * Wi-Fi up, the drone host at 127.0.0.1 and a fresh FlyDataReceive (it keeps the first test's context), then
     * the stand-in on 8889, waiting up to 60 s while another test run holds the port.
     */
    public static Os06aDrone startDrone() throws Exception {
        System.setProperty("pocketoa.drone.host", "127.0.0.1");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Clearing the static field by reflection forces a new FlyDataReceive to be built, so this
        // test's network and host settings are used.
        Field instance = FlyDataReceive.class.getDeclaredField("flyDataReceive");
        instance.setAccessible(true);
        instance.set(null, null);
        // Up to 121 bind attempts with 500 ms between them, about 60 s in all; the 121st
        // BindException is rethrown.
        for (int i = 0; ; i++) {
            try {
                return Os06aDrone.start(Os06aDrone.PORT);
            } catch (java.net.BindException e) {
                if (i == 120) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** Waits up to 5 s, running the main looper, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 100 checks of about 50 ms each, roughly 5 s; the final assertTrue evaluates the
        // condition once more, so a condition that becomes true after the last sleep still passes.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    public void serviceSendsChannelsAndCommandsReadsStatusAndReconnectsUntilDestroyed() throws Exception {
        // Registered before the service is created so frames from the first connection are not
        // missed.
        EventBus.getDefault().register(this);
        ServiceController<FlyControlService> service = Robolectric.buildService(FlyControlService.class).create();
        FlyControlData.getInstance().setFlightData(150, 100, 200, 60);
        await(() -> drone.channels[0] == 150 && drone.channels[1] == 100 && drone.channels[2] == 200 && drone.channels[3] == 60);
        FlyControlData.getInstance().setTakeOff();
        await(() -> drone.flying);
        // Each check passes once any collected frame has that value at that byte index.
        await(() -> hasFrame(2, 1));
        await(() -> hasFrame(4, 3));
        FlyControlData.getInstance().setLand();
        await(() -> !drone.flying);
        // Stopping the drone breaks the link; the loop below rebinds the same port, retrying up to
        // 41 times 250 ms apart, about 10 s.
        drone.stop();
        for (int i = 0; ; i++) {
            try {
                drone = Os06aDrone.start(Os06aDrone.PORT);
                break;
            } catch (java.net.BindException e) {
                if (i == 40) throw e;
                Thread.sleep(250);
            }
        }
        // Emptied so the next check only sees frames that arrive after the reconnect.
        synchronized (frames) {
            frames.clear();
        }
        // hasFrame compares a signed byte with an int, so 0x85 has to be passed as (byte) 0x85,
        // which is -123, to match.
        await(() -> hasFrame(1, (byte) 0x85) && drone.controlFrames > 0);
        service.destroy();
        EventBus.getDefault().unregister(this);
        // Snapshot taken after destroy; the count must be unchanged a second later, which shows
        // sending has stopped.
        int sent = drone.controlFrames;
        Thread.sleep(1000);
        assertEquals(sent, drone.controlFrames);
    }

    /**
     * Assumes every collected frame is longer than index.
     */
    private boolean hasFrame(int index, int value) {
        synchronized (frames) {
            for (byte[] f : frames) if (f[index] == value) return true;
        }
        return false;
    }

    @Test
    public void readerSkipsNoiseAndBadFramesAndEndsWithNull() {
        byte[] good = new byte[18];
        good[0] = (byte) 0xCC;
        good[17] = 0x33;
        // 39 bytes: three noise bytes (1, 0, 0x33), then a 17-byte copy of good at offset 3 whose
        // tail is missing, so all[20] stays 0, then a full copy at offset 21. A frame read from
        // offset 3 therefore ends in 0 instead of 0x33 and must be rejected before the reader
        // resyncs on the 0xCC at 21; the second call then hits end of stream.
        byte[] all = new byte[3 + 36];
        all[0] = 1;
        all[2] = 0x33;
        System.arraycopy(good, 0, all, 3, 17);
        System.arraycopy(good, 0, all, 21, 18);
        FlightDataReadStream in = new FlightDataReadStream(new ByteArrayInputStream(all));
        assertArrayEquals(good, in.getValidFlightData());
        assertNull(in.getValidFlightData());
    }

    @Test
    public void cameraUpdatePacketIsAnsweredThroughFlyControl() throws Exception {
        final List<Message> replies = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because the looper recycles the original
                // once handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        };
        FlyControl flyControl = FlyControl.getInstance(RuntimeEnvironment.getApplication());
        flyControl.receiveCameraUpdateData(handler);
        // 0x66, size 3, index 0, length 3, payload, CRC-16/XMODEM of the 11 bytes after 0x66 (little-endian)
        byte[] body = {3, 0, 0, 0, 0, 0, 3, 0, 'a', 'b', 'c'};
        // Bitwise CRC with a zero start value that takes the most significant bit first; crc is
        // never masked, but the bits above 16 never feed back into the low 16, and only those are
        // written into the packet.
        int crc = 0;
        for (byte b : body) {
            crc ^= (b & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        // 14 bytes: the 0x66 header, the 11 body bytes at 1..11, and the CRC at 12 and 13, low
        // byte first.
        byte[] packet = new byte[14];
        packet[0] = 0x66;
        System.arraycopy(body, 0, packet, 1, 11);
        packet[12] = (byte) crc;
        packet[13] = (byte) (crc >> 8);
        flyControl.sendUpdateFlyData(packet);
        await(() -> !replies.isEmpty());
        assertEquals(131, replies.get(0).what);
        byte[] reply = (byte[]) replies.get(0).obj;
        assertEquals(0x77, reply[0]);
        assertEquals(4, reply[3]);
        // The drone has collected the three payload bytes as camera firmware.
        assertEquals("abc", drone.cameraFirmware.toString());
        // Stops the FlyControl instance from going on into later tests.
        flyControl.isCanReceiveCameraUpdateData = false;
        flyControl.stopSendFlyData();
    }
}
