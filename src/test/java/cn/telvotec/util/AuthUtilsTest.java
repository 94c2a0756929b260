/*
 * Feeds AuthUtils.parseQRCode built code strings and checks both the fields it splits into a
 * QRCode and the error codes it returns. A code is a fixed head, a signature-type flag, an HMAC
 * whose length must match the flag (28 characters for SHA-1, 44 for SHA-256 and SM3) and a
 * four-character MAC.
 */
package cn.telvotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cn.telvotec.defines.HmacSignType;
import cn.telvotec.defines.QRCode;

public class AuthUtilsTest {

    /**
     * Head fields in order: a one-character prefix, appid "01", a 12-character username, a
     * 14-character snout, a 5-character inner serial and a 5-character version code, 39 characters
     * in all.
     */
    private static final String HEAD = "A" + "01" + "user00000001" + "SNOUT000000001" + "SNIN1" + "VER01";

    /**
     * Builds n copies of c by replacing the NUL characters of a fresh char array; n of zero gives
     * "".
     */
    private static String repeat(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void parsesSha1AndLongCodes() {
        QRCode qrc = new QRCode();
        String sha1 = HEAD + HmacSignType.TEID_ALG_SHA1.getValue() + repeat('h', 28) + "MAC1";
        assertEquals(0L, AuthUtils.parseQRCode(sha1, qrc));
        assertEquals("1", qrc.signType);
        assertEquals(repeat('h', 28), qrc.HMAC);
        assertEquals("MAC1", qrc.MAC);
        assertEquals("01", qrc.original.appid);
        assertEquals("user00000001", qrc.original.username);
        assertEquals("SNOUT000000001", qrc.original.snout);
        assertEquals("VER01", qrc.original.verCode);

        for (HmacSignType type : new HmacSignType[] {HmacSignType.TEID_ALG_SHA256, HmacSignType.TEID_ALG_SM3}) {
            QRCode longCode = new QRCode();
            String code = HEAD + type.getValue() + repeat('k', 44) + "MAC2";
            assertEquals(0L, AuthUtils.parseQRCode(code, longCode));
            assertEquals(type.getValue(), longCode.signType);
            assertEquals(repeat('k', 44), longCode.HMAC);
            assertEquals("MAC2", longCode.MAC);
        }
    }

    @Test
    public void rejectsNullWrongLengthAndMismatchedFlag() {
        QRCode qrc = new QRCode();
        // 3759407109 is 0xE0140005 and 3759407110 is 0xE0140006; a head with no flag, HMAC or MAC
        // gets its own code, while null and a flag whose HMAC length does not fit share the other.
        assertEquals(3759407109L, AuthUtils.parseQRCode(null, qrc));
        assertEquals(3759407110L, AuthUtils.parseQRCode(HEAD, qrc));
        String sha1FlagLong = HEAD + HmacSignType.TEID_ALG_SHA1.getValue() + repeat('k', 44) + "MAC2";
        assertEquals(3759407109L, AuthUtils.parseQRCode(sha1FlagLong, qrc));
        String sm3FlagShort = HEAD + HmacSignType.TEID_ALG_SM3.getValue() + repeat('h', 28) + "MAC1";
        assertEquals(3759407109L, AuthUtils.parseQRCode(sm3FlagShort, qrc));
        // Failed parses leave the QRCode's signType unset.
        assertNull(qrc.signType);
    }
}
