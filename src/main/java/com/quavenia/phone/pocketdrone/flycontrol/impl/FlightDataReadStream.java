package com.quavenia.phone.pocketdrone.flycontrol.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads status frames from the drone stream: 18 bytes from 0xCC to 0x33.
 */
public class FlightDataReadStream extends DataInputStream {
    public static final int FRAME_LENGTH = 18;

    public FlightDataReadStream(InputStream in) {
        super(in);
    }

    /**
     * Blocks until one frame is read. Bytes before a 0xCC and frames that do not end with 0x33 are
     * skipped. Returns null at the end of the stream or on a read error.
     */
    public byte[] getValidFlightData() {
        try {
            byte[] frame = new byte[FRAME_LENGTH];
            do {
                while (readUnsignedByte() != 0xCC) {
                }
                frame[0] = (byte) 0xCC;
                readFully(frame, 1, FRAME_LENGTH - 1);
            } while (frame[FRAME_LENGTH - 1] != 0x33);
            return frame;
        } catch (IOException e) {
            return null;
        }
    }
}
