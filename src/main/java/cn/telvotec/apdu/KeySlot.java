package cn.telvotec.apdu;

import cn.telvotec.apdu.types.FileInfo;

import java.util.Arrays;

/**
 * Each slot has a 40-byte buffer; reset zeroes it and clears every field.
 */
public final class KeySlot {

    public byte[] data;

    public FileInfo fileInfo;
    public FileInfo metaInfo;
    public short offset;
    public short length;
    public short status;
    public short tag;
    public short attr;
    public short limit;

    KeySlot() {
        data = new byte[40];
        reset();
    }

    public final void reset() {
        Arrays.fill(data, (byte) 0);
        fileInfo = null;
        metaInfo = null;
        offset = 0;
        length = 0;
        tag = 0;
        attr = 0;
        status = 0;
        limit = 0;
    }
}
