package com.example.hellojni;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import NordeTo.AlogInterface;

/**
 * Stand-in for the drone link's JNI library (hellojni; its .so is not to be had): plain Java.
 * TCP_C true makes AlogInterface send every frame over its own TCP socket; the UDP path sends the
 * frame as one datagram.
 */
public class Native {
    public boolean TCP_C = true;

    public Native(AlogInterface alog) {
    }

    /** The native library set up its socket threads here; plain Java needs none. */
    public int nativesocketThreadsinit() {
        return 0;
    }

    /** Sends data as one UDP datagram to ip:port. */
    public void nativeStartUdpClient(String ip, int port, byte[] data) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
        }
    }
}
