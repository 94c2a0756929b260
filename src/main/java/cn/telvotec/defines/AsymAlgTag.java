/*
 * Immutable holder for the asymmetric algorithm tag string, which getValue returns unchanged.
 */
package cn.telvotec.defines;

/** 非对称算法标识（FCI标签96） */
public class AsymAlgTag {
    private final String value;

    public AsymAlgTag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
