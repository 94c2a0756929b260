/*
 * Lists symmetric algorithm choices as plain constants with no numeric codes attached.
 */
package cn.telvotec.apdu.types;

/** 对称算法 */
public enum CipherAlg {
    TEID_ALG_0XFF, TEID_ALG_SSF33, TEID_ALG_DES, TEID_ALG_TDES, TEID_ALG_TDES_192
}
