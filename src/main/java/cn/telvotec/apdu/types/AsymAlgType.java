/*
 * Maps each user asymmetric algorithm constant to the integer code it carries, which value()
 * returns unchanged.
 */
package cn.telvotec.apdu.types;

/** 用户非对称算法（能力文件第26字节） */
public enum AsymAlgType {
    TEID_USER_ASYM_ALG_DEFAULT(0), TEID_USER_ASYM_ALG_RSA(1), TEID_USER_ASYM_ALG_SM2(2);

    private final int value;

    AsymAlgType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
