package com.quavenia.phone.pocketdrone.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.peltarix.CVGoPlusDrone.wifi.SendData;

/**
 * G-mode: while registered, the phone's tilt steers roll and pitch in SendData (centre 0x7F).
 * The screens are landscape with the phone's top to the left, so the screen's right is the
 * device's -y axis and the screen's top the device's +x axis: tilting the right edge down raises
 * roll, tilting the top edge down (forward) raises pitch, one g giving the full 0x7F deflection.
 * Unregistering puts both axes back to the centre.
 */
public class MySensorManager implements SensorEventListener {
    private SensorManager mSensorManager;

    public void regSensor(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void unRegSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }
        SendData.getInstance().setRoll((byte) 0x7F);
        SendData.getInstance().setPitch((byte) 0x7F);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SendData.getInstance().setRoll(toChannel(event.values[1]));
        SendData.getInstance().setPitch(toChannel(-event.values[0]));
    }

    /** 0 gives 0x7F, +1 g 0xFE and -1 g 0x00; beyond one g it stays at the ends. */
    static byte toChannel(float accel) {
        float g = Math.max(-1f, Math.min(1f, accel / SensorManager.GRAVITY_EARTH));
        return (byte) Math.round(0x7F + g * 0x7F);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
