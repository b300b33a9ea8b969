/*
 * Turns touch gestures into four-value flight commands on the shared FlyControlData instance and
 * draws a circle under each tracked finger. onTouchEvent is the single entry point: ACTION_DOWN
 * sets the reference point, pointer id 1 going down switches to pinch mode, and ACTION_MOVE either
 * compares finger spacing (pinch) or classifies the drag direction from the reference point (one
 * finger). Touch handling updates the position fields that onDraw reads after each invalidate().
 * Lifting pointer 0 or 1, cancelling or ending the gesture sends 128 for all four values.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.quavenia.phone.pocketdrone.bean.FlyControlData;

public class MyGestureView extends View {

    private static final String TAGS = "MyGestureView";


    public static final int MIN_DISTANCE = 38;
    public static final int NONE = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int UP = 3;
    public static final int DOWN = 3;
    public static final int ENLARGE = 4;
    public static final int NARROW = 5;

    /**
     * Reference point for swipe direction and pinch distance. It is set on the first touch, moved
     * at most every 150 ms during a one-finger drag, and moved on every pinch sample.
     */
    public float currentX = 0;
    public float currentY = 0;

    /**
     * Where onDraw centres the red circle; it follows the first finger.
     */
    public float circleX = 0;
    public float circleY = 0;



    /**
     * Last known position of pointer id 1, drawn as the yellow circle.
     */
    public float secondX = 0;
    public float secondY = 0;

    private Paint paint;
    private Paint secondPaint;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; it gates both drawing and move
     * handling.
     */
    private boolean isDrawing = false;

    private FlyControlData flyControlData;

    /**
     * Set only when pointer id 1 goes down; it selects pinch handling over swipe handling in
     * ACTION_MOVE.
     */
    private boolean hasSecondPoints = false;

    /**
     * Finger spacing at the last pinch sample, used as the divisor of the next ratio.
     */
    private double pointsDistance = 0;
    /**
     * Time of the last pinch sample or reference reset, shared by both move modes as a throttle
     * clock.
     */
    private long seconndPressTime = 0;
    private long firstPressTime = 0;

    public MyGestureView(Context context) {
        this(context, null);
    }

    public MyGestureView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyGestureView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * All shorter constructors chain here, so the paints and the FlyControlData handle are set up
     * the same way however the view is created.
     */
    public MyGestureView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initPaint();

    }

    private void initPaint() {

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);

        secondPaint = new Paint();
        secondPaint.setAntiAlias(true);
        secondPaint.setColor(Color.YELLOW);


        // Every command this view sends goes through this one singleton.
        flyControlData = FlyControlData.getInstance();

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn between gestures, so the invalidate() after ACTION_UP clears both
        // circles.
        if (isDrawing) {
            canvas.drawCircle(circleX, circleY, 128,  paint);
            if (hasSecondPoints) {
                canvas.drawCircle(secondX, secondY, 128,  secondPaint);
            }
        }

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getActionMasked strips the pointer index bits so ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP match the cases below; getActionIndex tells which pointer caused them.
        final int action = event.getActionMasked();
        final int pointerIndex = event.getActionIndex();

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                currentX = event.getX();
                currentY = event.getY();
                circleX = currentX;
                circleY = currentY;
                firstPressTime = System.currentTimeMillis();

                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Only pointer id 1 starts pinch mode; fingers with any other id are ignored here.
                if (event.getPointerId(pointerIndex) == 1) {
                    hasSecondPoints = true;
                    secondX = event.getX(pointerIndex);
                    secondY = event.getY(pointerIndex);

                    float disX = secondX - currentX;
                    float disY = secondY - currentY;
                    // Starting spacing: fingers at (100,100) and (400,500) give sqrt(300² + 400²)
                    // = 500.
                    pointsDistance = Math.sqrt(disX * disX + disY * disY);
                    // Resetting the clock makes the first pinch sample wait more than 108 ms.
                    seconndPressTime = System.currentTimeMillis();

                    invalidate();
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (isDrawing) {
                    float x = 0;
                    float y = 0;
                    try {
                        x = event.getX();
                        y = event.getY();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    long pressTime = System.currentTimeMillis();
                    if (hasSecondPoints) {
                        try {
                            // findPointerIndex returns -1 once id 1 is gone; getX then throws, and
                            // the catch keeps the last second position.
                            int secondPointIndex = event.findPointerIndex(1);
                            this.secondX = event.getX(secondPointIndex);
                            this.secondY = event.getY(secondPointIndex);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        invalidate();

                        // pinch: compare the distance between both fingers with the last one
                        if (pressTime - seconndPressTime > 108) {
                            currentX = x;
                            currentY = y;
                            circleX = currentX;
                            circleY = y;
                            float disX = secondX - currentX;
                            float disY = secondY - currentY;

                            double currentDistance = Math.sqrt(disX * disX + disY * disY);
                            seconndPressTime = pressTime;

                            // Ratio against the previous sample, times 10. Going from 500 to 550
                            // gives 11 (above 10.5, sends (128,56,128,128)). Going from 500 to 450
                            // gives 9 (below 9.5, sends (128,210,128,128)). Anything from 475 to
                            // 525 sends nothing. A previous spacing of 0 makes the ratio infinite
                            // or NaN, and NaN fails both tests.
                            double proportion = currentDistance / pointsDistance * 10;
                            if (proportion > 10.5) {
                                flyControlData.setFlightData(128, 56, 128, 128);
                            } else if (proportion < 9.5) {
                                flyControlData.setFlightData(128, 210, 128, 128);
                            }

                            // The baseline moves on every sample, so a pinch that changes spacing
                            // by 5% or less per sample never triggers.
                            pointsDistance = currentDistance;

                        }

                    } else {
                        circleX = x;
                        circleY = y;

                        invalidate();

                        float endX = event.getX();
                        float endY = event.getY();
                        // Screen y grows downward, so a negative disY means the finger moved up.
                        float disY = endY - currentY;
                        float disX = endX - currentX;
                        // A disX of exactly 0 matches neither branch, so a perfectly vertical drag
                        // sends nothing.
                        if (disX > 0) {

                            // Horizontal needs more than 40 px and at most 30° off the axis (tan ≈
                            // 0.577): disX 50, disY 20 gives 0.4, so the drag counts as right.
                            // Vertical needs more than 40 px and at most 25° off vertical (tan ≈
                            // 0.466): disX 20, disY -60 gives 0.33, so it counts as up. Moves
                            // between the cones, such as disX 50, disY 45, send nothing.
                            if (disX > 40 && (Math.abs(disY) / disX) < Math.tan(Math.toRadians(30)))
                            {
                                Log.e("CHEN", "----------------------向右");
                                flyControlData.setFlightData(56, 128, 128, 128);

                            } else if (Math.abs(disY) > 40 && -disY > 0
                                    && disX / Math.abs(disY) <= Math.tan(Math.toRadians(25)))
                            {
                                Log.e("CHEN", "------------------------向上");
                                flyControlData.setFlightData(128, 128, 23, 128);

                            } else if (Math.abs(disY) > 40 && disY > 0
                                    && disX / Math.abs(disY) <= Math.tan(Math.toRadians(25)))
                            {
                                Log.e("CHEN", "---------------------------向下");
                                flyControlData.setFlightData(128, 128, 233, 128);
                            }
                        } else if (disX < 0) {

                            // Same tests as the rightward branch, using absolute values for the
                            // leftward half-plane.
                            if (Math.abs(disX) > 40 && Math.abs(disY) / Math.abs(disX) < Math.tan(Math.toRadians(30))) {
                                Log.e("CHEN", "-------------***---------向左");
                                flyControlData.setFlightData(210, 128, 128, 128);

                            } else if (Math.abs(disY) > 40 && -disY > 0
                                    && Math.abs(disX) / Math.abs(disY) <= Math.tan(Math.toRadians(25)))
                            {
                                Log.e("CHEN", "-------------***-----------向上");
                                flyControlData.setFlightData(128, 128, 23, 128);

                            } else if (Math.abs(disY) > 40 && disY > 0
                                    && Math.abs(disX) / Math.abs(disY) <= Math.tan(Math.toRadians(25)))
                            {
                                Log.e("CHEN", "-------------***--------------向下");
                                flyControlData.setFlightData(128, 128, 233, 128);
                            }
                        }
                        // Every 150 ms the reference point jumps to the finger, so direction
                        // reflects only recent movement. A sent command stays in FlyControlData
                        // until a lift sends 128s.
                        if (pressTime - seconndPressTime > 150) {
                            currentX = event.getX();
                            currentY = event.getY();
                            seconndPressTime = pressTime;
                        }

                    }

                    invalidate();

                }


                break;

            case MotionEvent.ACTION_POINTER_UP:

                // Lifting pointer id 0 or 1 ends pinch mode and sends all four values at 128.
                // Movement then continues as a one-finger drag from the finger that stays, the
                // other one of the first two.
                if (event.getPointerId(pointerIndex) == 1 || event.getPointerId(pointerIndex) == 0) {
                    hasSecondPoints = false;
                    flyControlData.setFlightData(128, 128, 128, 128);
                    currentX = event.getX(pointerIndex == 0 ? 1 : 0);
                    currentY = event.getY(pointerIndex == 0 ? 1 : 0);


                    invalidate();
                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Clears both modes, so the next ACTION_DOWN starts in one-finger mode.
                hasSecondPoints = false;
                isDrawing = false;

                flyControlData.setFlightData(128, 128, 128, 128);

                invalidate();
                break;


        }

        // Returning true for every event keeps this view receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }



    /**
     * Consumes onDown and sends all four values at 128 on a long press; the other callbacks report
     * the event as not handled.
     */
    class MyGestureListener implements GestureDetector.OnGestureListener {


        @Override
        public boolean onDown(MotionEvent e) {


            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            flyControlData.setFlightData(128, 128, 128, 128);

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }
}
