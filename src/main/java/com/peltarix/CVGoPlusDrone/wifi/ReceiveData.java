/*
 * Holds the latest status frame from the drone link as one shared instance. setRxData checks an
 * 11-byte frame and copies its eight payload bytes into fields, which the getters then expose. The
 * two lastKey fields are never written by setRxData; only their own setters change them.
 */
package com.peltarix.CVGoPlusDrone.wifi;

import android.util.Log;

public class ReceiveData {
    private static ReceiveData instance = new ReceiveData();
    private int fun;
    private int flowState;
    private int faceDetect;
    private int joystickState;
    private int height;
    private int speed;
    private int battery;
    private int firmwareVersion;
    private int lastKeyTakePhoto = 0;
    private int lastKeyRecordVideo = 0;

    private ReceiveData(){}

    public static ReceiveData getInstance() {
        return instance;
    }
    public int getFun() {
        return fun;
    }
    public int getFlowState() {
        return flowState;
    }
    public int getFaceDetect() {
        return faceDetect;
    }
    public int getJoystickState() {
        return joystickState;
    }
    public int getHeight() {
        return height;
    }
    public int getSpeed() {
        return speed;
    }
    public int getBattery() {
        return battery;
    }
    public int getFirmwareVersion() {
        return firmwareVersion;
    }
    public int getLastKeyTakePhoto() { return lastKeyTakePhoto; }
    public void setLastKeyTakePhoto(int lastKeyTakePhoto) {
        this.lastKeyTakePhoto = lastKeyTakePhoto;
    }
    public int getLastKeyRecordVideo() { return lastKeyRecordVideo; }
    public void setLastKeyRecordVideo(int lastKeyRecordVideo) {
        this.lastKeyRecordVideo = lastKeyRecordVideo;
    }
    /**
     * A buffer whose length is not exactly 11, or whose first byte is not 119 or last byte is not
     * 136, is rejected with false and leaves every field as it was. A null buffer throws
     * NullPointerException at the length check. Byte 9 is never read.
     */
    public boolean setRxData(byte[] rx_buf) {
        if (rx_buf.length != 11)
            return false;
        if ((rx_buf[0] & 0xFF) != 119 || (rx_buf[10] & 0xFF) != 136)
            return false;
        // Masking with 0xFF reads each byte as unsigned, so a raw byte of -1 is stored as 255
        // rather than -1.
        this.fun = rx_buf[1] & 0xFF;
        this.flowState = rx_buf[2] & 0xFF;
        this.faceDetect = rx_buf[3] & 0xFF;
        this.joystickState = rx_buf[4] & 0xFF;
        this.height = rx_buf[5] & 0xFF;
        this.speed = rx_buf[6] & 0xFF;
        this.battery = rx_buf[7] & 0xFF;
        this.firmwareVersion = rx_buf[8] & 0xFF;
        Log.d("setRxData", "fun:"+fun+"joystickState:"+joystickState);
        return true;
    }
}
