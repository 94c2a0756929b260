/*
 * Holds fixed-size public key buffers: a 256-byte body, a 4-byte tail and a 64-byte key. reset()
 * zeroes all three in place without reallocating, so their lengths never change.
 */
package cn.telvotec.apdu.types;

import java.util.Arrays;

/** 公钥信息：RSA模数及指数，或SM2公钥（64字节） */
public class CryptoInfo {
    public byte[] body = new byte[256];
    public byte[] tail = new byte[4];
    public byte[] publicKey = new byte[64];

    public void reset() {
        Arrays.fill(body, (byte) 0);
        Arrays.fill(tail, (byte) 0);
        Arrays.fill(publicKey, (byte) 0);
    }
}
