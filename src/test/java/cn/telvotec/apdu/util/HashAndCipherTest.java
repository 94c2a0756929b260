/*
 * Checks the SHA-1, SHA-256 and SM3 hashers on the input abc, and the SM4 cipher on one block,
 * against fixed expected hex values. The SHA hashers report init success and return their digest,
 * while SM3 writes into a 32-byte buffer the caller supplies.
 */
package cn.telvotec.apdu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import cn.telvotec.apdu.util.hash.Sha1Hasher;
import cn.telvotec.apdu.util.hash.Sha256Hasher;
import cn.telvotec.apdu.util.hash.Sm3Hasher;
import cn.telvotec.secure.apdu.crypto.Sm4Cipher;

public class HashAndCipherTest {

    /**
     * The three ASCII bytes 61 62 63.
     */
    private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void digestsMatchPublishedVectors() {
        Sha1Hasher sha1 = new Sha1Hasher();
        assertTrue(sha1.init());
        sha1.update(ABC);
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", ApduUtil.toHex(sha1.digest()));

        Sha256Hasher sha256 = new Sha256Hasher();
        assertTrue(sha256.init());
        sha256.update(ABC);
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", ApduUtil.toHex(sha256.digest()));

        Sm3Hasher sm3 = new Sm3Hasher();
        sm3.init();
        sm3.update(ABC);
        byte[] out = new byte[32];
        sm3.digest(out);
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", ApduUtil.toHex(out));
    }

    @Test
    public void sm4MatchesPublishedVector() {
        byte[] key = ApduUtil.fromHex("0123456789ABCDEFFEDCBA9876543210");
        Sm4Cipher cipher = Sm4Cipher.getInstance();
        // The 16-byte key is also used as the plaintext block.
        cipher.init(key);
        assertEquals("681EDF34D206965E86B3E94F536E4246", ApduUtil.toHex(cipher.encrypt(key)));
        // CBC with a zero IV on one block is the ECB result
        assertEquals("681EDF34D206965E86B3E94F536E4246", ApduUtil.toHex(cipher.cbcEncrypt(new byte[16], key)));
    }
}
