/*
 * Maps each HMAC algorithm to the one-character code it carries, for example TEID_ALG_SM3 maps to
 * 3.
 */
package cn.telvotec.defines;

/**
 * 二维码中的HMAC算法标识（第40个字符）
 */
public enum HmacSignType {
    TEID_ALG_SHA1("1"),
    TEID_ALG_SHA256("2"),
    TEID_ALG_SM3("3");

    private final String value;

    HmacSignType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
