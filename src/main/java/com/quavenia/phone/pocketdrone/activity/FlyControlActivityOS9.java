/*
 * Builds the OA09 flight screen and wires it to two singletons, AlogInterface and SendData.
 * onCreate finds the views, hands them and the screen size to AlogInterface and calls startrun.
 * onResume calls start_control and onPause calls setRun(false). Stick callbacks turn knob angle
 * and power into channel bytes in SendData and raise L_send or R_send. Button clicks either change
 * SendData and raise B_send or call send_cmd, and the mode button cycles stick, gesture and tilt
 * control.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotix.droneapp.Common.AppInfo.AppInfo;
import com.norveto.quavenia.pocketoa.R;
import com.peltarix.CVGoPlusDrone.wifi.SendData;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;
import com.quavenia.phone.pocketdrone.widget.MyGestureViewos09;
import com.quavenia.phone.pocketdrone.widget.RockerViewos;

import java.io.File;

import NordeTo.AlogInterface;
import NordeTo.control;

/**
 * Flight screen of the OA09 drone. It hands its views to the AlogInterface singleton, which runs
 * the link: a control frame every ~100 ms from SendData, commands, telemetry and photos. The sticks,
 * the gesture view and tilting (G-mode) write SendData; the buttons send drone commands.
 */
public class FlyControlActivityOS9 extends BaseActivity {

    /** Control modes, in the order the mode button steps through them. */
    private static final int MODE_STICK = 0, MODE_GESTURE = 1, MODE_GRAVITY = 2;

    private AlogInterface mAlog;
    /**
     * This is a field initializer, so it is set before onCreate and the stick listeners can use it
     * at once.
     */
    private SendData mSendData = SendData.getInstance();
    private SurfaceView mSv_overlay;
    private MyGestureViewos09 mGestureView;
    private RockerViewos mRocker_left;
    private RockerViewos mRocker_right;
    private ImageButton mBn_capture;
    private ImageButton mBn_record;
    private ImageButton mBn_facetrack1;
    private Button mBt_mode;
    /**
     * Starts at MODE_STICK without a call to setMode, so the layout's own visibility and label
     * stay in place until the first mode press.
     */
    private int mMode = MODE_STICK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_control_os9);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        mSv_overlay = (SurfaceView) findViewById(R.id.sv_overlay);
        mGestureView = (MyGestureViewos09) findViewById(R.id.gesture_view);
        mRocker_left = (RockerViewos) findViewById(R.id.rocker_left);
        mRocker_right = (RockerViewos) findViewById(R.id.rocker_right);
        mBn_capture = (ImageButton) findViewById(R.id.bn_capture);
        mBn_record = (ImageButton) findViewById(R.id.bn_record);
        mBn_facetrack1 = (ImageButton) findViewById(R.id.bn_facetrack1);
        mBt_mode = (Button) findViewById(R.id.bt_mode);
    }

    /**
     * Every view the AlogInterface handlers use must be set before the first datagram arrives;
     * startrun must run before start_control (onResume).
     */
    private void initData() {
        mAlog = AlogInterface.getInstance();
        mAlog.mContext = this;
        mAlog.mLSurfaceView = mSv_overlay;
        // Pixel size as reported at creation; nothing here updates it later.
        mAlog.width = getResources().getDisplayMetrics().widthPixels;
        mAlog.height = getResources().getDisplayMetrics().heightPixels;
        mAlog.G_control = new control();
        mAlog.bnCapture = mBn_capture;
        mAlog.bnRecord = mBn_record;
        mAlog.bnFacetrack1 = mBn_facetrack1;
        mAlog.ivWifiSignal = (ImageView) findViewById(R.id.iv_wifi_signal);
        mAlog.iv_battery = (ImageView) findViewById(R.id.iv_battery);
        mAlog.tv_battery = (TextView) findViewById(R.id.tv_battery);
        mAlog.tv_height = (TextView) findViewById(R.id.tv_height);
        mAlog.tv_speed = (TextView) findViewById(R.id.tv_speed);
        mAlog.tv_message = (TextView) findViewById(R.id.tv_message);
        mAlog.pb_calibration = (ProgressBar) findViewById(R.id.pb_calibration);
        // the local gallery lists this folder
        File photoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + AppInfo.DOWNLOAD_PATH_PHOTO);
        // mkdirs returns false both when the folder already exists and when it can't be made, and
        // the result is ignored.
        photoDir.mkdirs();
        // Ends in the separator, so a file name can be appended to it directly.
        mAlog.strSaveDirectory = photoDir.getAbsolutePath() + File.separator;
        mRocker_left.setLeft(true);
        mRocker_left.setLockYAxis(true);
        mRocker_right.setLeft(false);
        mAlog.startrun();
    }

    private void initListener() {
        // left stick: throttle from the height of the knob (power 0..256), yaw from its direction
        mRocker_left.setOnJoystickMoveListener(new RockerViewos.OnJoystickMoveListener() {
            @Override
            public void onValueChanged(int angle, int power, int direction) {
                // For example, power 128 gives 32640 / 256 = 127 and power 256 gives 255. The byte
                // cast keeps the bit pattern, so 255 is stored as 0xFF.
                mSendData.setThrottle((byte) Math.min(255, power * 255 / 256));
                // Yaw uses only the direction and ignores the deflection. An angle of 90° gives
                // 0x7F + 127 = 254, -90° gives 0, and 0° or 180° give the centre value 0x7F.
                mSendData.setYaw(channel(0x7F * Math.sin(Math.toRadians(angle))));
                mAlog.L_send = true;
            }
        }, RockerViewos.DEFAULT_LOOP_INTERVAL);
        // right stick: roll and pitch from the deflection (power 0..256 at the rim)
        mRocker_right.setOnJoystickMoveListener(new RockerViewos.OnJoystickMoveListener() {
            @Override
            public void onValueChanged(int angle, int power, int direction) {
                // Half the power scales the sine and cosine. Power 256 at 90° gives roll 0x7F +
                // 128 = 255 and pitch 0x7F, because cos 90° rounds away. At 180°, pitch would be
                // 127 - 128 = -1 and is clamped to 0.
                mSendData.setRoll(channel(power / 2.0 * Math.sin(Math.toRadians(angle))));
                mSendData.setPitch(channel(power / 2.0 * Math.cos(Math.toRadians(angle))));
                mAlog.R_send = true;
            }
        }, RockerViewos.DEFAULT_LOOP_INTERVAL);
        // The activity is the click listener for all eight buttons, and onClick picks the action
        // by view id.
        mBn_capture.setOnClickListener(this);
        mBn_record.setOnClickListener(this);
        mBn_facetrack1.setOnClickListener(this);
        mBt_mode.setOnClickListener(this);
        findViewById(R.id.bt_take_off).setOnClickListener(this);
        findViewById(R.id.bt_land).setOnClickListener(this);
        findViewById(R.id.bt_stop).setOnClickListener(this);
        findViewById(R.id.bt_calibrate).setOnClickListener(this);
    }

    /** MyThread sends the take-picture command on its next pass. */
    private final Runnable mTakePicture = new Runnable() {
        @Override
        public void run() {
            // Only sets the status field; this runs on the UI thread once the postDelayed from the
            // capture button fires.
            mAlog.GP_UI_STATUS = AlogInterface.CMD_FROM_UI_TAKE_PICTURE;
        }
    };

    /** An offset from the 0x7F centre, kept within 0..255. */
    private static byte channel(double offset) {
        // Math.round returns a long, hence the clamp before the cast. For example, 0x7F + 200 =
        // 327 becomes 255, and 0x7F - 200 becomes 0.
        return (byte) Math.max(0, Math.min(255, Math.round(0x7F + offset)));
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.bn_capture:
                    // after the self-timer the settings page stores (0, 3, 5 or 10 s)
                    int delay = (int) SharedPreferencesUtils.getParam(this, SharedPreferencesUtils.PHOTO_DELAY, 0);
                    // Even with a delay of 0 the post runs later on the UI thread, after this
                    // click has been handled.
                    mBn_capture.postDelayed(mTakePicture, delay * 1000L);
                    break;
                case R.id.bn_record:
                    // the drone records while the record flag is set; its DATA reports it back
                    mAlog.mSaveVideo = !mAlog.mSaveVideo;
                    mSendData.setRecord((byte) (mAlog.mSaveVideo ? 0x80 : 0));
                    mBn_record.setImageResource(mAlog.mSaveVideo ? R.drawable.os9_record_stop : R.drawable.os9_record_start);
                    mAlog.B_send = true;
                    break;
                case R.id.bn_facetrack1:
                    // Tracking turns on when the current byte isn't 32 and off when it is; the new
                    // byte, 32 or 0, follows from the flag.
                    mAlog.isFacetrack = mSendData.getFacetrack1() != 32;
                    mSendData.setFacetrack1((byte) (mAlog.isFacetrack ? 32 : 0));
                    mBn_facetrack1.setImageResource(mAlog.isFacetrack ? R.drawable.nav_face_icon_select : R.drawable.os9_face_normal);
                    mAlog.turn_on_off_conftrollayout(true);
                    mAlog.B_send = true;
                    break;
                case R.id.bt_take_off:
                    // When takeoffEnable is false, the press only shows a toast and sends nothing.
                    if (!mAlog.takeoffEnable) {
                        Toast.makeText(this, R.string.os9_take_off_blocked, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    mAlog.send_cmd(AlogInterface.GPFINGER_DRONE_TAKE_OFF);
                    // isTakeOff is set as soon as the command has been sent, not when the drone
                    // confirms; land and stop clear it.
                    QuaveniaApplication.getInstance().isTakeOff = true;
                    break;
                case R.id.bt_land:
                    mAlog.send_cmd(AlogInterface.GPFINGER_DRONE_LANDING);
                    QuaveniaApplication.getInstance().isTakeOff = false;
                    break;
                case R.id.bt_stop:
                    mAlog.send_cmd(AlogInterface.GPFINGER_DRONE_STOP);
                    QuaveniaApplication.getInstance().isTakeOff = false;
                    break;
                case R.id.bt_calibrate:
                    // Calibration is only sent while isTakeOff is false, that is, before any
                    // take-off or after a land or stop press.
                    if (!QuaveniaApplication.getInstance().isTakeOff) {
                        mAlog.send_cmd(AlogInterface.GPFINGER_DRONE_CAL);
                    }
                    break;
                case R.id.bt_mode:
                    // (mMode + 1) % 3 steps 0 → 1 → 2 → 0.
                    setMode((mMode + 1) % 3);
                    break;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** Sticks, gestures over the whole screen, or tilt (the right stick's G button) for roll and pitch. */
    private void setMode(int mode) {
        mMode = mode;
        // restore runs on every switch, before any view changes, so the new mode starts from
        // SendData's restored values rather than those the previous input wrote.
        mSendData.restore();
        mGestureView.setVisibility(mode == MODE_GESTURE ? View.VISIBLE : View.GONE);
        // Gesture mode hides both sticks; tilt mode keeps them visible and only puts the right
        // stick into G-mode.
        mRocker_left.setVisibility(mode == MODE_GESTURE ? View.GONE : View.VISIBLE);
        mRocker_right.setVisibility(mode == MODE_GESTURE ? View.GONE : View.VISIBLE);
        mRocker_right.isGMode(mode == MODE_GRAVITY);
        mBt_mode.setText(mode == MODE_STICK ? R.string.os9_mode_stick : mode == MODE_GESTURE ? R.string.os9_mode_gesture : R.string.os9_mode_gravity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // start_control starts the send loop and resumes the receivers (setRun(true))
        mAlog.start_control();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only setRun(false) runs here. onResume's start_control brings the link back, while
        // startrun from onCreate isn't repeated.
        mAlog.setRun(false);
    }
}
