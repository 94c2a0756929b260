/*
 * Gives each hash algorithm a distinct bit, so several can share one mask, e.g. SHA-256 plus SM3
 * gives 0x06.
 */
package cn.telvotec.apdu.types;

/** 能力文件中支持的哈希算法位 */
public enum HashItemFlag {
    TEID_SHA1(0x01), TEID_SHA256(0x02), TEID_SM3(0x04);

    private final int value;

    HashItemFlag(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
