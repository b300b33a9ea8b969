/*
 * Runs AlogInterface and the OA09 flight screen against an Oa09Drone server on the local machine.
 * One server is shared by every test in the class and stopped after the last. Before each test,
 * the connection is pointed at the server's port and at the Wi-Fi DHCP address, and connectFly is
 * called with a Handler that records each message's what code. The connect test shows 4 as success
 * and 3 as failure. The tests then build FlyControlActivityOS9 and check what the server records
 * (control bytes and photo count) and the telemetry the screen shows. The screen is paused after
 * each test.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;
import com.quavenia.phone.pocketdrone.widget.NewJoystickViewos09;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import NordeTo.AlogInterface;
import standin.Oa09Drone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The OA09 flight jobs through AlogInterface and the flight screen, against the stand-in drone on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FlyControlActivityOS9Test {
    /**
     * Static, so one server serves all tests. It is started on the first connect and stopped once
     * in stopDrone.
     */
    private static Oa09Drone drone;
    private ActivityController<FlyControlActivityOS9> screen;
    /**
     * Collects the what code of each message sent to handler, in the order they arrive.
     */
    private final List<Integer> results = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so its messages are delivered only when a waitFor round idles that
     * looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            results.add(msg.what);
        }
    };

    /** As the start button does: connectFly to the Wi-Fi's DHCP server, here 127.0.0.1, where the drone listens. */
    @Before
    public void connect() throws Exception {
        if (drone == null) drone = Oa09Drone.start(0);
        AlogInterface.getInstance().port = drone.port(); // 8081 may be taken on this machine
        // Robolectric plays no media: every sound counts as a 100 ms clip
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007F;
        Context app = RuntimeEnvironment.getApplication();
        // The shadow WifiManager returns this DhcpInfo, so connectFly aims at the local server.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        AlogInterface.getInstance().connectFly(handler, app);
        // Code 4 is the success message.
        waitFor(() -> results.contains(4));
    }

    /** Leaving the screen stops its send loop (setRun(false)). */
    @After
    public void leave() {
        // screen is null when a test built no activity.
        if (screen != null) screen.pause();
    }

    @AfterClass
    public static void stopDrone() throws Exception {
        drone.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 15 s deadline, kept in milliseconds on the monotonic clock.
        long end = System.nanoTime() / 1000000 + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() / 1000000 < end);
            // Idling each round lets handler messages and posted UI updates run while the network
            // threads work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private FlyControlActivityOS9 screen() {
        // Kept in the field so leave can pause it.
        screen = Robolectric.buildActivity(FlyControlActivityOS9.class).setup();
        return screen.get();
    }

    @Test
    public void connectSucceedsWithTheDroneAndFailsWithout() throws Exception {
        assertTrue(QuaveniaApplication.getInstance().OA09isConnect);
        AlogInterface alog = AlogInterface.getInstance();
        // Binding port 0 gets a free port. Closing it at once leaves a port where nothing listens,
        // so the connect must fail.
        try (ServerSocket free = new ServerSocket(0)) {
            alog.port = free.getLocalPort();
        }
        results.clear();
        alog.connectFly(handler, RuntimeEnvironment.getApplication());
        // Failure must give code 3 and never 4.
        waitFor(() -> results.contains(3));
        assertFalse(results.contains(4));
    }

    @Test
    public void stickMoveChangesTheBytesTheDroneReceives() throws Exception {
        View right = screen().findViewById(R.id.rocker_right);
        // The right edge at mid-height drives one axis to its maximum and leaves the other
        // centred.
        float x = right.getWidth() - 1, y = right.getHeight() / 2f; // full right
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Byte 2 near full (above 0xF0) and byte 3 at its centre value 0x7F show that only the
        // horizontal axis moved.
        waitFor(() -> (drone.lastControl[2] & 0xFF) > 0xF0 && drone.lastControl[3] == 0x7F);
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Release returns byte 2 to the centre, 0x7F.
        waitFor(() -> drone.lastControl[2] == 0x7F);
    }

    /** A touch the system cancels ends like a release: the stick recentres, a tilt press stops tilting. */
    @Test
    public void cancelledStickAndTiltPressEndLikeReleases() throws Exception {
        FlyControlActivityOS9 a = screen();
        View right = a.findViewById(R.id.rocker_right);
        float x = right.getWidth() - 1, y = right.getHeight() / 2f; // full right
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor(() -> (drone.lastControl[2] & 0xFF) > 0xF0);
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0));
        waitFor(() -> drone.lastControl[2] == 0x7F);
        SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // Tilt control needs an accelerometer, and Robolectric's sensor manager has none until one
        // is added.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        a.findViewById(R.id.bt_mode).performClick();
        a.findViewById(R.id.bt_mode).performClick(); // tilt
        // A joystick built on its own, in G mode, checks the same rule on the view itself and not
        // only through the screen.
        NewJoystickViewos09 os09 = new NewJoystickViewos09(a);
        os09.isGMode(true);
        // Each tv_g press must register a sensor listener, and a cancel must remove it just as a
        // release would.
        for (View g : new View[]{right.findViewById(R.id.tv_g), os09.findViewById(R.id.tv_g)}) {
            g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertFalse(shadowOf(sensors).getListeners().isEmpty());
            g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
            assertTrue(shadowOf(sensors).getListeners().isEmpty());
        }
    }

    @Test
    public void takeOffAndLandChangeTheTelemetryShown() throws Exception {
        FlyControlActivityOS9 a = screen();
        TextView height = a.findViewById(R.id.tv_height), battery = a.findViewById(R.id.tv_battery);
        // The height text is the flyheigh string followed by metres to one decimal; 0.0m means the
        // drone is on the ground.
        String ground = a.getString(R.string.flyheigh) + "0.0m";
        waitFor(() -> ground.equals(height.getText().toString()) && battery.getText().toString().endsWith("%"));
        a.findViewById(R.id.bt_take_off).performClick();
        // The take-off flag is set at once, while the height changes only once the server's
        // telemetry arrives.
        assertTrue(QuaveniaApplication.getInstance().isTakeOff);
        waitFor(() -> height.getText().toString().equals(a.getString(R.string.flyheigh) + "1.0m"));
        a.findViewById(R.id.bt_land).performClick();
        assertFalse(QuaveniaApplication.getInstance().isTakeOff);
        waitFor(() -> ground.equals(height.getText().toString()));
    }

    /** The drone gets the take-picture command once the stored self-timer has run, at once when it is off. */
    @Test
    public void captureWaitsTheSelfTimerAndSavesTheDronesJpegInThePhotoFolder() throws Exception {
        FlyControlActivityOS9 a = screen();
        File dir = new File(Environment.getExternalStorageDirectory(), "QUAVENIA/Photo");
        View capture = a.findViewById(R.id.bn_capture);
        SharedPreferencesUtils.setParam(a, SharedPreferencesUtils.PHOTO_DELAY, 3);
        // Read first because the server, and so its photo count, is shared across tests.
        int asked = drone.photos;
        capture.performClick();
        // 2.9 s of the 3 s timer has run, so the command must not have been sent yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        Thread.sleep(400); // MyThread passes every ~100 ms
        assertEquals(asked, drone.photos);
        // The last 100 ms completes the timer. waitFor then waits for one saved file and for the
        // button back at full alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> dir.list() != null && dir.list().length == 1 && capture.getAlpha() == 1f);
        assertEquals(asked + 1, drone.photos);
        File photo = dir.listFiles()[0];
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        assertTrue(photo.getName().endsWith(".jpg"));
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved bytes are the JPEG the server
        // sent.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Thread.sleep(1000); // photos are named by the wall clock's second
        // With a delay of 0 the command goes at once, so no clock advance comes before the second
        // photo.
        SharedPreferencesUtils.setParam(a, SharedPreferencesUtils.PHOTO_DELAY, 0);
        capture.performClick();
        waitFor(() -> drone.photos == asked + 2 && dir.list().length == 2 && capture.getAlpha() == 1f); // no time passes
    }
}
