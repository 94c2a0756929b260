/*
 * Holds one short value, which the package-private constructor sets to zero.
 */
package cn.telvotec.apdu;

public final class SessionFlags {
    public short value;

    SessionFlags() {
        value = 0;
    }
}
