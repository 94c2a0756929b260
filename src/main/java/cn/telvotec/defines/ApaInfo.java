/*
 * Immutable wrapper around the protection algorithm string; nothing is validated on construction.
 */
package cn.telvotec.defines;

/** 应用保护算法（FCI标签90）："00"为3DES/SHA-1，"01"为SM4/SM3 */
public class ApaInfo {
    private final String value;

    public ApaInfo(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
