/*
 * Names the two byte orders, big-endian and little-endian, as plain constants.
 */
package cn.telvotec.apdu.types;

/** 字节序 */
public enum ByteOrder {
    TEID_BIG_ORDER, TEID_LITTLE_ORDER
}
