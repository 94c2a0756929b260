/*
 * Pairs a digest with the algorithm that produced it; both fields start null.
 */
package cn.telvotec.defines;

/** 哈希结果 */
public class HashResult {
    public HashAlg alg;
    public byte[] data;
}
