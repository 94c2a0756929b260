/*
 * Wraps the standard version string. isVer2_0 is true only for the exact text 0200, and a null
 * value yields false rather than an exception.
 */
package cn.telvotec.defines;

/** 应用标准版本（FCI标签92，如"0100"、"0200"） */
public class AppStandardVer {
    private final String value;

    public AppStandardVer(String value) {
        this.value = value;
    }

    public boolean isVer2_0() {
        return "0200".equals(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
