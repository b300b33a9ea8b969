/*
 * Keeps a list of circle start times and redraws itself about every 16 ms while running or while
 * circles remain. Each frame may add a circle, then draws every live circle with its radius and
 * fade taken from its age as a fraction of the duration. Circles that reach the full duration are
 * removed.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ripple shown while the G-mode button is held: circles grow from the centre to the edge over
 * the duration and fade out as they grow; a new circle starts every duration/3.
 */
public class WaveView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Long> mStartTimes = new ArrayList<>();
    private Interpolator mInterpolator = new LinearInterpolator();
    private long mDuration = 2000;
    private long mLastCreate;
    private boolean mRunning;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setStyle(Paint.Style style) {
        mPaint.setStyle(style);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void start() {
        // mLastCreate isn't reset, so the first circle appears on the next frame unless the last
        // one was created less than duration/3 ago.
        if (!mRunning) {
            mRunning = true;
            invalidate();
        }
    }

    public void stopImmediately() {
        mRunning = false;
        // Clearing the list means no circle survives to the next frame, so the redraw loop stops
        // there.
        mStartTimes.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        // With the default 2000 ms, a circle starts about every 667 ms, so about three are on
        // screen at once.
        if (mRunning && now - mLastCreate >= mDuration / 3) {
            mStartTimes.add(now);
            mLastCreate = now;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        // The base alpha from setColor is saved, scaled for each circle and restored afterwards;
        // for example, 255 at half the duration gives 127.
        int alpha = mPaint.getAlpha();
        Iterator<Long> it = mStartTimes.iterator();
        while (it.hasNext()) {
            float t = (now - it.next()) / (float) mDuration;
            if (t >= 1f) {
                it.remove();
                continue;
            }
            mPaint.setAlpha((int) (alpha * (1f - t)));
            // The interpolator shapes only the growth of the radius, while the fade stays linear
            // in time.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * mInterpolator.getInterpolation(t), mPaint);
        }
        mPaint.setAlpha(alpha);
        if (mRunning || !mStartTimes.isEmpty()) {
            postInvalidateDelayed(16);
        }
    }
}
