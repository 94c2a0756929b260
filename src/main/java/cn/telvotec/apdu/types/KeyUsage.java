/*
 * Distinguishes keys used for signing from keys used for key exchange.
 */
package cn.telvotec.apdu.types;

/** 密钥用途 */
public enum KeyUsage {
    TEID_SIGN, TEID_KEY_EXCHANGE
}
