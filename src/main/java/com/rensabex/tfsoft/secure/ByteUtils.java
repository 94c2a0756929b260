/*
 * Static byte helpers for the frame and status-word code in this package.
 */
package com.rensabex.tfsoft.secure;

import cn.telvotec.apdu.util.ApduUtil;

/** 帧中的长度均为低字节在前 */
final class ByteUtils {
    private ByteUtils() {
    }

    /** 长度的低两个字节，低字节在前 */
    static byte[] shortToBytes(int value) {
        // The cast keeps only the low 16 bits, so 0x12345 becomes 0x2345 and comes out as 45 23,
        // the order ApduUtilTest pins for shortToBytes.
        return ApduUtil.shortToBytes((short) value);
    }

    static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /** 状态字的大写hex，如 "9000" */
    static String bytesToHex(byte sw1, byte sw2) {
        // Masking with 0xFF stops sign extension, so a status byte 0x90 prints as 90 and not
        // FFFFFF90.
        return String.format("%02X%02X", sw1 & 0xFF, sw2 & 0xFF);
    }
}
