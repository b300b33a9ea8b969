/*
 * Shifts a zoom range that starts at a minimum onto a zero-based SeekBar: setMax and setProgress
 * subtract the minimum and getZoomProgress adds it back, so setMinValue must be called first.
 */
package com.lannotix.droneapp.Extend.ExtendComponent;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * SeekBar whose max and progress are offset by a shared minimum value.
 */
public class ZoomBar extends AppCompatSeekBar {

    /**
     * Static, so every ZoomBar shares one minimum; with a minimum of 10, setMax(100) stores 90 and
     * setProgress(25) stores 15.
     */
    static private int minValue;

    public ZoomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinValue(int min) {
        minValue = min;
    }

    public synchronized int getZoomProgress(){
        return super.getProgress() + minValue;
    }


    @Override
    public synchronized void setMax(int max) {
        super.setMax(max - minValue);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress - minValue);
    }
}
