/*
 * Wraps the SDSCObj library as one lazily opened connection to the first listed TF secure card.
 * Each transmit builds a command APDU from a command number, an optional P1 and data, opens the
 * device on first use, and returns the bytes the library wrote back. open and transmit lock the
 * same instance, so one command is on the card at a time and the handle is set only once.
 */
package com.rensabex.tfsoft.secure;

import com.QUALARO.TFSCSD.SDSCObj;
import com.QUALARO.TFSCSD.SDSCException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * TF安全卡：首次使用时经 SDSCObj 初始化、列出设备并连接第一个，每个 transmit 组成一条APDU
 * （80 INS P1 00，INS = C0 + 2 × 命令号，P1为子功能或密钥槽标志，数据超过255字节时用扩展长度），
 * 返回响应数据加SW1 SW2。失败时抛出 SDSCException。
 */
class CardChannel {
    /**
     * Room for a 4096-byte response plus the two status bytes.
     */
    private static final int MAX_RESPONSE = 4096 + 2;

    private final SDSCObj sdsc = new SDSCObj();
    /**
     * -1 means not yet connected; open replaces it with the connect result once and reuses it
     * afterwards.
     */
    private int handle = -1;

    public CardChannel() {
    }

    private synchronized int open() {
        if (handle < 0) {
            sdsc.SDSCInitParams(1, new Vector<String>());
            Vector<String> devices = sdsc.SDSCListDevs();
            if (devices.isEmpty()) {
                throw new SDSCException("no TF secure card", SDSCObj.SDSC_DEV_NOT_EXIST_ERROR);
            }
            handle = sdsc.SDSCConnectDev(devices.get(0));
        }
        return handle;
    }

    byte[] transmit(int cmd) {
        return transmit(cmd, new byte[0], (byte) 0);
    }

    byte[] transmit(int cmd, byte p1) {
        return transmit(cmd, new byte[0], p1);
    }

    byte[] transmit(int cmd, byte[] data) {
        return transmit(cmd, data, (byte) 0);
    }

    synchronized byte[] transmit(int cmd, byte[] data, byte p1) {
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.write(0x80);
        // Example: command 0x0E gives INS 0xC0 + 0x1C = 0xDC; write keeps only the low 8 bits of
        // the sum.
        apdu.write(0xC0 + 2 * cmd);
        apdu.write(p1);
        apdu.write(0x00);
        // Empty data gets no Lc; above 255 bytes Lc takes three bytes, 00 then the length high
        // byte first, so 300 bytes gives 00 01 2C. No Le is ever appended.
        if (data.length > 255) {
            apdu.write(0x00);
            apdu.write(data.length >> 8);
            apdu.write(data.length);
        } else if (data.length > 0) {
            apdu.write(data.length);
        }
        apdu.write(data, 0, data.length);
        byte[] command = apdu.toByteArray();
        byte[] out = new byte[MAX_RESPONSE];
        // The device is opened only after the command is built, and the call into open re-enters
        // the same lock; the result is cut to the n bytes the library reports.
        int n = sdsc.SDSCTransmitEx(open(), command, 0, command.length, SDSCObj.SDSC_DEV_DEFAULT_TIME_OUT, out);
        return Arrays.copyOf(out, n);
    }
}
