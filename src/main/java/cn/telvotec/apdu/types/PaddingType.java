/*
 * Two padding kinds as plain constants with no numeric value attached.
 */
package cn.telvotec.apdu.types;

/** PKCS#1填充类型：1为签名（FF填充），2为加密（随机填充） */
public enum PaddingType {
    TEID_PADDING_TYPE_1, TEID_PADDING_TYPE_2
}
