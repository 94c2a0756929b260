/*
 * Signature algorithm choices, with an AUTO value alongside three hash-with-key pairings.
 */
package cn.telvotec.defines;

/** 签名算法 */
public enum SignAlg {
    TEID_ALG_AUTO, TEID_ALG_SHA1_WITH_RSA, TEID_ALG_SHA256_WITH_RSA, TEID_ALG_SM3_WITH_SM2
}
