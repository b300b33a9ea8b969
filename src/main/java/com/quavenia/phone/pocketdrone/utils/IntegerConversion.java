package com.quavenia.phone.pocketdrone.utils;

/**
 * Reads numbers from protocol bytes.
 */
public class IntegerConversion {

	/** Unsigned 16-bit value, little-endian: b1 is the low byte. */
	public static int convertTwoBytesToInt(byte b1, byte b2) {
		return (b1 & 0xFF) | ((b2 & 0xFF) << 8);
	}
}
