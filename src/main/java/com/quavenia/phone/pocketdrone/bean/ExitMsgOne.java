package com.quavenia.phone.pocketdrone.bean;

/**
 * EventBus event from a home-screen page: 0 leaves the page; 1 and 2 step back inside the camera
 * settings.
 */
public class ExitMsgOne {
	public int value;

	public ExitMsgOne(int value) {
		this.value = value;
	}
}
