/*
 * Maps each length choice to the byte count it carries, here 8 or 16.
 */
package cn.telvotec.defines;

/** 随机数长度，作为Le发送 */
public enum RandomLen {
    TEID_LENGTH_8(8), TEID_LENGTH_16(16);

    private final int value;

    RandomLen(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
