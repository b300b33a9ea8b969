/*
 * Runs the drone preview screen. It shows the camera's live stream on a SurfaceView and turns
 * joystick, gesture-wheel, seek-bar and direction-button input into four flight channel values
 * written to the shared FlyControlData singleton. It also reads drone status frames delivered over
 * EventBus to update the take-off button and the battery and Wi-Fi icons. Camera calls go through
 * CameraFunctionUtils, which reports back by posting numbered messages to previewHandler; those
 * messages drive the recording UI, photo download and the two-shot panorama sequence. Phone-side
 * audio recording runs on a single-thread executor and follows camera video start and stop.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Common.AppInfo.AppInfo;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.lannotix.droneapp.SdkApi.FileOperation;
import com.lannotix.droneapp.Tools.ConvertTools;
import com.lannotix.droneapp.Tools.FileOpertion.FileOper;
import com.evsalor.reliant.customer.type.ICatchFile;
import com.quavenia.phone.pocketdrone.bean.FlyControlData;
import com.quavenia.phone.pocketdrone.bean.ReceiveFlightData;
import com.quavenia.phone.pocketdrone.utils.DensityUtil;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.CustomToast;
import com.quavenia.phone.pocketdrone.widget.HorizontalProgressWheelView;
import com.quavenia.phone.pocketdrone.widget.MyGestureView;
import com.quavenia.phone.pocketdrone.widget.NewJoystickView;
import com.quavenia.phone.pocketdrone.widget.VerticalSeekBar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Clicks reach onClick through setOnClickListener(this). Since this class does not declare
 * View.OnClickListener itself, that interface comes through BaseActivity. Joystick movement
 * arrives through NewSingleRudderListener, and the press-and-hold direction buttons use onTouch.
 */
public class PriviewActivity extends BaseActivity implements NewJoystickView.NewSingleRudderListener,
        NewJoystickView.FingerPressListener,
        View.OnTouchListener {
    private static final String TAG = "PriviewActivity";
    private SurfaceView mSurfaceView;
    private ImageView mIv_back;
    private ImageView mIv_currentControlMode;
    private TextView mTv_controlMode;
    private ImageView mIv_throwFly;
    private ImageView mIv_droneOrientation;
    private ImageView mIv_settings;
    private ImageView mIv_pano;

    private RelativeLayout mRl_bottom;
    private TextView mTv_landOrTakeoff;
    private NewJoystickView mLeft_joystick;
    private NewJoystickView mRight_joystick;
    private TextView mTv_recordTime;
    private PopupWindow mControlModePop;
    private PopupWindow mCameraModePop;
    /**
     * Holds the raw bytes of the last status frame taken from a ReceiveFlightData event, kept just
     * long enough to hand to parseFlightData.
     */
    private byte[] receiveFlightData;
    private boolean flagA = false;
    private boolean flagB = false;
    private FlyControlData flyControlData;
    private ImageView iv_camera_gallery;
    private ImageView iv_camera_mode;
    private boolean settingsOpened = false;
    private RelativeLayout rl_camera_mode;
    private boolean flagD = false;
    private boolean flagE = false;
    private boolean flagF = false;
    private boolean flagG = false;
    private ImageView mBattery;
    private ImageView wifiSignal;
    /**
     * Holds 0 for video and 1 for photo, matching VIDEO_MODE and PHOTO_MODE. It is set by
     * changeToVideoMode, changeToPhotoMode and handler message 109, and the capture button passes
     * it to takePhotoOrVideo.
     */
    private int currentCameradeMode = 0;
    private Timer recordTimer;
    /**
     * Changes only when the camera reports back (messages 104 and 109 set it, 106 clears it).
     * takePhotoOrVideo reads it to choose between starting and stopping a video.
     */
    private boolean isRecording = false;
    private TextView tv_select_control_mode;
    private MyGestureView myGestureView;
    private LinearLayout joystickView;
    /**
     * Both SD-card flags are written only by the handler: 102 clears isSDCardExits and 103 sets
     * isSDCardFull.
     */
    private boolean isSDCardExits = true;
    private boolean isSDCardFull = false;
    private Vibrator vibrator;
    /**
     * This is a Vibrator pattern that alternates off and on times in milliseconds: wait 100, buzz
     * 10, wait 100, buzz 80. A repeat index of -1 plays it once, and 0 loops it until cancel().
     */
    private long[] vibarteTime = {100, 10, 100, 80};
    private RelativeLayout circle;
    private VerticalSeekBar seekBar;
    /**
     * Tells the bottom button whether to open the take-off dialog or send land. It changes only
     * when a parsed status frame reports a take-off or landing bit change.
     */
    private boolean isTakeOff = false;
    private ImageView leftCircle,rightCircle;
    private ImageView leftDirection, rightDirection, forwardDirection, backDirection;
    /**
     * Flips on every tap of the orientation button. The highlighted background is applied when it
     * was false before the tap.
     */
    private boolean isHead = false;
    /**
     * Holds the seek bar's previous progress, so onProgressChanged can tell climbing from
     * descending by the sign of the difference.
     */
    private int currentProgress = 0;
    private RelativeLayout podMode;
    private HorizontalProgressWheelView horizontalProgressWheelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_priview_layout);
        // EventBus registration here is paired with unregister in onDestroy, so status frames
        // reach this instance only while it exists.
        EventBus.getDefault().register(this);
        // initView must come first, because initData, initAnimation and initListener all
        // dereference the views it looks up.
        initView();
        initData();
        initAnimation();
        initListener();
    }

    private void initView() {
        mSurfaceView = (SurfaceView) findViewById(R.id.m_preview);
        mIv_back = (ImageView) findViewById(R.id.iv_priview_back);
        mIv_currentControlMode = (ImageView) findViewById(R.id.iv_current_control_mode);
        mTv_controlMode = (TextView) findViewById(R.id.tv_control_mode);
        mIv_throwFly = (ImageView) findViewById(R.id.iv_throw_fly);
        mIv_droneOrientation = (ImageView) findViewById(R.id.iv_drone_orientation);
        mIv_settings = (ImageView) findViewById(R.id.iv_settings);
        mIv_pano = (ImageView) findViewById(R.id.iv_pano);
        mRl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
        mTv_landOrTakeoff = (TextView) findViewById(R.id.tv_land_or_takeoff);
        mLeft_joystick = (NewJoystickView) findViewById(R.id.left_joystick);
        mRight_joystick = (NewJoystickView) findViewById(R.id.right_joystick);
        mTv_recordTime = (TextView) findViewById(R.id.tv_recording_time);
        iv_camera_gallery = (ImageView) findViewById(R.id.iv_camera_gallery);
        iv_camera_mode = (ImageView) findViewById(R.id.iv_camera_mode);
        rl_camera_mode = (RelativeLayout) findViewById(R.id.rl_camera_mode);
        mBattery = (ImageView) this.findViewById(R.id.iv_battery);
        wifiSignal = (ImageView) this.findViewById(R.id.iv_wifi_signal);
        tv_select_control_mode = (TextView) findViewById(R.id.tv_select_control_mode);
        myGestureView = (MyGestureView) this.findViewById(R.id.myGestureView);
        joystickView = (LinearLayout) this.findViewById(R.id.ll_joystick_view);
        horizontalProgressWheelView = (HorizontalProgressWheelView) findViewById(R.id.horizontal_progress);
        horizontalProgressWheelView.setMiddleLineColor(getResources().getColor(R.color.colorAccent));
        // At startup the left stick shows throttle and yaw icons; the joystick-mode click sets
        // these same icons again after sensor mode has changed them.
        mLeft_joystick.setFourIcon(R.mipmap.throttle_up, R.mipmap.throttle_down, R.mipmap.yaw_left, R.mipmap.yaw_right);
        podMode = (RelativeLayout) findViewById(R.id.rl_pod_mode);
        circle = (RelativeLayout) findViewById(R.id.rl_circle);
        seekBar = (VerticalSeekBar) findViewById(R.id.seekbar);
        leftCircle = (ImageView) findViewById(R.id.iv_left_circle);
        rightCircle = (ImageView) findViewById(R.id.iv_right_circle);
        leftDirection = (ImageView) findViewById(R.id.iv_left_direction);
        rightDirection = (ImageView) findViewById(R.id.iv_right_direction);
        forwardDirection = (ImageView) findViewById(R.id.iv_forward);
        backDirection = (ImageView) findViewById(R.id.iv_back);

        // The custom toast is built once and reused for the low-power warning that parseFlightData
        // shows every twentieth low-power frame.
        customToast = new CustomToast(this, R.layout.layout_toast);
    }

    private void initData() {
        // Registers this activity with GlobalInfo before any camera call below is made.
        GlobalInfo.getInstance().setCurrentApp(this);
        CameraFunctionUtils.getInstance().initOperateCameraSound();
        // With no camera yet the camera is connected first (192.168.1.1, or the setting
        // pocketoa.camera.host); message 4 then reopens this screen with it, message 3 reports failure.
        if (GlobalInfo.getInstance().getCurrentCamera() == null) {
            CameraFunctionUtils.getInstance().connectCamera(System.getProperty("pocketoa.camera.host", "192.168.1.1"), previewHandler);
        }
        // FlyControlData is a process-wide singleton. Every control path on this screen writes
        // into the same instance, so channel values left by one input stay in place until another
        // overwrites them.
        flyControlData = FlyControlData.getInstance();
        // The left stick is rocker type 0 and the right stick is type 1, with the right one
        // reversed. Sensor mode later changes the right stick to type 0 without reversal, and
        // joystick mode restores these values.
        mLeft_joystick.setRockeType(0);
        mRight_joystick.setRockeType(1);
        mRight_joystick.setReverse(true);
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // The stream can only be rendered once the surface exists. surfaceCreated binds the
        // renderer and starts streaming, surfaceChanged passes the new size, and surfaceDestroyed
        // stops streaming, so the stream restarts each time the surface comes back.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                CameraFunctionUtils.getInstance().initRender(mSurfaceView.getHolder(), mSurfaceView);
                CameraFunctionUtils.getInstance().startStreamAndPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // This only acts on size changes for the preview surface's own holder.
                if (mSurfaceView.getHolder() == holder) {
                    CameraFunctionUtils.getInstance().setDrawingArea(width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                CameraFunctionUtils.getInstance().stopMediaStreamAndPreview();
            }
        });
        // A single worker thread runs audio start and stop tasks one at a time in the order they
        // were submitted, so a stop cannot run before the start queued ahead of it.
        executorService = Executors.newSingleThreadExecutor();
    }

    private void initAnimation() {
        // The scale goes from 110% down to 100% in both axes around the view's centre over 150 ms.
        // fillAfter keeps the view at the final 100% size.
        takePhotoAnimation = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f,Animation.RELATIVE_TO_SELF ,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
        takePhotoAnimation.setDuration(150);
        takePhotoAnimation.setFillAfter(true);
    }

    private CustomToast customToast;

    private void initListener() {
        mIv_back.setOnClickListener(this);
        mTv_controlMode.setOnClickListener(this);
        mIv_throwFly.setOnClickListener(this);
        mIv_settings.setOnClickListener(this);
        mRl_bottom.setOnClickListener(this);
        iv_camera_gallery.setOnClickListener(this);
        iv_camera_mode.setOnClickListener(this);
        rl_camera_mode.setOnClickListener(this);
        mIv_pano.setOnClickListener(this);
        mIv_droneOrientation.setOnClickListener(this);

        mLeft_joystick.setSingleRudderListener(this);
        mRight_joystick.setSingleRudderListener(this);
        mLeft_joystick.setOnFingerPressListener(this);

        // The gesture wheel drives only the fourth channel, the one onNewSteeringWheelChanged
        // fills from roll. A step of -1 or less sends 180 and a step of +1 or more sends 76.
        // Smaller steps send nothing, and the end of a scroll returns it to 128. For example, a
        // delta of -2.5 sends 180.
        horizontalProgressWheelView.setScrollingListener(new HorizontalProgressWheelView.ScrollingListener() {
            @Override
            public void onScrollStart() {
            }

            @Override
            public void onScroll(float delta, float total) {
                if (delta <= -1.0f) {//向左旋转
                    flyControlData.setFlightData(128, 128, 128, 180);
                    Log.e(TAG, "onScroll:---->向左旋转 ");
                } else if (delta >= 1){
                    Log.e(TAG, "onScroll:---->向右旋转 ");
                    flyControlData.setFlightData(128, 128, 128, 76);
                }
            }

            @Override
            public void onScrollEnd() {
                flyControlData.setFlightData(128, 128, 128, 128);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Measuring with UNSPECIFIED gives the circle's natural height even before the
                // layout pass has sized it.
                int measureSpec = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                circle.measure(measureSpec,measureSpec);
                int measuredHeight = circle.getMeasuredHeight();
                int height = seekBar.getMeasuredHeight();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) circle.getLayoutParams();
                double ratio = progress;
                // This works out to progress/max × (barHeight − circleHeight), so the circle rides
                // from the bottom to the top without passing the end of the bar. Example: max 100,
                // progress 50, bar 400 px and circle 40 px give a margin of 200 − 20 = 180. Using
                // a double for ratio avoids integer division.
                layoutParams.bottomMargin = (int) (ratio / seekBar.getMax() * height - measuredHeight * ratio / seekBar.getMax());
                circle.setLayoutParams(layoutParams);
                // A rise in progress sends 210 on the third channel (throttle) and a fall sends
                // 46. An unchanged value sends nothing, and every change updates currentProgress
                // for the next comparison.
                int compare = progress - currentProgress;
                if (compare > 0) {//上升
                    flyControlData.setFlightData(128, 128, 210, 128);
                } else if (compare < 0) {//下降
                    flyControlData.setFlightData(128, 128, 46, 128);
                }
                currentProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching or releasing the bar sends all four channels at 128, so the climb or
                // descent only lasts while the thumb is moving.
                flyControlData.setFlightData(128, 128, 128, 128);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                flyControlData.setFlightData(128, 128, 128, 128);
            }
        });
        // VerticalSeekBar's own stop callback also sends all channels at 128, in addition to the
        // standard onStopTrackingTouch above.
        seekBar.setOnSeekBarStopChangeListener(new VerticalSeekBar.OnSeekBarStopChangeListener() {
            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                flyControlData.setFlightData(128, 128, 128, 128);
            }
        });

        // The two circle buttons act on click as one-shot commands, while the four direction
        // arrows use onTouch so they act for as long as they are held.
        leftCircle.setOnClickListener(this);
        rightCircle.setOnClickListener(this);
        leftDirection.setOnTouchListener(this);
        rightDirection.setOnTouchListener(this);
        forwardDirection.setOnTouchListener(this);
        backDirection.setOnTouchListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no camera yet there is nothing to preview. The connection made in initData
        // recreates the activity through message 4, and this check passes on the new instance.
        if (GlobalInfo.getInstance().getCurrentCamera() != null) {
            CameraFunctionUtils.getInstance().startAppPreview(this, previewHandler);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_priview_back://返回
                // Leaving the screen runs onDestroy, which stops the previews, the Wi-Fi check and
                // audio recording.
                finish();
                break;
            case R.id.tv_control_mode://控制模式
                showSelectControlModePop();
                break;
            case R.id.iv_throw_fly://抛投飞行
                break;
            case R.id.iv_drone_orientation://无头模式
                if (!isHead) {
                    mIv_droneOrientation.setBackgroundResource(R.drawable.right_item_selected_shape);
                    mIv_droneOrientation.setImageResource(R.mipmap.drone_orientation);
                } else {
                    mIv_droneOrientation.setBackgroundColor(Color.parseColor("#25000000"));
                    mIv_droneOrientation.setImageResource(R.mipmap.drone_orientation);
                }
                // The flag is sent before it is toggled, and the toggle happens on every tap
                // whatever the drone reports.
                flyControlData.setNoHead(isHead);
                isHead = !isHead;
                break;
            case R.id.iv_settings://设置
                // The gallery and settings screens open only if the preview pauses successfully.
                // The func_kind extra tells ControlActivityTwo which page to show. settingsOpened
                // flips on every tap either way.
                if (CameraFunctionUtils.getInstance().pauseAppPriview(previewHandler)) {
                    Intent settings = new Intent(this, ControlActivityTwo.class);
                    settings.putExtra("func_kind", "setting");
                    startActivity(settings);
                }
                settingsOpened = !settingsOpened;
                break;
            // Joystick mode hides the gesture wheel, gesture view and gimbal panel. It also resets
            // both sticks' icons, G-mode, rocker types and reversal, undoing what sensor mode
            // changed.
            case R.id.iv_icon_stick://jostick视图
                horizontalProgressWheelView.setVisibility(View.GONE);
                myGestureView.setVisibility(View.GONE);
                mControlModePop.dismiss();
                joystickView.setVisibility(View.VISIBLE);
                tv_select_control_mode.setText(R.string.fly_joystick);
                podMode.setVisibility(View.GONE);
                mIv_currentControlMode.setBackgroundResource(R.mipmap.icon_stick);
                mLeft_joystick.setFourIcon(R.mipmap.throttle_up, R.mipmap.throttle_down, R.mipmap.yaw_left, R.mipmap.yaw_right);
                mRight_joystick.setFourIcon(R.mipmap.joystick_up, R.mipmap.joystick_down, R.mipmap.joystick_left, R.mipmap.joystick_right);
                mLeft_joystick.isGMode(false);
                mLeft_joystick.setRockeType(0);
                mRight_joystick.setRockeType(1);
                mRight_joystick.setReverse(true);
                if (isTrackModeState) {
                    clearTrackMode();
                }
                break;
            // Gesture mode hides the sticks and shows the rotation wheel and gesture view. It
            // leaves the rocker settings as they were.
            case R.id.iv_icon_finger://手势模式
                mControlModePop.dismiss();
                horizontalProgressWheelView.setVisibility(View.VISIBLE);
                joystickView.setVisibility(View.GONE);
                tv_select_control_mode.setText(R.string.fly_pic);
                mIv_currentControlMode.setBackgroundResource(R.mipmap.finger_touch);
                podMode.setVisibility(View.GONE);
                myGestureView.setVisibility(View.VISIBLE);
                if (isTrackModeState) {
                    clearTrackMode();
                }
                break;
            // Sensor mode puts the left stick in G-mode and turns the right stick into an
            // unreversed type 0 rocker with throttle and yaw icons.
            case R.id.iv_icon_sensor://重力模式
                horizontalProgressWheelView.setVisibility(View.GONE);
                myGestureView.setVisibility(View.GONE);
                mControlModePop.dismiss();
                joystickView.setVisibility(View.VISIBLE);
                podMode.setVisibility(View.GONE);
                tv_select_control_mode.setText(R.string.fly_gravity);
                mIv_currentControlMode.setBackgroundResource(R.mipmap.sensor_icon);
                mRight_joystick.setFourIcon(R.mipmap.throttle_up, R.mipmap.throttle_down, R.mipmap.yaw_right, R.mipmap.yaw_left);
                mLeft_joystick.isGMode(true);
                mRight_joystick.setRockeType(0);
                mRight_joystick.setReverse(false);
                if (isTrackModeState) {
                    clearTrackMode();
                }
                break;
            // Gimbal mode shows only the pod panel and, unlike the other modes, leaves any
            // track-mode state as it is.
            case R.id.iv_icon_pod://云台模式
                horizontalProgressWheelView.setVisibility(View.GONE);
                myGestureView.setVisibility(View.GONE);
                joystickView.setVisibility(View.GONE);
                podMode.setVisibility(View.VISIBLE);
                mControlModePop.dismiss();
                tv_select_control_mode.setText(R.string.fly_pod);
                mIv_currentControlMode.setBackgroundResource(R.mipmap.pod_icon);
                break;
            // Track mode hides every manual control panel and enters tracking only if it is not
            // already active.
            case R.id.iv_icon_trick://跟随模式
                horizontalProgressWheelView.setVisibility(View.GONE);
                myGestureView.setVisibility(View.GONE);
                mControlModePop.dismiss();
                joystickView.setVisibility(View.GONE);
                podMode.setVisibility(View.GONE);
                tv_select_control_mode.setText(R.string.fly_face);
                mIv_currentControlMode.setBackgroundResource(R.mipmap.face_trick);
                if (!isTrackModeState) {
                    changeToTrackMode(true);
                }
                break;
            case R.id.iv_pano://全景拍照
                startPanoImage();
                break;
            case R.id.rl_bottom://起飞
                // Take-off needs confirmation in a dialog, but landing is sent at once. isTakeOff
                // is not changed here; it follows the drone's status frames.
                if (!isTakeOff) {
                    showTakeOffDialog();
                } else {
                    flyControlData.setLand();
                }
                break;
            case R.id.iv_camera_gallery://相册
                // pauseAppPriview posts its results to previewHandler. When the screen comes back,
                // message 1 resumes the capture preview.
                boolean result = CameraFunctionUtils.getInstance().pauseAppPriview(previewHandler);
                if (result) {
                    Intent control = new Intent(this, ControlActivityTwo.class);
                    control.putExtra("func_kind", "gallery");
                    startActivity(control);
                }
                break;
            case R.id.rl_camera_mode://拍照录像
                // Capture follows the current camera mode: 0 starts or stops video and 1 takes a
                // photo.
                takePhotoOrVideo(currentCameradeMode);
                break;
            case R.id.iv_camera_mode://选择模式
                showSelectCameraModePop();
                break;
            case R.id.iv_icon_photo_mode://拍照模式
                // Each mode choice closes the popup first. The mode icon changes only if the
                // camera accepts the switch.
                mCameraModePop.dismiss();
                changeToPhotoMode();
                break;
            case R.id.iv_icon_video_mode://录像模式
                mCameraModePop.dismiss();
                changeToVideoMode();
                break;
            case R.id.iv_left_circle://左转点
                // A single tap sends one degree step and buzzes the pattern once (repeat -1).
                flyControlData.setRollRightDegree();
                vibrator.vibrate(vibarteTime, -1);
                break;
            case R.id.iv_right_circle://右转点
                flyControlData.setRollLeftDegree();
                vibrator.vibrate(vibarteTime, -1);
                break;

        }
    }

    private void changeToTrackMode(boolean needCheckState) {
    }

    private void clearTrackMode() {
    }

    /**
     * The panorama is two shots. Shot one is taken here, and when its download completes, message
     * 11 rotates the drone and schedules message 30 four seconds later for shot two. The sequence
     * only moves forward when photo auto-download is on, because only message 11 with that setting
     * counts the shots.
     */
    private void startPanoImage() {
        startPanoAnimation();
        // A fresh list per panorama, so paths from an earlier run are never mixed into this one.
        panoList = new ArrayList<>();
        // In video mode the camera must first switch to photo. The first shot then waits 3800 ms;
        // if the switch fails, panorama mode and the button animation are stopped right away.
        if (currentCameradeMode == 0) {
            isPanoMode = true;
            final boolean success = changeToPhotoMode();
            Log.e(TAG, "startPanoImage:success== " + success);
            if (success) {
                previewHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            takePhotoOrVideo(TAKE_PHOTO_MODE);//拍照
                        }
                    }
                }, 3800);
            } else {
                isPanoMode = false;
                colorAnim.cancel();
                mIv_pano.clearAnimation();
                mIv_pano.setBackgroundColor(getResources().getColor(R.color.color_bg));
            }
        } else {//拍照模式
            // Already in photo mode, the first shot is taken immediately.
            isPanoMode = true;
            takePhotoOrVideo(TAKE_PHOTO_MODE);
        }
    }

    private ScaleAnimation takePhotoAnimation;

    private ValueAnimator colorAnim;

    private void startPanoAnimation() {
        // The button background cycles between RED and BLUE over 3000 ms, back and forth without
        // end. ArgbEvaluator blends each colour channel separately rather than the packed int, and
        // the animation runs until one of the panorama end paths cancels it.
        colorAnim = ObjectAnimator.ofInt(mIv_pano, "backgroundColor", RED, BLUE)
                .setDuration(3000);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setRepeatCount(ValueAnimator.INFINITE);
        colorAnim.setRepeatMode(ValueAnimator.REVERSE);
        colorAnim.start();
    }

    private AlertDialog takeOffDialog;

    private void showTakeOffDialog() {
        // The dialog is built once and then shown again on later taps.
        if (takeOffDialog == null) {
            View view = View.inflate(this, R.layout.format_confirm_dialog, null);
            TextView contentView = (TextView) view.findViewById(R.id.tv_content);
            TextView okView = (TextView) view.findViewById(R.id.tv_format_ok);
            TextView cancelView = (TextView) view.findViewById(R.id.tv_format_cancel);
            contentView.setText(R.string.sure_take_off);
            takeOffDialog = new AlertDialog.Builder(this).create();
            takeOffDialog.setCanceledOnTouchOutside(false);
            Window window = takeOffDialog.getWindow();
            // Width and content are set on the window after show(). The 350 dp width is converted
            // to pixels, and setContentView puts the custom confirm layout in place of the default
            // alert body.
            takeOffDialog.show();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = DensityUtil.dp2px(this, 350);
            window.setAttributes(layoutParams);
            window.setContentView(view);
            setTakeOffistener(okView, cancelView);
        } else {
            takeOffDialog.show();
        }
    }

    private void setTakeOffistener(TextView okView, TextView cancelView) {
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeOffDialog.dismiss();
                // The dialog is closed first, then take-off is sent only on confirmation. Cancel
                // just closes it.
                flyControlData.setTakeOff();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeOffDialog.dismiss();
            }
        });
    }

    /**
     * MAIN delivery lets parseFlightData change views directly. Priority 100 orders this handler
     * among other subscribers on the same thread mode.
     */
    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
    public void getReceiveFlightData(ReceiveFlightData data) {
        receiveFlightData = data.getReceiveData();
        parseFlightData(receiveFlightData);
    }

    /**
     * Status frame layout, 18 bytes as FlyDataReceive reads them: [0] START_MARK, [1] command, [2]
     * take-off/land bits, [3] power, [4] wifi, [5] reserved, [6] version, [7..15] more data, [16]
     * checksum, [17] END_MARK.
     */
    private static final byte START_MARK = (byte) 0xCC;
    /**
     * A frame is accepted only when its first and last bytes equal START_MARK and END_MARK and its
     * length equals RECEIVE_FLIGHT_DATA_LENGHT. The two colours below are the ends of the panorama
     * button animation.
     */
    private static final byte END_MARK = 0x33;
    private static final int RECEIVE_FLIGHT_DATA_LENGHT = 18;
    private static final int RED = 0XFFFF8080;
    private static final int BLUE = 0XFF8080FF;

    /**
     * These hold the take-off and land bits from the previous valid frame, so only a change of a
     * bit updates the button.
     */
    private int takeOffStatus = 0;
    private int landOffStatus = 0;
    private int lowPowerCounter = 0;

    private void parseFlightData(byte[] data) {
        // A null, short, long or wrongly framed array is dropped without any effect.
        if (data != null && data.length == RECEIVE_FLIGHT_DATA_LENGHT && data[17] == END_MARK && data[0] == START_MARK) {
            byte command = data[1];
            byte takeOffSignal = data[2];//bit[0] 为 1 起飞 bit[1] 为 1 降落
            byte power = data[3];//bit[1] bit[2] 电量等级 bit[0] 为 1 低电量
            byte wifi = data[4];//bit[0] bit[1] 信号强度
            byte reserved = data[5];
            byte version = data[6];
            byte checkSum = data[16];
            // Only frames whose command byte is 0x85 are decoded; every other command is ignored.
            if (command == (byte) (0x85)) {
                try {
                    byte sum = checkSum(command, takeOffSignal, power, wifi, reserved, version);
                    // The checksum covers bytes 1 to 15. A mismatch drops the whole frame without
                    // updating anything.
                    for (int i = 7; i < 16; i++) sum ^= data[i];
                    if (sum == checkSum) {
                        int takeOffBit = takeOffSignal & 0x01; //获取起飞信号位
                        // Only a change since the last frame acts, so a steady bit never
                        // overwrites the button text the land branch below set.
                        if (takeOffStatus != takeOffBit) {
                            mRl_bottom.setBackgroundResource(R.mipmap.priview_shape_r);
                            mTv_landOrTakeoff.setText(R.string.land);
                            isTakeOff = true;
                        }
                        takeOffStatus = takeOffBit;
                        int landBit = takeOffSignal & 0x02; //获取降落信号位
                        if (landOffStatus != landBit) {
                            mRl_bottom.setBackgroundResource(R.mipmap.priview_shape_b);
                            mTv_landOrTakeoff.setText(R.string.take_off);
                            isTakeOff = false;
                        }
                        landOffStatus = landBit;

                        int lowPowerBit = power & 0x01; //获取是否低电量信号位
                        // The counter keeps running across frames and is reset only in onDestroy,
                        // so the toast appears on the 20th, 40th, 60th low-power frame and so on.
                        if (lowPowerBit == 1) {
                            lowPowerCounter++;
                            if (lowPowerCounter % 20 == 0) {
                                customToast.setMsgText(R.string.low_power);
                                customToast.show();
                            }
                        }
                        // Masking with 0x06 keeps bits 1 and 2, giving 0, 2, 4 or 6. For example,
                        // a power byte of 0x05 means low power (bit 0) and level 0x04, which shows
                        // battery2.
                        int powerValue = power & 0x06;
                        int wifiValue = wifi & 0x03;
                        showBatteryAndWifiValue(powerValue, wifiValue);
                        String a1 = String.valueOf(version & 0x0f);
                        String a2 = String.valueOf(version & 0xf0);
                        String softwareVersion = a1 + "." + a2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void showBatteryAndWifiValue(int powerValue, int wifiValue) {
        // The four battery levels map in order to battery0 to battery3. Because the value is
        // masked with 0x06, no other value can arrive.
        if (powerValue == 0x00) {
            mBattery.setImageResource(R.mipmap.battery0);
        } else if (powerValue == 0x02) {
            mBattery.setImageResource(R.mipmap.battery1);
        } else if (powerValue == 0x04) {
            mBattery.setImageResource(R.mipmap.battery2);
        } else if (powerValue == 0x06) {
            mBattery.setImageResource(R.mipmap.battery3);
        }
        // The two Wi-Fi bits select wifi1 (0) to wifi4 (3).
        if (wifiValue == 0x00) {
            wifiSignal.setImageResource(R.mipmap.wifi1);
        } else if (wifiValue == 0x01) {
            wifiSignal.setImageResource(R.mipmap.wifi2);
        } else if (wifiValue == 0x02) {
            wifiSignal.setImageResource(R.mipmap.wifi3);
        } else if (wifiValue == 0x03) {
            wifiSignal.setImageResource(R.mipmap.wifi4);
        }
    }

    /**
     * XOR of frame bytes 1 to 6; parseFlightData adds bytes 7 to 15 and checks it against byte
     * 16. Example: 0x85, 0x01, 0x06, 0x03, 0x00, 0x10 gives 0x91.
     */
    private byte checkSum(byte command, byte takeOffSignal, byte power, byte wifi, byte reserved, byte version) {
        int sum = 0;
        // Masking each byte with 0xff stops negative bytes from sign-extending, so only the low
        // eight bits take part in the XOR.
        sum = command & 0xff;
        sum = takeOffSignal & 0xff ^ sum;
        sum = power & 0xff ^ sum;
        sum = wifi & 0xff ^ sum;
        sum = reserved & 0xff ^ sum;
        sum = version & 0xff ^ sum;
        sum = sum & 0xff;
        return (byte) sum;
    }

    /**
     * SVAE_PANO_IMAGE is the handler message id that takes the second panorama shot.
     * TAKE_PHOTO_MODE equals PHOTO_MODE, so passing it always takes the photo branch.
     */
    private static final int SVAE_PANO_IMAGE = 30;
    private static final int TAKE_PHOTO_MODE = 1;
    private static final int VIDEO_MODE = 0;
    private static final int PHOTO_MODE = 1;

    /**
     * 拍照或者录像
     *
     * @param cameraMode
     */
    private void takePhotoOrVideo(int cameraMode) {
        // Video start or stop is chosen from isRecording, which only changes once the camera
        // confirms with message 104 or 106.
        if (cameraMode == VIDEO_MODE) {
            if (!isRecording) {
                CameraFunctionUtils.getInstance().startToRecord(previewHandler);//录像
            } else {
                CameraFunctionUtils.getInstance().stopRecording(previewHandler);
            }
        } else if (cameraMode == PHOTO_MODE) {
            // The outcome of the capture arrives later on previewHandler, for example as message
            // 11 carrying the new file.
            CameraFunctionUtils.getInstance().startToCapture(previewHandler);//拍照
        }
    }

    /**
     * Created with no Looper argument during activity construction on the main thread, so it runs
     * on the main thread. That is why the download thread below posts its UI work through it.
     */
    private Handler previewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4://相机已连接
                    // recreate() rebuilds the activity now that a camera exists, so onCreate and
                    // onResume run again and start the preview.
                    recreate();
                    break;
                case 3://相机连接失败
                    ToastUtil.showInfo(R.string.connect_quavenia_failed, true);
                    break;
                case 1://恢复预览
                    CameraFunctionUtils.getInstance().resumeCapturePreview();
                    break;
                case 11://自动下载拍摄的照片
                    if (GlobalInfo.getInstance().isPhotoAutoDownload) {
                        final String prifex = Environment.getExternalStorageDirectory().getAbsolutePath() + AppInfo.DOWNLOAD_PANO_PHOTO;
                        // The message object is the camera file just captured. The download runs
                        // on a new thread so the main thread is not blocked.
                        final ICatchFile file = (ICatchFile) msg.obj;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss", Locale.getDefault());
                                String dateFormat = sdf.format(new Date());
                                String folderPathString = Environment.getExternalStorageDirectory().getAbsolutePath() + AppInfo.DOWNLOAD_PATH_PHOTO;
                                FileOper.createDirectory(folderPathString);
                                // The local name is the date and time stamp followed by the
                                // camera's file name, inside the photo download folder created
                                // just above.
                                String path = folderPathString + dateFormat + file.getFileName();
                                FileOperation fileOperation = FileOperation.getInstance();
                                boolean result = fileOperation.downloadFile(file, path);
                                // In panorama mode only a successful download counts as a shot.
                                // Each one rotates the drone one step before the next capture.
                                if (isPanoMode) {
                                    if (result) {
                                        panoList.add(path);
                                        flyControlData.setRollLeftDegree();
                                        panoCounter++;
                                        // After the first shot the counter is 1 and message 30 is
                                        // scheduled 4000 ms later. After the second it reaches 2,
                                        // the panorama state is reset and the button animation is
                                        // stopped on the main thread.
                                        if (panoCounter < 2) {
                                            previewHandler.sendEmptyMessageDelayed(SVAE_PANO_IMAGE, 4000);
                                        } else if (panoCounter == 2) {
                                            String path1 = panoList.get(0);
                                            String path2 = panoList.get(1);
                                            File file1 = new File(path1);
                                            File file2 = new File(path2);
                                            isPanoMode = false;
                                            panoCounter = 0;
                                            // Both shots are in, so the button stops cycling, on
                                            // the main thread.
                                            previewHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    colorAnim.cancel();
                                                    mIv_pano.clearAnimation();
                                                    mIv_pano.setBackgroundColor(getResources().getColor(R.color.color_bg));
                                                }
                                            });
                                        }
                                    } else {//失败
                                        // 界面和动画只能在主线程操作
                                        previewHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtil.showInfo(R.string.pano_error, true);
                                                colorAnim.end();
                                                colorAnim.cancel();
                                                mIv_pano.clearAnimation();
                                                mIv_pano.setBackgroundColor(getResources().getColor(R.color.color_bg));
                                            }
                                        });
                                        // The failure path clears the panorama state on this
                                        // download thread, while the toast and the animation stop
                                        // are posted to the main thread.
                                        isPanoMode = false;
                                        panoCounter = 0;
                                        panoList.clear();
                                    }
                                }
                            }
                        }).start();
                    }
                    break;
                case 109://录像进行中
                    // Message 109 reports an ongoing recording, with elapsed seconds in obj. The
                    // on-screen timer starts from that value only if recording was not already
                    // known, so repeated 109 messages do not start extra timers.
                    currentCameradeMode = 0;
                    int time = (int) msg.obj;
                    if (!isRecording) {
                        rl_camera_mode.setBackground(getResources().getDrawable(R.drawable.record_stop_circle));
                        showRecordTime(time);
                    }
                    isRecording = true;
                    break;
                case 104://开始录像
                    // Message 104 is the camera's confirmation that recording started. It starts
                    // the timer at zero and, in parallel, phone microphone recording.
                    rl_camera_mode.setBackground(getResources().getDrawable(R.drawable.record_stop_circle));
                    showRecordTime(0);
                    isRecording = true;
                    startAudioRecord();
                    break;
                case 106://停止录像
                    // Message 106 stops the timer, restores the start icon and queues the end of
                    // the phone audio recording.
                    stopRecordTime();
                    rl_camera_mode.setBackground(getResources().getDrawable(R.drawable.record_start_circle));
                    isRecording = false;
                    stopAudioRecord();
                    break;
                case 105:
                    ToastUtil.showInfo(R.string.failed_try, true);
                    break;
                case 107:
                    ToastUtil.showInfo(R.string.failed_try, true);
                    break;
                case 103://内存卡已满
                    isSDCardFull = true;
                    showSDCardFullDialog();
                    break;
                case 102://没有内存卡
                    isSDCardExits = false;
                    showNoSDCardDialog();
                    break;
                case SVAE_PANO_IMAGE:
                    // This is the delayed second panorama capture scheduled by the download
                    // thread.
                    takePhotoOrVideo(TAKE_PHOTO_MODE);
                    break;
            }
        }
    };

    private void showSDCardFullDialog() {
        // A plain warning dialog whose single button only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.warn);
        String no_sdcard = getString(R.string.sdccrd_full);
        String ok = getString(R.string.ok);
        builder.setTitle(title);
        builder.setMessage(no_sdcard);
        builder.setNegativeButton(ok, null);
        builder.show();
    }

    private void showNoSDCardDialog() {
        // Same dialog form as the full-card warning, with the no-card message.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.warn);
        String no_sdcard = getString(R.string.no_sdcard);
        String ok = getString(R.string.ok);
        builder.setTitle(title);
        builder.setMessage(no_sdcard);
        builder.setNegativeButton(ok, null);
        builder.show();
    }

    /**
     * Holds the seconds shown by the running timer. It is incremented only on the main thread,
     * inside the posted runnable.
     */
    private int lastRecordTime;

    private void showRecordTime(int currentTime) {
        // A daemon timer does not keep the process alive. It fires right away and then every 1000
        // ms, and each tick posts to the main thread because a TextView must not be touched from
        // the timer thread. Example: starting at 65 shows 65, then 66 a second later, and so on.
        recordTimer = new Timer(true);
        lastRecordTime = currentTime;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                previewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTv_recordTime.setText(ConvertTools.secondsToHours(lastRecordTime++));
                    }
                });
            }
        };
        recordTimer.schedule(task, 0, 1000);
    }

    private void stopRecordTime() {
        // The null check covers a stop report that arrives before any timer was started. Only the
        // most recently created timer is cancelled.
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        mTv_recordTime.setText("");
    }

    /**
     * 控制模式选择
     */
    private void showSelectControlModePop() {
        // The layout is inflated on every call but only used on the first, when the popup is
        // created. Later calls show the existing popup.
        View view = View.inflate(this, R.layout.select_control_mode_layout, null);
        if (mControlModePop == null) {
            mControlModePop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable plus outside-touchable with a background drawable lets a tap outside close
            // the popup. It opens 45 dp to the left of and 10 dp below the mode label.
            mControlModePop.setFocusable(true);
            mControlModePop.setOutsideTouchable(true);
            mControlModePop.setBackgroundDrawable(new BitmapDrawable());
            ImageView iv_icon_stick = (ImageView) view.findViewById(R.id.iv_icon_stick);
            ImageView iv_icon_finger = (ImageView) view.findViewById(R.id.iv_icon_finger);
            ImageView iv_icon_sensor = (ImageView) view.findViewById(R.id.iv_icon_sensor);
            ImageView iv_icon_pod = (ImageView) view.findViewById(R.id.iv_icon_pod);
            ImageView iv_icon_trick = (ImageView) view.findViewById(R.id.iv_icon_trick);
            // The icon clicks go to this activity's onClick, which tells them apart by view id.
            initSelectControlModeListener(iv_icon_stick, iv_icon_finger, iv_icon_sensor, iv_icon_pod, iv_icon_trick);
        }
        mControlModePop.showAsDropDown(mTv_controlMode, -DensityUtil.dp2px(this, 45), DensityUtil.dp2px(this, 10));
    }

    /**
     * 选择相机模式
     */
    private void showSelectCameraModePop() {
        // Built once like the control-mode popup, then anchored under the camera-mode icon with
        // the same offsets.
        View view = View.inflate(this, R.layout.select_camera_mode_layout, null);
        if (mCameraModePop == null) {
            mCameraModePop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mCameraModePop.setFocusable(true);
            mCameraModePop.setOutsideTouchable(true);
            mCameraModePop.setBackgroundDrawable(new BitmapDrawable());
            ImageView iv_icon_photo_mode = (ImageView) view.findViewById(R.id.iv_icon_photo_mode);
            ImageView iv_icon_video_mode = (ImageView) view.findViewById(R.id.iv_icon_video_mode);
            initSelectControlModeListener(iv_icon_photo_mode, iv_icon_video_mode);
        }
        mCameraModePop.showAsDropDown(iv_camera_mode, -DensityUtil.dp2px(this, 45), DensityUtil.dp2px(this, 10));
    }

    /**
     * All five control-mode icons share the activity's onClick.
     */
    private void initSelectControlModeListener(ImageView iv_icon_stick, ImageView iv_icon_finger, ImageView iv_icon_sensor, ImageView iv_icon_pod, ImageView iv_icon_trick) {
        iv_icon_stick.setOnClickListener(this);
        iv_icon_finger.setOnClickListener(this);
        iv_icon_sensor.setOnClickListener(this);
        iv_icon_pod.setOnClickListener(this);
        iv_icon_trick.setOnClickListener(this);
    }

    /**
     * The two-argument overload wires the photo and video icons of the camera-mode popup.
     */
    private void initSelectControlModeListener(ImageView iv_icon_photo_mode, ImageView iv_icon_video_mode) {
        iv_icon_photo_mode.setOnClickListener(this);
        iv_icon_video_mode.setOnClickListener(this);
    }

    /**
     * 切换到录像模式
     */
    private void changeToVideoMode() {
        // The mode code is passed through to the camera as given. The icons and
        // currentCameradeMode change only when the camera accepts the switch.
        boolean b = CameraFunctionUtils.getInstance().changeTheCameraMode(4098, previewHandler);
        if (b) {
            currentCameradeMode = 0;
            rl_camera_mode.setBackground(getResources().getDrawable(R.drawable.record_start_circle));
            iv_camera_mode.setBackground(getResources().getDrawable(R.mipmap.ic_video_mode));
        }
    }

    /**
     * 切换到拍照模式
     */
    private boolean changeToPhotoMode() {
        // Returns the switch result so startPanoImage can abandon the panorama if the camera stays
        // in video mode.
        boolean b = CameraFunctionUtils.getInstance().changeTheCameraMode(4097, previewHandler);
        if (b) {
            currentCameradeMode = 1;
            rl_camera_mode.setBackground(getResources().getDrawable(R.drawable.photo_circle));
            iv_camera_mode.setBackground(getResources().getDrawable(R.mipmap.ic_camera_mode));
        }
        return b;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the low-power counter so the warning cadence restarts on the next instance.
        // curMode is set back to 0 before the previews are stopped.
        lowPowerCounter = 0;
        CameraFunctionUtils.getInstance().curMode = 0;
        CameraFunctionUtils.getInstance().stopAppPreviews();
        CameraFunctionUtils.getInstance().stopWifiCheck();
        // Matches the register in onCreate, so no further status frames reach this instance after
        // it is destroyed.
        EventBus.getDefault().unregister(this);
        // shutdownNow drops queued audio tasks and interrupts a running one. The recorder is then
        // released on this thread.
        executorService.shutdownNow();
        releaseAudioRecorder();
    }

    @Override
    public void onFingerPress(boolean isPress, int rudderType) {

    }

    @Override
    public void onNewSteeringWheelChanged(int rudderType, int degree, int progressX, int progressY) {
        // Both axes are clamped to the range 0 to 255. For example, progressX 300 becomes 255 and
        // progressY -5 becomes 0.
        if (progressX > 255) {
            progressX = 255;
        } else if (progressX < 0) {
            progressX = 0;
        }
        if (progressY > 255) {
            progressY = 255;
        } else if (progressY < 0) {
            progressY = 0;
        }
        // Rudder type 0 updates roll and throttle, and type 1 updates left and forward. All four
        // are then sent together, so the other stick's last values are sent again unchanged.
        switch (rudderType) {
            case 0:
                flyControlData.roll = progressX;
                flyControlData.throttle = progressY;
                break;
            case 1:
                flyControlData.left = progressX;
                flyControlData.forward = progressY;
                break;
            default:
                break;
        }
        flyControlData.setFlightData(flyControlData.left, flyControlData.forward, flyControlData.throttle, flyControlData.roll);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Direction buttons are press-and-hold. Press moves one channel 30 from rest (98 or 158)
        // and loops the vibration; release, or a cancelled touch, returns every channel to 128 and
        // stops it.
        switch (v.getId()){
            // iv_back is the backward arrow, not the screen's back button (iv_priview_back). Each
            // arrow returns true so it keeps receiving the gesture through to ACTION_UP.
            case R.id.iv_back:
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        flyControlData.setFlightData(128, 98, 128, 128);
                        vibrator.vibrate(vibarteTime, 0);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        flyControlData.setFlightData(128, 128, 128, 128);
                        vibrator.cancel();
                        break;
                }
                return true;
            case R.id.iv_forward:
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        flyControlData.setFlightData(128, 158, 128, 128);
                        vibrator.vibrate(vibarteTime, 0);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        flyControlData.setFlightData(128, 128, 128, 128);
                        vibrator.cancel();
                        break;
                }
                return true;
            case R.id.iv_left_direction://left
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        flyControlData.setFlightData(158, 128, 128, 128);
                        vibrator.vibrate(vibarteTime, 0);
                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        flyControlData.setFlightData(128, 128, 128, 128);
                        vibrator.cancel();
                        break;
                }
                return true;
            case R.id.iv_right_direction:
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        vibrator.vibrate(vibarteTime, 0);
                        flyControlData.setFlightData(98, 128, 128, 128);
                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        flyControlData.setFlightData(128, 128, 128, 128);
                        vibrator.cancel();
                        break;
                }
                return true;
            // The circle cases send one roll step on press and stop the looping vibration on
            // release. They do not send a neutral frame afterwards.
            case R.id.iv_left_circle:
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        flyControlData.setRollRightDegree();
                        vibrator.vibrate(vibarteTime, 0);
                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_UP:
                        vibrator.cancel();
                        break;
                }
                return true;
            case R.id.iv_right_circle:
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        flyControlData.setRollLeftDegree();
                        vibrator.vibrate(vibarteTime, 0);
                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_UP:
                        vibrator.cancel();
                        break;
                }
                return true;
        }
        // Touches on any other view are not consumed.
        return false;
    }

    /**
     * isPanoMode and panoCounter are written both on the main thread and on the download thread
     * started for message 11.
     */
    private boolean isTrackModeState = false;
    private boolean isPanoMode = false;
    private int panoCounter = 0;
    private ExecutorService executorService;
    private List<String> panoList;

    /**
     * 开始录制背景音频
     */
    private void startAudioRecord() {
        // Any earlier recorder is released first, so a new start never leaves a previous
        // MediaRecorder holding the microphone.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                releaseAudioRecorder();
                startToRecordAudio();
            }
        });
    }

    private void releaseAudioRecorder() {
        // Releasing and setting the field to null lets later calls skip a recorder that is already
        // gone.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * The recorder is created on the executor thread by startToRecordAudio and released by the
     * executor or by onDestroy.
     */
    private MediaRecorder mediaRecorder;

    /**
     * 停止录制音频
     */
    private void stopAudioRecord() {
        // The stop is queued behind any pending start on the same single-thread executor.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                stopToRecordAudio();
            }
        });
    }

    private boolean startToRecordAudio() {
        boolean isAudioSuccess = false;
        // Audio goes into the audio download folder on external storage, created if it is missing,
        // with a timestamped .aac file name.
        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppInfo.DOWNLOAD_PATH_AUDIO;
        File file = new File(absolutePath);
        if (!file.exists()) {
            FileOper.createDirectory(file.getAbsolutePath());
        }
        SimpleDateFormat myFormate = new SimpleDateFormat("yyyyMMdd_hhmmss", Locale.getDefault());
        String dateFormat = myFormate.format(new Date());
        File audio = new File(file, dateFormat + ".aac");
        if (!audio.exists()) {
            try {
                audio.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // MediaRecorder needs this order: source, then output format, then encoder and its
            // settings, then output file, then prepare() and finally start(). The settings give
            // stereo AAC at 44.1 kHz and 96 kbps in an ADTS stream.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(96000);
            mediaRecorder.setAudioChannels(2);
            mediaRecorder.setOutputFile(audio.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            isAudioSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
            isAudioSuccess = false;
        }
        return isAudioSuccess;
    }

    private boolean stopToRecordAudio() {
        boolean isStop = false;
        try {
            // stop() throws IllegalStateException when the recorder is not in a recording state.
            // In that case the exception is printed and the method returns false.
            mediaRecorder.stop();
            mediaRecorder.release();
            isStop = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            isStop = false;
        }
        return isStop;
    }
}
