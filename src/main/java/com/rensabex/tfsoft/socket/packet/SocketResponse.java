/*
 * Holds the bytes of one read; the array is kept as given, and SocketClient passes in a fresh copy
 * each time.
 */
package com.rensabex.tfsoft.socket.packet;

/** 一次读到的原始数据 */
public class SocketResponse {
    private final byte[] data;

    public SocketResponse(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
