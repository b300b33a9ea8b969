package com.quavenia.phone.pocketdrone.bean;

/**
 * EventBus event from a page hosted by ControlActivityTwo: 0 closes that activity.
 */
public class ExitMsgTwo {
	public int value;

	public ExitMsgTwo(int value) {
		this.value = value;
	}
}
