/*
 * A drone-control stick: touches anywhere on this layout drag a knob image inside a round base,
 * and each move becomes a pair of scaled integers sent to a NewSingleRudderListener with the
 * rockType set by the caller. The screen positions and sizes the maths needs are captured once,
 * after the first layout pass, so touches before that see zero geometry. isGMode swaps the stick
 * for a press button (mTv_g with a WaveView). Pressing it starts the wave, vibrates, registers a
 * MySensorManager and notifies the FingerPressListener, and releasing undoes this. Reverse and
 * Y-lock flags change how MOVE and release values are computed.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.utils.MySensorManager;

public class NewJoystickView extends RelativeLayout implements View.OnTouchListener {
    /**
     * Width of the base in pixels and the divisor that scales a pixel offset into the output
     * range, so the layout listener must set it before any MOVE.
     */
    private int iv_bigRoundWidth;
    private TextView mTv_g;
    private float iv_smallRoundRadius;
    /**
     * 反转为True
     */
    private boolean isReverse = false;
    /**
     * True为摇杆模式，False为陀螺仪模式
     */
    private boolean isRockerMode = true;
    private WaveView waveView;
    private Context mContext;
    /**
     * The knob's resting top-left within its parent, restored on release, and the knob offset last
     * drawn, which is clamped onto the base's rim.
     */
    private float smallRoundLocationX, smallRoundLocationY, criticalX, criticalY;
    private ImageView iv_top, iv_bottom, iv_left, iv_right, iv_smallRound, iv_bigRound;
    private float ivCenterX, ivCenterY, iv_bigRoundRadius;
    private int space;
    private RelativeLayout rl_root, rl_joystick;
    private FingerPressListener pressListener;
    /**
     * Passed unchanged to every onFingerPress call; nothing in this class changes it from 0.
     */
    private int locationFlag = 0;
    /**
     * Last values sent on MOVE; they survive release so that a Y-locked release can repeat the
     * last Y.
     */
    private int coordinatesX = 0, coordinatesY = 0;
    /**
     * Screen positions (x, y) of the knob, the root and the base, filled in once by the layout
     * listener; touch offsets are measured from the knob's resting spot here, not from where it
     * has been dragged.
     */
    private int[] location = new int[2];
    private int[] rootView_location = new int[2];
    private int[] bigRound_location = new int[2];
    private Vibrator vibrator;
    /**
     * Vibration pattern in milliseconds, alternating off and on, played once (repeat index -1) on
     * each DOWN and MOVE and on a gyro-button press.
     */
    private long[] vibarteTime = new long[]{100, 10, 100, 80};
    private NewSingleRudderListener listener;
    private MySensorManager mySensorManeger;
    private boolean lockYAxis = false;

    private int rockType = 0;

    public NewJoystickView(Context context) {
        this(context, null);
    }

    public NewJoystickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewJoystickView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NewJoystickView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    private void init() {
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // 加载自定义布局
        View rootView = View.inflate(mContext, R.layout.newjoystick_layout, this);
        rl_root = rootView.findViewById(R.id.rl_root);
        rl_joystick = rootView.findViewById(R.id.rl_joystick);
        iv_top = rootView.findViewById(R.id.iv_up);
        iv_bottom = rootView.findViewById(R.id.iv_down);
        iv_left = rootView.findViewById(R.id.iv_left);
        iv_right = rootView.findViewById(R.id.iv_right);
        iv_smallRound = rootView.findViewById(R.id.iv_small);
        iv_bigRound = rootView.findViewById(R.id.iv_big);
        mTv_g = rootView.findViewById(R.id.tv_g);
        setOnTouchListener(this);
        setOnTheFingerPressListener(mTv_g);
        waveView = rootView.findViewById(R.id.wave_view);
        // 配置水波纹
        waveView.setDuration(5000);
        waveView.setStyle(Paint.Style.FILL);
        waveView.setColor(getResources().getColor(com.zero.magicshow.R.color.quavenia_blue));
        waveView.setInterpolator(new LinearOutSlowInInterpolator());
        // Geometry is read only after layout, when sizes and screen positions are real; the
        // listener removes itself so it runs once and later layout passes cannot overwrite the
        // resting values.
        iv_smallRound.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                iv_smallRound.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                iv_smallRound.getLocationOnScreen(location);
                iv_bigRound.getLocationOnScreen(bigRound_location);
                rl_root.getLocationOnScreen(rootView_location);
                iv_bigRoundWidth = iv_bigRound.getWidth();
                // Radii are half the widths, so both images are treated as round; for example, a
                // 200-pixel base gives radius 100.
                iv_smallRoundRadius = (float) (iv_smallRound.getWidth() * 1.0 / 2);
                iv_bigRoundRadius = (float) (iv_bigRoundWidth * 1.0 / 2);

                smallRoundLocationX = iv_smallRound.getX();
                smallRoundLocationY = iv_smallRound.getY();
                // Resting centre of the knob in parent coordinates; animate().x/y later place the
                // knob's top-left at this centre plus the offset minus the radius.
                ivCenterX = smallRoundLocationX + iv_smallRoundRadius;
                ivCenterY = smallRoundLocationY + iv_smallRoundRadius;
                // Horizontal gap between root and base on screen; MOVE subtracts it on both axes
                // when scaling.
                space = bigRound_location[0] - rootView_location[0];

            }
        });

    }

    /**
     * Gyro-button handler: DOWN starts the wave, vibration and sensor, and UP or CANCEL stops
     * them; both report the press state to pressListener.
     */
    private void setOnTheFingerPressListener(TextView view) {
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        waveView.start();
                        vibrator.vibrate(vibarteTime, -1);
                        if (pressListener != null) {
                            pressListener.onFingerPress(true, locationFlag);
                        }
                        // The sensor manager exists only after isGMode(true), so before that no
                        // sensor is registered.
                        if (mySensorManeger !=null){
                            mySensorManeger.regSensor(mContext);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        waveView.stopImmediately();
                        if (mySensorManeger !=null){
                            mySensorManeger.unRegSensor();
                        }
                        if (pressListener != null) {
                            pressListener.onFingerPress(false, locationFlag);
                        }
                        break;
                }
                return true;
            }
        });
    }

    public void setOnFingerPressListener(FingerPressListener pressListener) {
        this.pressListener = pressListener;
    }

    /**
     * 设置四个图标的资源id
     */
    public void setFourIcon(int topId, int bottomId, int leftId, int rightId) {
        iv_top.setBackgroundResource(topId);
        iv_bottom.setBackgroundResource(bottomId);
        iv_left.setBackgroundResource(leftId);
        iv_right.setBackgroundResource(rightId);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every event so that MOVE and UP follow a DOWN. Only MOVE and UP (or CANCEL)
        // notify the listener; DOWN only places the knob.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                vibrator.vibrate(vibarteTime, -1);
                // Offset of the finger from the knob's resting centre on screen; for example, with
                // the knob at screen (300, 500) and radius 40, a touch at (390, 540) gives (50,
                // 0).
                float downEventX = event.getRawX() - (location[0] + iv_smallRoundRadius);
                float downEventY = event.getRawY() - (location[1] + iv_smallRoundRadius);
                criticalX = downEventX;
                criticalY = downEventY;
                // Outside the base, the knob goes on the rim in the finger's direction. atan gives
                // -90..90 degrees, so 180 is added when x is negative to reach the left half; for
                // example, offset (-200, 0) with radius 100 gives 180 degrees and rim point (-100,
                // 0).
                if ((Math.pow(downEventX, 2) + Math.pow(downEventY, 2)) > Math.pow(iv_bigRoundRadius, 2)) {
                    float atan = (float) (180 * (Math.atan(downEventY / downEventX)) / Math.PI);
                    if (downEventX < 0) {
                        atan += 180;
                    }
                    float radian = (float) (Math.PI * atan / 180);
                    if (Math.abs(downEventX) > iv_bigRoundRadius) {
                        downEventX = iv_bigRoundRadius * (Math.abs(downEventX) / downEventX);
                    }
                    if (Math.abs(downEventY) > iv_bigRoundRadius) {
                        downEventY = iv_bigRoundRadius * (Math.abs(downEventY) / downEventY);
                    }
                    criticalX = (float) (iv_bigRoundRadius * Math.cos(radian));
                    criticalY = (float) (iv_bigRoundRadius * Math.sin(radian));
                }
                // setDuration(0) makes the move immediate, placing the knob at its resting
                // top-left plus the offset.
                iv_smallRound.animate().x(criticalX + ivCenterX - iv_smallRoundRadius).y(criticalY + ivCenterY - iv_smallRoundRadius).setDuration(0).start();
                break;
            case MotionEvent.ACTION_MOVE:
                //RawX： 手指到屏幕左方的距离
                float moveEventX = event.getRawX();
                //RawY： 手指到屏幕上方的距离
                moveEventX = event.getRawX() - (location[0] + iv_smallRoundRadius);
                float moveEventY = event.getRawY() - (location[1] + iv_smallRoundRadius);
                criticalX = moveEventX;
                criticalY = moveEventY;
                vibrator.vibrate(vibarteTime, -1);
                if ((Math.pow(moveEventX, 2) + Math.pow(moveEventY, 2)) > Math.pow(iv_bigRoundRadius, 2)) {
                    float atan = (float) (180 * (Math.atan(moveEventY / moveEventX)) / Math.PI);
                    if (moveEventX < 0) {
                        atan += 180;
                    }
                    float radian = (float) (Math.PI * atan / 180);
                    // For the output values, the raw offsets are clamped per axis to ±radius, so
                    // outside the circle the values follow a square while the knob follows the
                    // rim; for example, a finger at (200, 200) with radius 100 reports offsets
                    // (100, 100) while the knob is drawn at about (71, 71).
                    if (Math.abs(moveEventX) > iv_bigRoundRadius) {
                        moveEventX = iv_bigRoundRadius * (Math.abs(moveEventX) / moveEventX);
                    }
                    if (Math.abs(moveEventY) > iv_bigRoundRadius) {
                        moveEventY = iv_bigRoundRadius * (Math.abs(moveEventY) / moveEventY);
                    }
                    criticalX = (float) (iv_bigRoundRadius * Math.cos(radian));
                    criticalY = (float) (iv_bigRoundRadius * Math.sin(radian));
                }
                iv_smallRound.animate().x(criticalX + ivCenterX - iv_smallRoundRadius).y(criticalY + ivCenterY - iv_smallRoundRadius).setDuration(0).start();
                // Offset plus (ivCenterX - space) is scaled by 256/width. If that term equals the
                // base radius (say 100 with width 200), offset 0 gives X 128 and Y 255 - 128 =
                // 127, and offset -100 gives X 0 and Y 255, so up raises Y. Reverse inverts only
                // X; the Y formula is the same in both branches.
                if (isReverse) {
                    coordinatesX = (int) (255 - (256.0 / iv_bigRoundWidth) * (moveEventX + ivCenterX - space));
                    coordinatesY = (int) (255 - (256.0 / iv_bigRoundWidth) * (moveEventY + ivCenterY - space));
                } else {
                    coordinatesX = (int) (256.0 / iv_bigRoundWidth * (moveEventX + ivCenterX - space));
                    coordinatesY = (int) (255 - (256.0 / iv_bigRoundWidth) * (moveEventY + ivCenterY - space));
                }
                if (listener != null) {
                    listener.onNewSteeringWheelChanged(rockType, 0, coordinatesX, coordinatesY);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // With the Y axis locked, only X recentres. The last Y is kept and reported with X
                // = 128, for this stick's rockType as on MOVE.
                if (lockYAxis) {
                    iv_smallRound.animate().x(smallRoundLocationX).setDuration(0).start();
                    if (listener != null) {
                        listener.onNewSteeringWheelChanged(rockType, 0, 128, coordinatesY);
                    }
                } else {
                    iv_smallRound.animate().x(smallRoundLocationX).y(smallRoundLocationY).setDuration(0).start();
                    if (listener != null) {
                        listener.onNewSteeringWheelChanged(rockType, 0, 128, 128);
                    }
                }
                // Stops any vibration pattern still playing from the last DOWN or MOVE.
                vibrator.cancel();
                break;
        }
        return true;
    }

    /**
     * Passed as the direction argument of every onNewSteeringWheelChanged call from this view.
     */
    public void setRockeType(int rockeType) {
        this.rockType = rockeType;
    }

    /**
     * 摇杆监听接口
     */
    public interface NewSingleRudderListener {
        /**
         * From this class, direction carries rockType, number is always 0, and the last two are
         * the scaled values, not pixels.
         */
        void onNewSteeringWheelChanged(int direction, int number, int moveEventX, int moveEventY);
    }

    public void setSingleRudderListener(NewSingleRudderListener listener) {
        this.listener = listener;
    }

    /**
     * Gyro mode hides the stick and shows the press button and wave; the sensor manager is created
     * on first entry and kept when switching back.
     */
    public void isGMode(boolean b) {
        if (b) {
            //显示陀螺仪
            rl_joystick.setVisibility(GONE);
            mTv_g.setVisibility(VISIBLE);
            waveView.setVisibility(VISIBLE);
            if (mySensorManeger == null){
                mySensorManeger = new MySensorManager();
            }
        } else {
            //显示摇杆
            rl_joystick.setVisibility(VISIBLE);
            mTv_g.setVisibility(GONE);
            waveView.setVisibility(GONE);
        }
    }

    /**
     * 是否锁定Y轴
     */
    public void setLockYAxis(boolean lockYAxis) {
        this.lockYAxis = lockYAxis;
    }

    /**
     * 设置是否反转
     *
     * @param reverse 反转为true
     */
    public void setReverse(boolean reverse) {
        isReverse = reverse;
    }

    /**
     * Receives true on press and false on release or cancel of the gyro button, together with
     * locationFlag.
     */
    public interface FingerPressListener {
        void onFingerPress(boolean isPress, int flag);
    }
}
