/*
 * Pairs signature bytes with the algorithm used; both fields start null.
 */
package cn.telvotec.defines;

/** 签名结果 */
public class SignResult {
    public SignAlg alg;
    public byte[] data;
}
