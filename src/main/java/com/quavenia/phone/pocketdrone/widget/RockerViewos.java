/*
 * A joystick control that inflates rocker_layout, drags a small knob image inside a larger base
 * circle and reports each touch as an angle, a power and an 8-way direction. After the first
 * layout, a one-shot listener records the knob's screen position, both radii and the knob's rest
 * position. onTouch then uses these to offset the knob by the touch vector, capped at the base
 * radius, and separately clamps the view-local touch point into xPosition/yPosition. getAngle and
 * getPower store lastAngle and lastPower, which getDirection reads. In gyroscope mode the knob is
 * hidden, and pressing the G label vibrates, runs the wave animation, registers the sensor manager
 * and notifies the FingerPressListener until release.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.utils.MySensorManager;

public class RockerViewos extends RelativeLayout implements View.OnTouchListener {
    private View rootView;
    private ImageView iv_smallRound;
    private ImageView iv_bigRound;
    private ImageView iv_left;
    private ImageView iv_right;
    private TextView iv_top;
    private TextView iv_bottom;
    private WaveView waveView;
    private RelativeLayout rl_root;

    private float iv_smallRoundRadius;

    private NewSingleRudderListener listener;//摇杆监听回调

    private Context mContext;

    public static final long DEFAULT_LOOP_INTERVAL = 100;//默认的回调间隔时间毫秒
    /**
     * Vibrator pattern passed with repeat -1, so it plays once: wait 100 ms, vibrate 10 ms, pause
     * 100 ms, vibrate 80 ms.
     */
    private long[] vibarteTime =new long[]{100, 10, 100, 80};
    /**
     * Screen position of the knob's top-left corner, captured once in the first layout pass;
     * adding the knob radius gives the origin for the raw touch vector.
     */
    private int[] location = new int[2];
    private float smallRoundLocationX;
    private float smallRoundLocationY;
    private float ivCenterX;
    private float ivCenterY;
    /**
     * Centre of this view in local pixels. Integer division makes it a whole number, and it is
     * recomputed on every ACTION_DOWN.
     */
    float centerX;
    float centerY;
    /**
     * View-local touch point, pulled onto the base-circle edge when it lies farther than
     * iv_bigRoundRadius from the centre; getAngle and getPower read only these two fields.
     */
    float xPosition;
    float yPosition;
    /**
     * Knob offset from its rest centre, never longer than iv_bigRoundRadius; adding it to the rest
     * position gives the knob's drawn place.
     */
    private float criticalY; //绘制到的位置
    private float criticalX;
    private int rootView_location[] = new int[2];
    private int bigRound_location[] = new int[2];
    private int space;//摇杆之间在触点移动的距离
    private RelativeLayout rl_joystick;
    private boolean isReverse = false;//是否反向
    private boolean isRockerMode = true;//是否是摇杆模式false则为方向键模式
    private int locationFlag = 0;//0左摇杆1右摇杆
    private int coordinatesX = 0;//坐标系X轴  左摇杆 0左1右 右摇杆0左1右
    private int coordinatesY = 0;//坐标系Y轴  左摇杆0回1升 右摇杆0回1前
    private boolean lockYAxis = false;//锁定y轴
    private int rockType = 0;//0是左1是右

    private float iv_bigRoundRadius;
    private int iv_bigRoundWidth;

    private Vibrator vibrator;
    private MySensorManager mySensorManeger;

    private TextView mTv_g;
    String TAG="RockerViewos";

    public RockerViewos(Context context) {
        this(context,null);
    }

    public RockerViewos(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public RockerViewos(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context,attrs,defStyleAttr,0);
    }
    /**
     * Kept between calls so getAngle can keep the sign when the point lies straight below the
     * centre, and so getDirection can read the latest values.
     */
    private int lastAngle = 0;
    private int lastPower = 0;
    private boolean m_bLeft = true;

    /**
     * Degrees per radian, used by getAngle to convert the result of Math.atan.
     */
    private final double RAD = 57.2957795;// 360 / 2*PI 获取度数

    /**
     * True selects getLeftPower and keeps the vertical position when the finger lifts; false
     * selects radial power and recentres both axes on release.
     */
    public void setLeft(boolean left) {
        m_bLeft = left;
    }

    public RockerViewos(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    /**
     * Sizes are not known until layout, so the geometry fields stay zero until the global-layout
     * callback below has run once.
     */
    private void init(){
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        rootView = View.inflate(mContext, R.layout.rocker_layout, this);
        rl_root = (RelativeLayout) rootView.findViewById(R.id.rl_root);
        rl_joystick = (RelativeLayout) rootView.findViewById(R.id.rl_joystick);
        iv_top = (TextView) rootView.findViewById(R.id.iv_up);
        iv_bottom = (TextView) rootView.findViewById(R.id.iv_down);
        iv_left = (ImageView) rootView.findViewById(R.id.iv_left);
        iv_right = (ImageView) rootView.findViewById(R.id.iv_right);
        iv_smallRound = (ImageView) rootView.findViewById(R.id.iv_small);
        iv_bigRound = (ImageView) rootView.findViewById(R.id.iv_big);
        mTv_g = (TextView) rootView.findViewById(R.id.tv_g);
        this.setOnTouchListener(this);
        setOnTheFingerPressListener(mTv_g);
        waveView = (WaveView) rootView.findViewById(R.id.wave_view);
        waveView.setDuration(5000);
        waveView.setStyle(Paint.Style.FILL);
        waveView.setColor(getResources().getColor(com.zero.magicshow.R.color.quavenia_blue));
        waveView.setInterpolator(new LinearOutSlowInInterpolator());

        iv_smallRound.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the geometry is measured only after the
                // first layout and is not overwritten by later layouts.
                iv_smallRound.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                //获取小圆的绝对位置
                iv_smallRound.getLocationOnScreen(location);
                //获取大圆的绝对位置
                iv_bigRound.getLocationOnScreen(bigRound_location);
                //获取rootView绝对位置
                rl_root.getLocationOnScreen(rootView_location);

                //记录下底座摇杆的宽度，他们为正方形，宽高相等
                iv_bigRoundWidth = iv_bigRound.getWidth();
                //小圆的半径
                iv_smallRoundRadius = (float) (iv_smallRound.getWidth() *1.0 / 2);
                // Half of the base width; this is both the clamp radius for the knob and the
                // divisor in both power formulas.
                iv_bigRoundRadius = (float) (iv_bigRoundWidth * 1.0 / 2);
                //获取最初小圆的位置
                smallRoundLocationX = iv_smallRound.getX();
                smallRoundLocationY = iv_smallRound.getY();
                //获取最初小圆的中心位置
                ivCenterX = smallRoundLocationX + iv_smallRoundRadius;
                ivCenterY = smallRoundLocationY + iv_smallRoundRadius;
                //获取移动触点的偏移量
                space=bigRound_location[0] - rootView_location[0];
            }
        });
        // During construction the view has not been measured yet, so this gives 0; onTouch sets
        // the real centre on ACTION_DOWN.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
    }

    /**
     * 长按监听
     */
    private void setOnTheFingerPressListener(TextView textView){
        // Returning true consumes the whole gesture on the G label, so these touches do not reach
        // this view's own onTouch.
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        waveView.start();
                        vibrator.vibrate(vibarteTime,-1);
                        if (pressListener != null) {
                            pressListener.onFingerPress(true, locationFlag);
                        }
                        // The sensor manager exists only after isGMode(true), so until then a
                        // press just vibrates, animates and notifies.
                        if(mySensorManeger != null){
                            mySensorManeger.regSensor(mContext);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        waveView.stopImmediately();
                        if(mySensorManeger != null) {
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
    private FingerPressListener pressListener;//定义listener
    public void setOnFingerPressListener(FingerPressListener listener) {
        this.pressListener = listener;
    }


    /**
     * Receives true on press and false on release or cancel, together with locationFlag.
     */
    public interface FingerPressListener {
        void onFingerPress(boolean isPress, int slocationFlag);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float VectorRawX = 0;
        float VectorRawY = 0;
        double distance;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The centre is refreshed here because the values from init were taken before the
                // view had a size.
                centerX = getWidth() / 2;
                centerY = getHeight() / 2;
                vibrator.vibrate(vibarteTime,-1);
                //获取触点相对于小圆中心点的向量
                VectorRawX = event.getRawX() - (location[0] + iv_smallRoundRadius);
                VectorRawY = event.getRawY() - (location[1] + iv_smallRoundRadius);
                xPosition = event.getX();
                yPosition = event.getY();
                criticalX = VectorRawX;
                criticalY = VectorRawY;

                distance = Math.sqrt((xPosition - centerX) * (xPosition - centerX) + (yPosition - centerY) * (yPosition - centerY));
                if (distance > iv_bigRoundRadius) {
                    // Scales the offset onto the circle: with radius 50, a point at (60, 80) from
                    // the centre (distance 100) becomes (30, 40) before the centre is added back
                    // and the result is truncated to int.
                    xPosition = (int) ((xPosition - centerX) * iv_bigRoundRadius / distance + centerX);
                    yPosition = (int) ((yPosition - centerY) * iv_bigRoundRadius / distance + centerY);
                }

                // Comparing squared lengths avoids a square root. A vector inside the base circle
                // is used as is; a longer one is projected onto the circle edge.
                if (((Math.pow(VectorRawX, 2)) + (Math.pow(VectorRawY, 2))) > Math.pow(iv_bigRoundRadius, 2)) {
                    //在圆外
                    float tempAngle;
                    double angleWithRad;
                    // atan only covers -90..90 degrees, so 180 is added for a negative x. For
                    // (-30, 40), atan gives -53.13, the sum is 126.87 degrees, and with radius 25
                    // the capped offset is (-15, 20). If x is 0, the division gives ±Infinity and
                    // the angle becomes ±90.
                    tempAngle = (float) (180 * Math.atan(VectorRawY / VectorRawX) / 3.141592653589793D);
                    if (VectorRawX < 0)
                        tempAngle += 180;
                    angleWithRad = (float) (tempAngle * 3.141592653589793D / 180);
                    criticalX = (float) (Math.cos(angleWithRad) * iv_bigRoundRadius);
                    criticalY = (float) (Math.sin(angleWithRad) * iv_bigRoundRadius);
                }

                if (onJoystickMoveListener != null) {
                    onJoystickMoveListener.onValueChanged(getAngle(), getPower(), getDirection());
                }

                // A zero-duration animation places the knob at once: its top-left becomes the rest
                // top-left plus criticalX/criticalY.
                iv_smallRound.animate().x(criticalX + ivCenterX - iv_smallRoundRadius).y(criticalY + ivCenterY - iv_smallRoundRadius).setDuration(0).start();
                break;
            case MotionEvent.ACTION_MOVE:
                event.getRawX();
                //获取触点相对于小圆中心点的向量
                VectorRawX = event.getRawX() - (location[0] + iv_smallRoundRadius);
                VectorRawY = event.getRawY() - (location[1] + iv_smallRoundRadius);
                xPosition = event.getX();
                yPosition = event.getY();
                Log.d(TAG,"ACTION_MOVE: xPosition:"+xPosition+"yPosition:"+yPosition+"centerX:"+centerX+"centerY:"+centerY);
                distance = Math.sqrt((xPosition - centerX) * (xPosition - centerX) + (yPosition - centerY) * (yPosition - centerY));
                if (distance > iv_bigRoundRadius) {
                    xPosition = (int) ((xPosition - centerX) * iv_bigRoundRadius / distance + centerX);
                    yPosition = (int) ((yPosition - centerY) * iv_bigRoundRadius / distance + centerY);
                }
                Log.d(TAG,"iv_bigRoundRadius:"+iv_bigRoundRadius+"abs:"+distance);
                criticalX = VectorRawX;
                criticalY = VectorRawY;
                // The pattern restarts on every move event while the finger drags.
                vibrator.vibrate(vibarteTime, -1);
                if (((Math.pow(VectorRawX, 2)) + (Math.pow(VectorRawY, 2))) > Math.pow(iv_bigRoundRadius, 2)) {
                    //在圆外
                    float tempAngle;
                    double angleWithRad;
                    tempAngle = (float) (180 * Math.atan(VectorRawY / VectorRawX) / 3.141592653589793D);
                    if (VectorRawX < 0)
                        tempAngle += 180;
                    angleWithRad = (float) (tempAngle * 3.141592653589793D / 180);
                    criticalX = (float) (Math.cos(angleWithRad) * iv_bigRoundRadius);
                    criticalY = (float) (Math.sin(angleWithRad) * iv_bigRoundRadius);
                }

                iv_smallRound.animate().x(criticalX + ivCenterX - iv_smallRoundRadius).y(criticalY + ivCenterY - iv_smallRoundRadius).setDuration(0).start();
                if (onJoystickMoveListener != null) {
                    onJoystickMoveListener.onValueChanged(getAngle(), getPower(), getDirection());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                xPosition = event.getX();
                yPosition = event.getY();
                distance = Math.sqrt((xPosition - centerX) * (xPosition - centerX) + (yPosition - centerY) * (yPosition - centerY));
                if (distance > iv_bigRoundRadius) {
                    xPosition = (int) ((xPosition - centerX) * iv_bigRoundRadius / distance + centerX);
                    yPosition = (int) ((yPosition - centerY) * iv_bigRoundRadius / distance + centerY);
                }
                // With lockYAxis set, only x snaps back on release and the knob keeps its current
                // vertical place.
                if (lockYAxis) {
                    iv_smallRound.animate().x(smallRoundLocationX).setDuration(0).start();
                } else {
                    iv_smallRound.animate().x(smallRoundLocationX).y(smallRoundLocationY).setDuration(0).start();
                }
                // The reported point is recentred before the final callbacks; the left stick keeps
                // its y, so its power can stay above 0 after release.
                xPosition = (int) centerX;
                if (!m_bLeft) {
                    yPosition = (int) centerY;
                }
                if (onJoystickMoveListener != null) {
                    onJoystickMoveListener.onValueChanged(getAngle(), getPower(), getDirection());
                    Log.d(TAG,"xPosition:"+xPosition+"yPosition:"+yPosition);
                    // The release values are sent three times, 20 ms apart; the touch callback
                    // runs on the main thread, so these sleeps hold it for about 40 ms.
                    try {
                        Thread.sleep(20);
                        Log.d(TAG,"1");
                        onJoystickMoveListener.onValueChanged(getAngle(), getPower(), getDirection());
                        Thread.sleep(20);
                        Log.d(TAG,"2");
                        onJoystickMoveListener.onValueChanged(getAngle(), getPower(), getDirection());

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Stops any pattern still playing from earlier down or move events.
                vibrator.cancel();
                break;
        }
        return true;
    }

    public void setRockeType(int type){
        rockType = type;
    }

    /**
     * 摇杆监听回调接口
     */
    public interface NewSingleRudderListener{
        void onNewSteeringWheelChanged(int angle, int power, int direction,int slocationFlag);
    }

    /**
     * 设置摇杆监听
     */
    public void setSingleRudderListener(NewSingleRudderListener listener){
        this.listener = listener;
    }

    /**
     * 判断是摇动摇杆 还是陀螺仪
     */
    public void isGMode(boolean isg){
        // true hides the joystick and shows the G label and the wave view; false does the
        // opposite. The sensor manager is created once and kept across mode switches.
        if(isg){
            rl_joystick.setVisibility(GONE);
            mTv_g.setVisibility(VISIBLE);
            waveView.setVisibility(VISIBLE);
            if(mySensorManeger == null){
                mySensorManeger = new MySensorManager();
            }
        }else {
            rl_joystick.setVisibility(VISIBLE);
            mTv_g.setVisibility(GONE);
            waveView.setVisibility(GONE);
        }

    }

    /**
     * 锁定y轴
     */
    public void setLockYAxis(boolean lockYAxis){
        this.lockYAxis = lockYAxis;
    }

    /**
     * 设置反向
     */
    public void setReverse(boolean isReverse){
        this.isReverse = isReverse;
    }



    /**
     * 获取角度
     */
    private int getAngle() {
        // Screen y grows downward, so the angle is measured clockwise from straight up: 0 up, 90
        // right, -90 left, ±180 down. Example: dx=10, dy=-10 gives atan(-1) = -45, plus 90 = 45;
        // dx=-10, dy=10 gives -45 - 90 = -135.
        if (xPosition > centerX) {
            if (yPosition < centerY) {
                lastAngle = (int) (RAD * Math.atan((yPosition - centerY) / (xPosition - centerX)) + 90);
            } else if (yPosition > centerY) {
                lastAngle = (int) (RAD * Math.atan((yPosition - centerY) / (xPosition - centerX))) + 90;
            } else {
                lastAngle = 90;
            }
        } else if (xPosition < centerX) {
            if (yPosition < centerY) {
                lastAngle = (int) (RAD * Math.atan((yPosition - centerY) / (xPosition - centerX)) - 90);
            } else if (yPosition > centerY) {
                lastAngle = (int) (RAD * Math.atan((yPosition - centerY) / (xPosition - centerX))) - 90;
            } else {
                lastAngle = -90;
            }
        } else {
            // On the vertical axis atan cannot be used. A point above the centre, or exactly at
            // it, gives 0; a point below gives 180 or -180, keeping the sign of the previous
            // angle.
            if (yPosition <= centerY) {
                lastAngle = 0;
            } else {
                if (lastAngle < 0) {
                    lastAngle = -180;
                } else {
                    lastAngle = 180;
                }

            }
        }
        return lastAngle;
    }

    /**
     * 获取力量
     */
    private int getPower() {
        // The result is also stored in lastPower, which getDirection reads.
        if(m_bLeft) {
            return lastPower = getLeftPower();
        }else {
            // Radial distance as a share of the base radius, scaled to 0..256; for example, half
            // the radius gives 128.
            return lastPower = (int) (256 * Math.sqrt((xPosition - centerX) * (xPosition - centerX) + (yPosition - centerY) * (yPosition - centerY)) / iv_bigRoundRadius);
        }
    }


    private int getLeftPower() {
        // Measures vertical distance from a baseline that lies a knob radius plus a base diameter
        // below the view's top. With bigR=100 and smallR=20, y=220 gives 0 and y=20 gives
        // 256*200/200 = 256.
        return Math.round((256 *Math.abs(yPosition - iv_smallRoundRadius - iv_bigRoundRadius * 2))/ (iv_bigRoundRadius*2));
    }

    private int getDirection() {
        // An idle point (angle 0, power 0) reports direction 0. This relies on getAngle and
        // getPower having just updated the fields, which the left-to-right argument order of
        // onValueChanged ensures.
        if(lastPower == 0 && lastAngle == 0) {
            return 0;
        }

        int direction = 0;
        int offset_angle;

        // Converts the clockwise-from-up angle into a counterclockwise-from-right angle in 0..360:
        // 0 (up) becomes 90, 90 (right) becomes 0, -90 (left) becomes 180, and ±180 (down) becomes
        // 270.
        if (lastAngle <= 0) {
            offset_angle = 90 + lastAngle * -1;
        } else {
            if (lastAngle <= 90) {
                offset_angle = 90 - lastAngle;
            } else {
                offset_angle = 360 - (lastAngle - 90);
            }
        }
        // Adding 22 (integer 45/2) centres 45-degree sectors on each compass point, which are then
        // numbered from 1. Right gives 1, up (90) gives 112/45 + 1 = 3, left gives 5 and down
        // gives 7; 45 gives 67/45 + 1 = 2.
        direction = (offset_angle + 45 / 2) / 45;
        direction = direction + 1;
        // An offset of 338 or more rounds up to sector 9, which is folded back into sector 1
        // (right).
        return direction >8 ? 1 : direction;
    }

    private OnJoystickMoveListener onJoystickMoveListener;
    private long loopInterval = DEFAULT_LOOP_INTERVAL;
    /**
     * 设置摇杆的监听 以及间隔时间
     */
    public void setOnJoystickMoveListener(OnJoystickMoveListener listener, long repeatInterval) {
        // Replaces any earlier listener; passing null stops the move callbacks, because every call
        // site checks for null.
        this.onJoystickMoveListener = listener;
        this.loopInterval = repeatInterval;
    }

    /**
     * 摇杆回调接口
     */
    public interface OnJoystickMoveListener {
        void onValueChanged(int angle, int power, int direction);
    }

}
