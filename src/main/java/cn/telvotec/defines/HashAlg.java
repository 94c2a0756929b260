/*
 * Hash algorithm choices, with an AUTO value alongside SHA-1, SHA-256 and SM3.
 */
package cn.telvotec.defines;

/** 哈希算法 */
public enum HashAlg {
    TEID_ALG_AUTO, TEID_ALG_SHA1, TEID_ALG_SHA256, TEID_ALG_SM3
}
