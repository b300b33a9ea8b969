/*
 * Runs the horizontal SeekBar inside a rotated coordinate system: measuring and sizing swap width
 * and height, drawing rotates the canvas, and touch maps the y position straight to progress.
 * Because super.onTouchEvent is never called, the SeekBar's own tracking callbacks don't fire, and
 * the stop listener is how the end of a drag is seen.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically: the bottom is 0 and the top is getMax(). Releasing the
 * finger is reported to the OnSeekBarStopChangeListener.
 */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarStopChangeListener stopChangeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are passed swapped, so the superclass lays its track out along the view's
        // height, and the measured result is then swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass sizes its track for the swapped dimensions, matching the rotated drawing.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // With the next line, this maps the superclass's point (x, y) to (y, height - x), so its
        // left end, progress 0, lands at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar returns false, so the touch goes to other views.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // For max 100 and height 400, y = 100 gives 100 - 25 = 75; touches above or below
                // the view give values that setProgress clamps to the range.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                // This re-runs the swapped size update, so the superclass lays out its track and
                // thumb again for the new progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (stopChangeListener != null) {
                    stopChangeListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    public void setOnSeekBarStopChangeListener(OnSeekBarStopChangeListener stopChangeListener) {
        this.stopChangeListener = stopChangeListener;
    }

    public interface OnSeekBarStopChangeListener {
        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }
}
