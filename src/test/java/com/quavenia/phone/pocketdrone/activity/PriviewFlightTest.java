/*
 * Flies an Os06aDrone through FlyControlService while PriviewActivity runs in a 640x360 dp
 * landscape configuration, and checks that joysticks, the finger gesture, the wheel, the pod
 * slider and pad, and the takeoff button become the channel values and commands the drone
 * receives, and that status frames posted on EventBus change the screen. setUp starts the drone
 * and a CameraStandIn, connects the camera and waits for its connect message, centres
 * FlyControlData at 128 on all four channels, then creates the service and the activity; tearDown
 * undoes these in reverse, pausing a second after the service so its receive loop ends first.
 * drone(...) polls the values the drone last received, while some tests read FlyControlData
 * directly without waiting on the link.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.bean.FlyControlData;
import com.quavenia.phone.pocketdrone.bean.ReceiveFlightData;
import com.quavenia.phone.pocketdrone.flycontrol.FlyControlService;
import com.quavenia.phone.pocketdrone.widget.NewJoystickView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.CameraStandIn;
import standin.Os06aDrone;

import static com.quavenia.phone.pocketdrone.flycontrol.FlyLinkTest.await;
import static com.quavenia.phone.pocketdrone.flycontrol.FlyLinkTest.startDrone;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PriviewActivity flies the stand-in drone on 8889 through FlyControlService; its status frames drive the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PriviewFlightTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Os06aDrone drone;
    private CameraStandIn camera;
    private ActivityController<PriviewActivity> controller;
    private ServiceController<FlyControlService> service;
    private PriviewActivity activity;

    @Before
    public void setUp() throws Exception {
        drone = startDrone();
        camera = new CameraStandIn(tmp.newFolder("card"), 0);
        System.setProperty("pocketoa.camera.port", String.valueOf(camera.getPort()));
        // A one-element array lets the anonymous handler set a flag that the await lambda can
        // read.
        final boolean[] connected = {false};
        CameraFunctionUtils.getInstance().connectCamera("127.0.0.1", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Message 4 is counted as the connect; other messages are ignored, and the OR
                // keeps the flag true once it has been seen.
                connected[0] |= msg.what == 4;
            }
        });
        await(() -> connected[0]);
        // Every test starts from 128 on all four channels, the value each release must bring back.
        FlyControlData.getInstance().setFlightData(128, 128, 128, 128);
        service = Robolectric.buildService(FlyControlService.class).create(); // the home screen starts it with the camera
        controller = Robolectric.buildActivity(PriviewActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        service.destroy();
        Thread.sleep(1000); // FlyDataReceive's loop ends on its next pass
        CameraFunctionUtils.getInstance().disConnectCamera();
        camera.close();
        drone.stop();
    }

    private void touch(View v, int action, float x, float y) {
        // Down time and event time are both now; the event is dispatched straight to the view and
        // then recycled.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A touch by the pointers ids, at x0, y0, x1, y1, ... */
    private void touch(View v, int action, int[] ids, float... xy) {
        // xy must hold two numbers per id, x first and y second, in the order of ids.
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = ids[i];
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Builds an event with ids.length pointers, meta and button state 0, precision 1 on both
        // axes, and device, edge flags, source and flags all 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, ids.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void drone(int... channels) throws Exception {
        // Waits until the drone's last channels equal these four values, in the same order.
        await(() -> Arrays.equals(channels, drone.channels));
    }

    private void selectMode(int id) {
        // Opens the control-mode popup and taps the given mode's icon in it.
        activity.findViewById(R.id.tv_control_mode).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sticksWriteTheirChannelsAndReleaseRecentres() throws Exception {
        NewJoystickView right = activity.findViewById(R.id.right_joystick);
        int[] at = new int[2];
        View knob = right.findViewById(R.id.iv_small);
        knob.getLocationOnScreen(at);
        // cx and cy are the small knob's centre on screen, and r is the radius of the large
        // circle.
        float cx = at[0] + knob.getWidth() / 2f, cy = at[1] + knob.getHeight() / 2f, r = right.findViewById(R.id.iv_big).getWidth() / 2f;
        touch(right, MotionEvent.ACTION_DOWN, cx, cy);
        touch(right, MotionEvent.ACTION_MOVE, cx + r, cy - r);
        // A full push up and right gives 0 on the first channel and 255 on the second.
        drone(0, 255, 128, 128);
        // With the Y axis locked, the release recentres only the first channel; the second stays
        // at 255.
        right.setLockYAxis(true);
        touch(right, MotionEvent.ACTION_UP, cx + r, cy - r);
        drone(128, 255, 128, 128);
        NewJoystickView left = activity.findViewById(R.id.left_joystick);
        left.findViewById(R.id.iv_small).getLocationOnScreen(at);
        // The left knob's centre is found with the right knob's width and height.
        touch(left, MotionEvent.ACTION_DOWN, at[0] + knob.getWidth() / 2f, at[1] + knob.getHeight() / 2f);
        touch(left, MotionEvent.ACTION_MOVE, at[0] + knob.getWidth() / 2f - r, at[1] + knob.getHeight() / 2f);
        // A full push left on the left stick gives 127 on the third channel and 0 on the fourth.
        drone(128, 255, 127, 0);
    }

    @Test
    public void gestureAndWheelFlyInFingerMode() throws Exception {
        selectMode(R.id.iv_icon_finger);
        View gesture = activity.findViewById(R.id.myGestureView), wheel = activity.findViewById(R.id.horizontal_progress);
        assertEquals(View.VISIBLE, gesture.getVisibility());
        touch(gesture, MotionEvent.ACTION_DOWN, 100, 100);
        touch(gesture, MotionEvent.ACTION_MOVE, 200, 100);
        // Dragging 100 px to the right in the gesture view gives 56 on the first channel, and
        // releasing brings back 128.
        drone(56, 128, 128, 128);
        touch(gesture, MotionEvent.ACTION_UP, 200, 100);
        drone(128, 128, 128, 128);
        touch(wheel, MotionEvent.ACTION_DOWN, 100, 10);
        touch(wheel, MotionEvent.ACTION_MOVE, 60, 10);
        // Dragging the wheel 40 px to the left gives 76 on the fourth channel.
        drone(128, 128, 128, 76);
        touch(wheel, MotionEvent.ACTION_UP, 60, 10);
        drone(128, 128, 128, 128);
    }

    /** A pinch whose first finger lifts goes on as a drag from the finger that stays, so the lift sends no drag. */
    @Test
    public void pinchWhoseFirstFingerLiftsSendsNoDrag() {
        selectMode(R.id.iv_icon_finger);
        View gesture = activity.findViewById(R.id.myGestureView);
        touch(gesture, MotionEvent.ACTION_DOWN, 100, 100);
        // The pointer index shifted into the action marks pointer 1, the finger at 400,100, as the
        // one going down.
        touch(gesture, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[]{0, 1}, 100, 100, 400, 100);
        // With no index bits the up is for pointer index 0, so the first finger lifts.
        touch(gesture, MotionEvent.ACTION_POINTER_UP, new int[]{0, 1}, 100, 100, 400, 100);
        touch(gesture, MotionEvent.ACTION_MOVE, new int[]{1}, 410, 100);
        // Moving the remaining finger 10 px leaves the first channel at 128.
        assertEquals(128, FlyControlData.getInstance().left);
    }

    /** A touch the system cancels ends like a release: stick, pad and gesture recentre. */
    @Test
    public void cancelledTouchesEndLikeReleases() {
        FlyControlData data = FlyControlData.getInstance();
        NewJoystickView right = activity.findViewById(R.id.right_joystick);
        int[] at = new int[2];
        View knob = right.findViewById(R.id.iv_small);
        knob.getLocationOnScreen(at);
        float cx = at[0] + knob.getWidth() / 2f, cy = at[1] + knob.getHeight() / 2f, r = right.findViewById(R.id.iv_big).getWidth() / 2f;
        touch(right, MotionEvent.ACTION_DOWN, cx, cy);
        touch(right, MotionEvent.ACTION_MOVE, cx + r, cy - r);
        assertEquals(0, data.left);
        // A cancel recentres both of the stick's channels, as a release would.
        touch(right, MotionEvent.ACTION_CANCEL, cx + r, cy - r);
        assertEquals(128, data.left);
        assertEquals(128, data.forward);
        selectMode(R.id.iv_icon_pod);
        View forward = activity.findViewById(R.id.iv_forward);
        touch(forward, MotionEvent.ACTION_DOWN, 5, 5);
        touch(forward, MotionEvent.ACTION_CANCEL, 5, 5);
        assertEquals(128, data.forward);
        selectMode(R.id.iv_icon_finger);
        View gesture = activity.findViewById(R.id.myGestureView);
        touch(gesture, MotionEvent.ACTION_DOWN, 100, 100);
        touch(gesture, MotionEvent.ACTION_MOVE, 200, 100);
        assertEquals(56, data.left);
        touch(gesture, MotionEvent.ACTION_CANCEL, 200, 100);
        assertEquals(128, data.left);
    }

    @Test
    public void sliderAndPadFlyInPodMode() throws Exception {
        selectMode(R.id.iv_icon_pod);
        View seekBar = activity.findViewById(R.id.seekbar);
        touch(seekBar, MotionEvent.ACTION_DOWN, 10, 0);
        // Touching the slider at x 10 gives 210 on the third channel and lifts rl_circle off the
        // bottom.
        drone(128, 128, 210, 128);
        assertTrue(((RelativeLayout.LayoutParams) activity.findViewById(R.id.rl_circle).getLayoutParams()).bottomMargin > 0);
        touch(seekBar, MotionEvent.ACTION_UP, 10, 0);
        drone(128, 128, 128, 128);
        View forward = activity.findViewById(R.id.iv_forward);
        touch(forward, MotionEvent.ACTION_DOWN, 5, 5);
        // Holding the forward pad gives 158 on the second channel.
        drone(128, 158, 128, 128);
        touch(forward, MotionEvent.ACTION_UP, 5, 5);
        drone(128, 128, 128, 128);
        activity.findViewById(R.id.iv_left_circle).performClick();
        // Tapping the left circle makes the drone count one step.
        await(() -> drone.stepsRight == 1);
    }

    @Test
    public void takeOffAndLandFollowTheDroneAndStatusShowsBatteryAndWifi() throws Exception {
        TextView button = activity.findViewById(R.id.tv_land_or_takeoff);
        ImageView battery = activity.findViewById(R.id.iv_battery), wifi = activity.findViewById(R.id.iv_wifi_signal);
        // At start the drone's status shows the battery3 and wifi4 icons.
        await(() -> shadowOf(battery.getDrawable()).getCreatedFromResId() == R.mipmap.battery3
                && shadowOf(wifi.getDrawable()).getCreatedFromResId() == R.mipmap.wifi4);
        activity.findViewById(R.id.rl_bottom).performClick();
        // Takeoff needs the dialog's confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_format_ok).performClick();
        await(() -> drone.flying && button.getText().toString().equals(activity.getString(R.string.land)));
        drone.battery = 400;
        // A battery value of 400 from the drone drops the icon to battery1.
        await(() -> shadowOf(battery.getDrawable()).getCreatedFromResId() == R.mipmap.battery1);
        // The second tap lands without any dialog being confirmed.
        activity.findViewById(R.id.rl_bottom).performClick();
        await(() -> !drone.flying && button.getText().toString().equals(activity.getString(R.string.take_off)));
    }

    @Test
    public void statusFramesNeedTheirLengthChecksumAndEnd() {
        TextView button = activity.findViewById(R.id.tv_land_or_takeoff);
        // The frame is 18 bytes, starting with 0xCC and ending with 0x33 at index 17.
        byte[] f = new byte[18];
        f[0] = (byte) 0xCC;
        f[1] = (byte) 0x85;
        f[2] = 1;
        f[9] = 5;
        // This checksum is 0x85 XOR 1, leaving out byte 9's 5, so the full frame is rejected and
        // the button keeps showing take_off.
        f[16] = (byte) (0x85 ^ 1);
        f[17] = 0x33;
        // The 9-byte copy is too short and is ignored.
        EventBus.getDefault().post(new ReceiveFlightData(Arrays.copyOf(f, 9)));
        EventBus.getDefault().post(new ReceiveFlightData(f));
        assertEquals(activity.getString(R.string.take_off), button.getText().toString());
        // XORing in 5 makes the checksum cover byte 9, so the frame is accepted and the button
        // shows land.
        f[16] ^= 5;
        EventBus.getDefault().post(new ReceiveFlightData(f));
        assertEquals(activity.getString(R.string.land), button.getText().toString());
        f[2] = 0;
        // Clearing byte 2 and XORing 1 out keeps the checksum valid; the button still shows land
        // afterwards.
        f[16] ^= 1;
        EventBus.getDefault().post(new ReceiveFlightData(f));
        assertEquals(activity.getString(R.string.land), button.getText().toString());
    }

    @Test
    public void galleryAndSettingsOpenControlActivityTwoOnTheirPage() {
        activity.findViewById(R.id.iv_camera_gallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        // The gallery button opens ControlActivityTwo on page 1 with func_kind set to gallery.
        assertEquals(1, page(gallery));
        assertEquals("gallery", gallery.getStringExtra("func_kind"));
        CameraFunctionUtils.getInstance().startStreamAndPreview();
        activity.findViewById(R.id.iv_settings).performClick();
        assertEquals(2, page(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void droneTabValuesGoIntoTheControlFrames() throws Exception {
        // Opens the settings screen on its drone tab through the same helper the camera tests use.
        ActivityController<ControlActivityTwo> two = PriviewCameraTest.settings(activity, R.id.rl_drone);
        ((SeekBar) two.get().findViewById(R.id.dsi_altitude).findViewById(R.id.sb_drone_setting)).setProgress(200);
        ((SeekBar) two.get().findViewById(R.id.dsi_rotation).findViewById(R.id.sb_drone_setting)).setProgress(90);
        ((SeekBar) two.get().findViewById(R.id.dsi_speed).findViewById(R.id.sb_drone_setting)).setProgress(30);
        ((EditText) two.get().findViewById(R.id.et_lower_voltage)).setText("3.4");
        two.get().findViewById(R.id.bt_confirm).performClick();
        // After confirm the drone receives 200, 90 and 30, and the 3.4 voltage as 34.
        await(() -> Arrays.equals(new int[]{200, 90, 30, 34}, drone.limits));
        two.pause().stop().destroy();
    }

    private int page(Intent intent) {
        // Builds the screen from the intent, reads which page its pager shows, destroys it and
        // checks it has left EventBus.
        ActivityController<ControlActivityTwo> two = Robolectric.buildActivity(ControlActivityTwo.class, intent).setup();
        int page = ((ViewPager) two.get().findViewById(R.id.vp)).getCurrentItem();
        two.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(two.get()));
        return page;
    }
}
