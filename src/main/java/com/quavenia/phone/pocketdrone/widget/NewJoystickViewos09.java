/*
 * Draws an on-screen stick: a small knob image that follows the finger inside a larger ring, plus
 * a separate press-and-hold mode. Touches on the whole view move the knob, clamped to the ring
 * radius, and also track a finger point clamped to a circle around the view's centre. getAngle,
 * getPower and getDirection turn that point into the three values pushed to the
 * OnJoystickMoveListener on down, move and release. Knob geometry is captured once by the global
 * layout listener set in init, so touches before the first layout see zero radii and offsets. In G
 * mode the stick is hidden, and presses on the text view drive the wave animation, vibration, a
 * sensor manager and the FingerPressListener instead.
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

/**
 * new control rocker
 */

public class NewJoystickViewos09 extends RelativeLayout implements View.OnTouchListener {
    /** default draw interval */
    public static final long DEFAULT_LOOP_INTERVAL = 100;

    private View rootView;
    private Context mContext;
    private ImageView iv_top;
    private ImageView iv_bottom;
    private ImageView iv_left;
    private ImageView iv_right;
    private ImageView iv_smallRound;
    private ImageView iv_bigRound;
    /**
     * Knob's layout position inside its parent (getX/getY) at first layout; release animates the
     * knob back to it.
     */
    private float smallRoundLocationX;
    private float smallRoundLocationY;
    /**
     * Half the measured widths of the knob and ring images; the ring radius is the clamp limit for
     * both the knob offset and the tracked finger point.
     */
    private float iv_smallRoundRadius;
    private float iv_bigRoundRadius;
    private int iv_bigRoundWidth;

    /**
     * Optional; G-mode presses still animate and vibrate when it is null.
     */
    private FingerPressListener pressListener;
    private Vibrator vibrator;
    private WaveView waveView;
    private RelativeLayout rl_joystick;
    private RelativeLayout rl_root;

    /**
     * Horizontal screen offset of the ring's left edge from rl_root, set at first layout.
     */
    private int space;
    private boolean lockYAxis;
    private TextView mTv_g;
    private NewSingleRudderListener listener;
    /**
     * Created the first time G mode is switched on; until then the press handler skips sensor
     * registration and unregistration.
     */
    private MySensorManager mySensorManeger;

    // get the left-up coordinates of iv_smallRound
    private int[] location = new int[2];
    /**
     * Screen positions of rl_root and the ring at first layout, used here only to derive space.
     */
    private int[] rootView_location = new int[2];
    private int[] bigRound_location = new int[2];
    // Center point of circles
    private float ivCenterX;
    /**
     * ivCenterX/ivCenterY hold the knob's centre in parent coordinates at first layout; the knob
     * is drawn at this centre plus the clamped offset.
     */
    private float ivCenterY;

    private boolean isReverse=false;
    //control mode : rocker mode and somatosensory mode
    private boolean isRockerMode = true;
    /**
     * Passed unchanged to both press-listener calls; nothing in this class assigns it, so it stays
     * 0.
     */
    private int locationFlag=0;

    private int coordinatesX=0;
    private int coordinatesY=0;

    /**
     * Receives angle, power and direction from onTouch; when null, onTouch skips reporting
     * entirely.
     */
    private RockerViewos.OnJoystickMoveListener onJoystickMoveListener;
    /**
     * Left mode (the default) derives power from the vertical finger position alone and keeps the
     * last Y on release, so the reported power stays where the finger left it; right mode measures
     * power from the centre and recentres both axes.
     */
    public void setLeft(boolean m_bLeft) {
        this.m_bLeft = m_bLeft;
    }

    /* the center point of  big circle */
    float centerX ;
    /* the center point of  big circle */
    float centerY ;
    /* the position of finger */
    float xPosition ;
    /**
     * Finger point in this view's coordinates; when farther than the ring radius from
     * centerX/centerY it is pulled onto that circle and truncated to whole pixels. getAngle and
     * getPower read it.
     */
    float yPosition ;
    /**
     * Knob offset from its resting centre in screen pixels, after clamping to the ring radius.
     */
    private float criticalX;
    private float criticalY;
    /**loop interval */
    private long loopInterval = DEFAULT_LOOP_INTERVAL;
    private int rockType=0;
    String TAG = "NewJoystickViewos09";
    /**
     * Vibrator pattern of alternating off and on durations in milliseconds, starting with a wait;
     * every vibrate call passes -1, so it plays once without repeating.
     */
    private long[] vibarteTime = {100, 10, 100, 80};

    public NewJoystickViewos09(Context context,
                           AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }
    public NewJoystickViewos09(Context context) {
        this(context, null);
    }
    public NewJoystickViewos09(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public NewJoystickViewos09(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }



    /**
     * findViewById results are used without null checks, so newjoystick_layout must contain each
     * id looked up here.
     */
    private void init() {
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        rootView = View.inflate(mContext, R.layout.newjoystick_layout, this);
        rl_root = (RelativeLayout) rootView.findViewById(R.id.rl_root);
        rl_joystick = (RelativeLayout) rootView.findViewById(R.id.rl_joystick);
        iv_top = (ImageView) rootView.findViewById(R.id.iv_up);
        iv_bottom = (ImageView) rootView.findViewById(R.id.iv_down);
        iv_left = (ImageView) rootView.findViewById(R.id.iv_left);
        iv_right = (ImageView) rootView.findViewById(R.id.iv_right);
        iv_smallRound = (ImageView) rootView.findViewById(R.id.iv_small);
        iv_bigRound = (ImageView) rootView.findViewById(R.id.iv_big);
        mTv_g = (TextView) rootView.findViewById(R.id.tv_g);
        // The view listens to its own touches, so onTouch below handles every event that reaches
        // the stick area.
        setOnTouchListener(this);
        setOnTheFingerPressListener(mTv_g);
        waveView = (WaveView) rootView.findViewById(R.id.wave_view);
        waveView.setDuration(5000);
        waveView.setStyle(Paint.Style.FILL);
        waveView.setColor(getResources().getColor(com.zero.magicshow.R.color.quavenia_blue));
        waveView.setInterpolator(new LinearOutSlowInInterpolator());

        // Measure the rocker once, after the first layout pass
        iv_smallRound.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the measurements run only once; later layout changes do not
                // refresh them.
                iv_smallRound.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                iv_smallRound.getLocationOnScreen(location);
                iv_bigRound.getLocationOnScreen(bigRound_location);
                rl_root.getLocationOnScreen(rootView_location);
                iv_bigRoundWidth = iv_bigRound.getWidth();
                iv_smallRoundRadius = (float) (iv_smallRound.getWidth() * 1.0 / 2);
                iv_bigRoundRadius =  (float) (iv_bigRoundWidth * 1.0 / 2);
                smallRoundLocationX = iv_smallRound.getX();
                smallRoundLocationY = iv_smallRound.getY();
                ivCenterX = smallRoundLocationX + iv_smallRoundRadius;
                ivCenterY = smallRoundLocationY + iv_smallRoundRadius;
                space = bigRound_location[0] - rootView_location[0];
            }
        });
    }


    /**
     * G-mode handler. Down starts the wave, vibrates, reports a press and registers sensors; up or
     * cancel stops the wave, unregisters sensors and reports a release. Returning true keeps the
     * rest of the gesture coming to this handler.
     */
    private void setOnTheFingerPressListener(TextView mTv_g) {
        mTv_g.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        waveView.start();
                        vibrator.vibrate(vibarteTime, -1);
                        if (pressListener != null) {
                            pressListener.onFingerPress(true, locationFlag);
                        }
                        if (mySensorManeger != null) {
                            mySensorManeger.regSensor(mContext);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        waveView.stopImmediately();
                        if (mySensorManeger != null) {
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

    /**
     *set listener
     * @param pressListener
     */
    public void setOnFingerPressListener(FingerPressListener pressListener) {
        this.pressListener = pressListener;
    }


    /**
     * set top, bottom, left, right background resources
     * @param top   top background resources
     * @param bottom bottom background resources
     * @param left   left background resources
     * @param right  right background resources
     */
    public void setFourIcon(int top, int bottom, int left, int right) {
        iv_top.setBackgroundResource(top);
        iv_bottom.setBackgroundResource(bottom);
        iv_left.setBackgroundResource(left);
        iv_right.setBackgroundResource(right);
    }

    private boolean m_bLeft = true;
    /**
     * Every event is consumed, so this view keeps receiving the gesture. The knob and the reported
     * values use separate frames: the knob uses raw screen coordinates relative to the knob's
     * first-layout screen position, while the values use this view's local coordinates relative to
     * its centre.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float xposition_stick ;
        float yposition_stick ;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                vibrator.vibrate(vibarteTime, -1);
                // Offset of the finger from the knob's original on-screen centre.
                xposition_stick = event.getRawX() - (location[0] + iv_smallRoundRadius);
                yposition_stick = event.getRawY() - (location[1] + iv_smallRoundRadius);
                criticalX = xposition_stick;
                criticalY = yposition_stick;
                xPosition = event.getX();
                yPosition = event.getY();
                // The centre is set only on down and reused by move and release; integer division
                // drops the half pixel, so a width of 301 gives 150.
                centerX = getWidth()/2;
                centerY = getHeight()/2;
                double abs = Math.sqrt((xPosition - centerX)*(xPosition - centerX) + (yPosition - centerY)*(yPosition - centerY));
                // Pulls the point back onto the ring along the same line. Example: centre
                // (150,150), radius 100 and a finger at (350,150) give abs 200 and the point
                // (250,150).
                if(abs>iv_bigRoundRadius){
                    xPosition = (int) ((xPosition - centerX)*iv_bigRoundRadius/abs +centerX);
                    yPosition = (int) ((yPosition - centerY)*iv_bigRoundRadius/abs +centerY);
                }
                // atan alone covers only -90..90 degrees, so 180 is added when x is negative.
                // Example: offset (-300,0) with radius 100 gives 0+180 degrees and a knob offset
                // of about (-100,0). When x is 0, y/x is an infinite float and atan yields ±90
                // degrees, which is still the right direction.
                if (Math.pow(xposition_stick, 2) + Math.pow(yposition_stick, 2) > Math.pow(iv_bigRoundRadius, 2)) {
                    float atan = (float) (180
                            * Math.atan(yposition_stick / xposition_stick) / Math.PI);
                    if (xposition_stick < 0) {
                        atan = atan + 180;
                    }
                    double rad = (float) (atan * Math.PI / 180);
                    criticalX = (float) (iv_bigRoundRadius * Math.cos(rad));
                    criticalY = (float) (iv_bigRoundRadius * Math.sin(rad));
                }
                // A zero-duration animation places the knob's top-left at once: resting centre
                // plus offset, minus the knob radius.
                iv_smallRound.animate().x(criticalX + ivCenterX- iv_smallRoundRadius)
                        .y(criticalY + ivCenterY - iv_smallRoundRadius).setDuration(0).start();
                if (onJoystickMoveListener != null) {
                    // Arguments are evaluated left to right, so getAngle and getPower update
                    // lastAngle and lastPower before getDirection reads them.
                    onJoystickMoveListener.onValueChanged(getAngle(), getPower(), getDirection());
               }
                break;

            case MotionEvent.ACTION_MOVE:
                float raw_x = event.getRawX();
                float x = raw_x  - (location[0] + iv_smallRoundRadius);
                float y = event.getRawY()  - (location[1] + iv_smallRoundRadius);
                criticalX = x;
                criticalY = y;
                xPosition = event.getX();
                yPosition = event.getY();
                Log.d(TAG,"ACTION_MOVE: xPosition:"+xPosition+"yPosition:"+yPosition+"centerX:"+centerX+"centerY:"+centerY);
                double dis = Math.sqrt((xPosition - centerX)*(xPosition - centerX) + (yPosition - centerY)*(yPosition - centerY));
                Log.d(TAG,"iv_bigRoundRadius:"+iv_bigRoundRadius+ "abs:"+dis);
                if(dis>iv_bigRoundRadius){
                    xPosition = (int) ((xPosition - centerX)*iv_bigRoundRadius/dis +centerX);
                    yPosition = (int) ((yPosition - centerY)*iv_bigRoundRadius/dis +centerY);
                }
                // Called on every move event, not only when a limit is reached.
                vibrator.vibrate(vibarteTime, -1);
                if (Math.pow(x, 2) + Math.pow(y, 2) > Math.pow(iv_bigRoundRadius, 2)) {
                    float atan = (float) (180 * Math.atan(y / x) / Math.PI);
                    if (x < 0) {
                        atan = atan + 180;
                    }
                    double rad = (float) (atan * Math.PI / 180);
                    criticalX = (float) (iv_bigRoundRadius * Math.cos(rad));
                    criticalY = (float) (iv_bigRoundRadius * Math.sin(rad));
                }
                iv_smallRound.animate().x(criticalX + ivCenterX - iv_smallRoundRadius)
                        .y(criticalY + ivCenterY - iv_smallRoundRadius).setDuration(0).start();
                if (onJoystickMoveListener != null) {
                    onJoystickMoveListener.onValueChanged(getAngle(), getPower(), getDirection());
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                xPosition = event.getX();
                yPosition = event.getY();

                dis = Math.sqrt((xPosition - centerX)*(xPosition - centerX) + (yPosition - centerY)*(yPosition - centerY));

                if(dis>iv_bigRoundRadius){
                    xPosition = (int) ((xPosition - centerX)*iv_bigRoundRadius/dis +centerX);
                    yPosition = (int) ((yPosition - centerY)*iv_bigRoundRadius/dis +centerY);

                }
                // With lockYAxis the knob returns only horizontally and stays at the height where
                // it was released.
                if (lockYAxis) {
                    iv_smallRound.animate().x(smallRoundLocationX).setDuration(0).start();
                } else {
                    iv_smallRound.animate().x(smallRoundLocationX).y(smallRoundLocationY).setDuration(0).start();
                }
                // Stops any pattern still playing from the last down or move.
                vibrator.cancel();
                // X always recentres, Y only in right mode; in left mode the kept Y holds
                // getLeftPower at its released value.
                xPosition = (int) centerX;
                if(!m_bLeft)
                    yPosition = (int) centerY;
                if (onJoystickMoveListener != null) {
                    onJoystickMoveListener.onValueChanged(getAngle(), getPower(), getDirection());
                    // Reports the released state three times, 20 ms apart; the sleeps run inside
                    // the touch callback and block that thread for about 40 ms.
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
                break;

        }
        return true;
    }
    /**
     * Switches between the stick and the press area; the sensor manager created on first enable is
     * kept when switching back.
     */
    public void isGMode(boolean isGMode) {
        if (isGMode) {
            rl_joystick.setVisibility(GONE);
            mTv_g.setVisibility(VISIBLE);
            waveView.setVisibility(VISIBLE);
            if (mySensorManeger == null) {
                mySensorManeger = new MySensorManager();
            }
        } else {
            rl_joystick.setVisibility(VISIBLE);
            mTv_g.setVisibility(GONE);
            waveView.setVisibility(GONE);
        }
    }

    public void setLockYAxis(boolean lockYAxis) {
        this.lockYAxis = lockYAxis;
    }

    public void setReverse(boolean isR) {
        isReverse = isR;
    }

    public void setRockeType(int rockeType) {
        this.rockType = rockeType;
    }

    /**
     * Values are pushed from onTouch as events arrive; repeatInterval is stored in loopInterval.
     */
    public void setOnJoystickMoveListener(RockerViewos.OnJoystickMoveListener listener, long repeatInterval) {
        this.onJoystickMoveListener = listener;
        this.loopInterval = repeatInterval;
    }

    public void setSingleRudderListener(NewSingleRudderListener listener) {
        this.listener = listener;
    }
    private int lastAngle = 0;
    private int lastPower = 0;
    /**
     * Degrees per radian, that is 180 divided by pi.
     */
    private final double RAD = 57.2957795;
    /**
     * Returns the finger direction in degrees clockwise from straight up, with screen y growing
     * downward: up 0, right 90, left -90, down ±180, and the centre gives 0. atan spans -90..90,
     * so ±90 moves each half into place. Example: offset (10,-10) gives atan(-1) = -45, +90 = 45
     * (up-right); offset (-10,10) gives -45-90 = -135 (down-left). Straight down takes the sign of
     * the previous angle. Each result is cached in lastAngle.
     */
    private int getAngle() {
        float centerX = this.centerX;
        float centerY = this.centerY;
        if (xPosition > centerX) {
            if (yPosition < centerY) {
                return lastAngle = (int) (Math.atan((yPosition - centerY) / (xPosition - centerX)) * RAD + 90);
            }else if(yPosition > centerY) {
                return lastAngle = (int)(Math.atan((yPosition - centerY) / (xPosition - centerX)) * RAD) + 90;
            }
            else {
                return lastAngle = 90;
            }
        } else if (xPosition < centerX){
            if (yPosition < centerY) {
                return lastAngle = (int) (Math.atan((yPosition - centerY) / (xPosition - centerX)) * RAD - 90);
            }else if (yPosition > centerY) {
                return lastAngle = (int) (Math.atan((yPosition - centerY) / (xPosition - centerX)) * RAD) - 90;
            }
            else {
                return lastAngle = -90;
            }
        }else {
            if(yPosition <= centerY) {
                return lastAngle = 0;
            }
            else {
                if (lastAngle < 0) {
                    return lastAngle = -180;
                }
                else {
                    return lastAngle = 180;
                }
            }
        }
    }
    /**
     * Right mode gives 256 × distance from centre ÷ ring radius, truncated; the point is clamped
     * to the ring, so this peaks near 256. Example: distance 50 with radius 100 gives 128. The
     * result is cached in lastPower.
     */
    private int getPower() {
        if(m_bLeft){
            return lastPower = getLeftPower();
        }else{
            float centerX = this.centerX;
            float centerY = this.centerY;
            return lastPower = (int) (256*Math.sqrt((xPosition - centerX)*(xPosition - centerX) + (yPosition - centerY)
                    *(yPosition - centerY)) /iv_bigRoundRadius);
        }
    }

    /**
     * Vertical-only power: the distance of yPosition from smallRadius + 2×bigRadius, scaled so
     * that 2×bigRadius maps to 256, then rounded. Example with radii 30 and 100: y 230 gives 0, y
     * 130 gives 128, y 30 gives 256.
     */
    private int getLeftPower(){
        return Math.round((Math.abs(yPosition - iv_smallRoundRadius - iv_bigRoundRadius * 2)
                * 256)/(iv_bigRoundRadius * 2));
    }

    /**
     * Maps lastAngle to one of eight 45-degree sectors. It first converts to a counter-clockwise
     * angle from the right (right 0, up 90, left 180, down 270), then adds 22 so each sector is
     * centred on its axis, and divides by 45. Result: 1 right, 2 up-right, 3 up, 4 up-left, 5
     * left, 6 down-left, 7 down, 8 down-right, and 0 only when lastPower and lastAngle are both 0.
     */
    private int getDirection() {
        int result = 1;
        int originDirection = 0;
        if (lastPower == 0 && lastAngle == 0) {
            return 0;
        } else {
            if (lastAngle <= 0) {
                originDirection = lastAngle * -1 + 90;
            } else if (lastAngle > 0) {
                if (lastAngle <= 90) {
                    originDirection = 90 - lastAngle;
                } else {
                    originDirection = 360 - (lastAngle - 90);
                }
            }
        }
        originDirection += 22;
        int di = originDirection / 45 + 1;
        // Angles from 338 upward wrap to 9 and keep the default 1, joining the right sector.
        // Example: 350+22 = 372, 372/45+1 = 9, so the result stays 1.
        if (di <= 8) {
            result = di;
        }
        return result;
    }


    /**
     * set finger press listener
     */
    public interface FingerPressListener {
        void onFingerPress(boolean isPress,int locationFlag);
    }

    public interface OnJoystickMoveListener {
        void onValueChanged(int angle, int power, int direction);
    }

    public interface NewSingleRudderListener {
        void onNewSteeringWheelChanged(int direction,int speed,int type,int locationFlag);
    }

    /**
     * Returns the opposite angle (shifted by ±180) and its sector. A positive lastAngle is also
     * shifted by -180 in place, and a zero lastAngle gives 0.
     */
    private int[] getBrakeAngle() {
        int[] angle_direction = new int[2];
        if(lastAngle > 0) {
            angle_direction[0] = lastAngle - 180;
            lastAngle -= 180;
        }else if(lastAngle < 0){
            angle_direction[0] = lastAngle + 180;
        }
        angle_direction[1] = getBrakeDirection(angle_direction[0]);
        return angle_direction;
    }

    /**
     * Same sector mapping as getDirection, but applied to the given angle instead of lastAngle.
     */
    private int getBrakeDirection(int angle) {
        int result = 1;
        int originDirection = 0;
        if (lastPower == 0 && angle == 0) {
            return 0;
        } else {
            if (angle <= 0) {
                originDirection = angle * -1 + 90;
            } else if (angle > 0) {
                if (angle <= 90) {
                    originDirection = 90 - angle;
                } else {
                    originDirection = 360 - (angle - 90);
                }
            }
        }
        originDirection += 22;
        int di = originDirection / 45 + 1;
        if (di <= 8) {
            result = di;
        }
        return result;
    }
}
