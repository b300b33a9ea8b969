/*
 * Keeps the current control state for the drone as one shared instance and packs it into outgoing
 * frames. Setters update the stick axes and command flags. getTxData reads them, together with the
 * height and speed limits held in SharedPreferencesUtils, into a 13-byte frame with a rolling
 * counter and an XOR checksum. restore recentres the four sticks. getNewTestData builds a separate
 * 38-byte frame; the capture flag decides one marker byte in it and counts calls in times.
 */
package com.peltarix.CVGoPlusDrone.wifi;

import android.util.Log;

import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;
import com.quavenia.phone.pocketdrone.utils.SystemInfos;

public class SendData {

    private static SendData instance = new SendData();
    /**
     * The stick axes start at 0x7F (127), the same centre value that restore puts them back to.
     */
    private byte throttle = (byte) 0x7F;
    private byte yaw = (byte) 0x7F;
    private byte roll = (byte) 0x7F;
    private byte pitch = (byte) 0x7F;
    private byte calibration;
    private byte takeoff;
    private byte land;
    private byte disarm;
    private byte facetrack1;
    private byte record;
    private byte headless;
    private byte flypod;
    private byte flypodheight = (byte) 0x7F;
    private byte flypodyaw = (byte) 0x7F;
    private byte limitheight = (byte) 30;
    private byte limitspeed = (byte) 1;
    /**
     * Sequence number for getTxData, kept in the range 1 to 100 and written to byte 11.
     */
    private int counter = 1;
    /**
     * Rewritten on every getTxData call with the hex text of the combined flag byte.
     */
    public String logStr;
    boolean capture = false;
    int times = 0;
    long temp = 0;
    private String TAG = "SendData";
    private SendData() {
    }

    public static SendData getInstance(){
        return instance;
    }

    public void setThrottle(byte throttle) { this.throttle = throttle; }

    public byte getThrottle() { return throttle; }

    public byte getYaw() {return yaw; }
    public void setYaw(byte yaw) {this.yaw = yaw; }

    public byte getRoll() { return roll; }
    public void setRoll(byte roll) {
        Log.d(TAG,"time setRoll roll" + SystemInfos.getTimeStamp() + "roll:" + roll);
        this.roll = roll;
    }

    public byte getPitch() { return pitch; }
    public void setPitch(byte pitch) { this.pitch = pitch; }

    public byte getCalibration() { return calibration; }
    /**
     * Only the four stick axes return to centre; the command flags, flypod values and counter keep
     * their current values.
     */
    public void restore(){
        throttle = (byte)0x7F;
        yaw = (byte) 0x7F;
        roll = (byte) 0x7F;
        pitch = (byte) 0x7F;
    }
    public void setCalibration(byte calibration) { this.calibration = calibration; }

    public byte getTakeoff() { return takeoff; }
    public void setTakeoff(byte takeoff) {
        Log.d(TAG,"time setTakeoff" + SystemInfos.getTimeStamp() );
        this.takeoff = takeoff;
    }

    public byte getLand() { return land; }
    public void setLand(byte land) { this.land = land; }

    public byte getDisarm() { return disarm; }
    public void setDisarm(byte disarm) { this.disarm = disarm; }

    public byte getFacetrack1() { return facetrack1; }
    public void setFacetrack1(byte facetrack1) { this.facetrack1 = facetrack1; }
    public byte getRecord() { return record; }
    public void setRecord(byte record) { this.record = record; }

    public byte getHeadless() { return headless; }
    public void setHeadless(byte headless) { this.headless = headless; }
    public byte getFlypod() {
        return flypod;
    }
    public void setFlypod(byte flypod) {
        this.flypod = flypod;
    }

    public byte getFlypodheight() {
        return flypodheight;
    }
    public void setFlypodheight(byte flypodheight) {
        this.flypodheight = flypodheight;
    }

    public byte getFlypodyaw() {
        return flypodyaw;
    }
    public void setFlypodyaw(byte flypodyaw) {
        this.flypodyaw = flypodyaw;
    }

    public byte[] getTxData() {
        byte [] tx_buf = new byte[13];
        int i;
        tx_buf[0] = throttle;
        tx_buf[1] = yaw ;
        tx_buf[2] = roll;
        tx_buf[3] = pitch;
        // The eight command flags are ORed into one byte, so two flags can be told apart only if
        // their values use different bits. Each byte is widened to int with sign extension before
        // the OR, and the cast keeps just the low 8 bits.
        tx_buf[4] = (byte) (record |flypod|facetrack1 |headless| disarm | land | takeoff | calibration);
        tx_buf[5] = flypodheight;
        tx_buf[6] = (byte) 0x01;
        tx_buf[7] = flypodyaw ;
        tx_buf[8] = (byte) SharedPreferencesUtils.height_limit;
        tx_buf[9] = (byte) SharedPreferencesUtils.speed_limit;
        tx_buf[10] = (byte) 0x00;
        // The counter wraps after 100, so the values sent run 1, 2, ..., 100 and then start again
        // at 1.
        if(counter > 100)
            counter = 1;
        tx_buf[11] = (byte) (counter++);
        // XOR checksum over the first 12 bytes, seeded with 0x5a
        i = 0x5a;
        for(int j=0; j<12; j++){
            i ^= tx_buf[j];
        }
        // The bytes were sign-extended to int before the XOR, but only the low 8 bits survive this
        // cast. The result therefore matches a plain unsigned byte-wise XOR.
        tx_buf[12] = (byte) i;
        logStr = "";
        // The flag byte is sign-extended, so a value of 0x80 is logged as ffffff80 rather than 80.
        logStr += Integer.toHexString(tx_buf[4]);
        return tx_buf;
    }
    public boolean isCapture() {
        return capture;
    }
    public void setCapture(boolean capture) {
        this.capture = capture;
    }
    public int getTimes() {
        return times;
    }
    public void setTimes(int times) {
        this.times = times;
    }

    /**
     * Fills bytes 4 to 35 with their own index, then overwrites bytes 4 to 11 with four 0x05, 0xf0
     * pairs. While capture is true, every call sets byte 23 to 35 and increments times.
     */
    public byte[] getNewTestData() {
        byte [] tx_buf = new byte[38];
        tx_buf[0] = (byte) 0xb5;
        tx_buf[1] = (byte) 0x62;
        tx_buf[2] = (byte) 36;
        tx_buf[3] = (byte) 199;
        for(int i=4; i<36; i++){
            tx_buf[i] = (byte) i;
        }

        tx_buf[4] = 0x05;
        tx_buf[5] = (byte) 0xf0;
        tx_buf[6] = 0x05;
        tx_buf[7] = (byte) 0xf0;
        tx_buf[8] = 0x05;
        tx_buf[9] = (byte) 0xf0;
        tx_buf[10] = 0x05;
        tx_buf[11] = (byte) 0xf0;

        if(capture){
            times++;
            tx_buf[23] = (byte) 35;
        }
        //checksum
        int ck_A = 0;
        // ck_A and ck_B are running sums over bytes 2 to 35 using signed values, since the bytes
        // are not masked. Only the low byte of ck_B is stored at index 36, and ck_A is discarded.
        int ck_B = 0;
        tx_buf[36] = 0x00;
        for(int i=2; i<=35; i++){
            ck_A = ck_A + tx_buf[i];
            ck_B = ck_B + ck_A;
        }
        tx_buf[36] = (byte) (ck_B & 0xFF);
        tx_buf[37] = (byte) 0xaa;
        return tx_buf;
    }
}
