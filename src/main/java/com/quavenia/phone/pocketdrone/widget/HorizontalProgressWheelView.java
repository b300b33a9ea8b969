/*
 * Turns horizontal drags into an accumulated scroll distance that both moves the drawn tick lines
 * and feeds the listener. Touch handling updates the total and invalidates, and onDraw derives the
 * line phase from that total, so the lines track the finger. The listener gets start, per-move and
 * end calls for each gesture.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A wheel of vertical lines turned by dragging sideways, with a fixed line in the middle. Each
 * move reports the step (positive when the finger goes left) and the total turned so far.
 */
public class HorizontalProgressWheelView extends View {
    private static final int LINE_SPACE = 20;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint middlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ScrollingListener scrollingListener;
    private float lastTouchedX;
    /**
     * Kept across gestures: a new touch-down resets only the last x, so the total keeps growing
     * over several drags.
     */
    private float totalScrollDistance;

    public HorizontalProgressWheelView(Context context) {
        this(context, null);
    }

    public HorizontalProgressWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2);
        middlePaint.setStrokeWidth(6);
    }

    public void setScrollingListener(ScrollingListener scrollingListener) {
        this.scrollingListener = scrollingListener;
    }

    public void setMiddleLineColor(int middleLineColor) {
        middlePaint.setColor(middleLineColor);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchedX = event.getX();
                if (scrollingListener != null) {
                    scrollingListener.onScrollStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float distance = event.getX() - lastTouchedX;
                if (distance != 0) {
                    // Moving the finger left gives a negative distance and raises the total, so
                    // the total and the reported delta share the same sign.
                    totalScrollDistance -= distance;
                    lastTouchedX = event.getX();
                    invalidate();
                    if (scrollingListener != null) {
                        scrollingListener.onScroll(-distance, totalScrollDistance);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrollingListener != null) {
                    scrollingListener.onScrollEnd();
                }
                break;
        }
        // Claiming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        // Java's % keeps the sign of the dividend, so a total of 45 gives -5, which the loop
        // shifts to 15; a total of -45 gives 5 and the first line is drawn at x = 5.
        float offset = -totalScrollDistance % LINE_SPACE;
        for (float x = offset < 0 ? offset + LINE_SPACE : offset; x < getWidth(); x += LINE_SPACE) {
            canvas.drawLine(x, height / 4f, x, height * 3 / 4f, linePaint);
        }
        // The middle line is drawn last, so it sits over the moving ticks.
        canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, height, middlePaint);
    }

    public interface ScrollingListener {
        void onScrollStart();

        void onScroll(float delta, float totalDistance);

        void onScrollEnd();
    }
}
