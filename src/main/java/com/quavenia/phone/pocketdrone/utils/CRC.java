package com.quavenia.phone.pocketdrone.utils;

/**
 * The CRC of com.github.snksoft:crc under the name the update pages import:
 * new CRC(CRC.Parameters.XMODEM).calculateCRC(bytes).
 */
public class CRC extends com.github.snksoft.crc.CRC {
	public CRC(Parameters parameters) {
		super(parameters);
	}
}
