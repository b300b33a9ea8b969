package com.quavenia.phone.pocketdrone.bean;

/**
 * EventBus event carrying one status frame read from the drone by FlyDataReceive.
 */
public class ReceiveFlightData {
	private final byte[] receiveData;

	public ReceiveFlightData(byte[] receiveData) {
		this.receiveData = receiveData;
	}

	public byte[] getReceiveData() {
		return receiveData;
	}
}
