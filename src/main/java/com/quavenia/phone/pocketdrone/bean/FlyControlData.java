package com.quavenia.phone.pocketdrone.bean;

/**
 * Control state of the drone on port 8889: four stick channels (0..255, 128 at rest), the one-shot
 * commands, headless mode and the flight limits. FlyControl sends it as an 18-byte control frame:
 * [0]=0xCC, [1]=0x01, [2]=left, [3]=forward, [4]=throttle, [5]=roll (yaw), [6]=command bits,
 * [7]=height, [8]=angle, [9]=vertical speed, [10]=lower voltage in 0.1 V, [11..15]=0,
 * [16]=XOR of [1..15], [17]=0x33.
 */
public class FlyControlData {
	public static final int TAKE_OFF = 0x01, LAND = 0x02, NO_HEAD = 0x04, ROLL_RIGHT = 0x08, ROLL_LEFT = 0x10;
	private static FlyControlData flyControlData;
	public int left = 128, forward = 128, throttle = 128, roll = 128;
	private int commands, flyHeight, flyAngle, flyVerticalSpeed, lowerVoltage;
	private boolean noHead;

	private FlyControlData() {
	}

	public static synchronized FlyControlData getInstance() {
		if (flyControlData == null) {
			flyControlData = new FlyControlData();
		}
		return flyControlData;
	}

	public synchronized void setFlightData(int left, int forward, int throttle, int roll) {
		this.left = left;
		this.forward = forward;
		this.throttle = throttle;
		this.roll = roll;
	}

	public synchronized void setTakeOff() {
		commands |= TAKE_OFF;
	}

	public synchronized void setLand() {
		commands |= LAND;
	}

	/** One step of rotation; it goes out in the next frame only. */
	public synchronized void setRollRightDegree() {
		commands |= ROLL_RIGHT;
	}

	public synchronized void setRollLeftDegree() {
		commands |= ROLL_LEFT;
	}

	/** isHead false means headless mode on. */
	public synchronized void setNoHead(boolean isHead) {
		noHead = !isHead;
	}

	public synchronized void setFlyHeight(int flyHeight) {
		this.flyHeight = flyHeight;
	}

	public synchronized void setFlyAngle(int flyAngle) {
		this.flyAngle = flyAngle;
	}

	public synchronized void setFlyVerticalSpeed(int flyVerticalSpeed) {
		this.flyVerticalSpeed = flyVerticalSpeed;
	}

	public synchronized void setLowerVoltage(double lowerVoltage) {
		this.lowerVoltage = (int) Math.round(lowerVoltage * 10);
	}

	/** The next control frame. The one-shot commands are cleared once they are in a frame. */
	public synchronized byte[] getControlFrame() {
		byte[] frame = new byte[18];
		frame[0] = (byte) 0xCC;
		frame[1] = 0x01;
		frame[2] = (byte) left;
		frame[3] = (byte) forward;
		frame[4] = (byte) throttle;
		frame[5] = (byte) roll;
		frame[6] = (byte) (commands | (noHead ? NO_HEAD : 0));
		frame[7] = (byte) flyHeight;
		frame[8] = (byte) flyAngle;
		frame[9] = (byte) flyVerticalSpeed;
		frame[10] = (byte) lowerVoltage;
		for (int i = 1; i < 16; i++) {
			frame[16] ^= frame[i];
		}
		frame[17] = 0x33;
		commands = 0;
		return frame;
	}
}
