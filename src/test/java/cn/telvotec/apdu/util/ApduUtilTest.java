/*
 * Pins the byte order and formats of ApduUtil's helpers: status words and toUnsigned read
 * big-endian, toBytes, parseInt and shortToBytes put the low byte first, intToBytes pads
 * big-endian to the width asked for, and bytesToList reverses the bytes.
 */
package cn.telvotec.apdu.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ApduUtilTest {

    @Test
    public void statusWordsAreBigEndian() {
        assertEquals(0x9000, ApduUtil.getStatusWord(new byte[] {(byte) 0x90, 0x00}));
        assertEquals(0x63C2, ApduUtil.toUnsigned(new byte[] {0x63, (byte) 0xC2}));
        // toShort is signed, so FF FE gives -2 and not 65534.
        assertEquals((short) -2, ApduUtil.toShort(new byte[] {(byte) 0xFF, (byte) 0xFE}));
    }

    @Test
    public void byteOrderOfTheConversions() {
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, ApduUtil.toBytes(0x12345678));
        assertEquals(Arrays.asList((byte) 0x00, (byte) 0x12, (byte) 0x34), ApduUtil.intToBytes(0x1234, 3));
        assertEquals(0x0201, ApduUtil.parseInt(new byte[] {0x01, 0x02}));
        assertEquals(Arrays.asList((byte) 0x34, (byte) 0x12), ApduUtil.bytesToList(new byte[] {0x12, 0x34}, 2));
        assertArrayEquals(new byte[] {0x34, 0x12}, ApduUtil.shortToBytes((short) 0x1234));
        // The length argument limits output to the first two bytes, written in uppercase.
        assertEquals("0A1B", ApduUtil.bytesToHex(new byte[] {0x0A, 0x1B, 0x2C}, 2));
    }

    @Test
    public void hexAndComparisons() {
        // Lowercase hex input is accepted.
        assertArrayEquals(new byte[] {0x0A, (byte) 0x1F}, ApduUtil.hexToBytes("0a1f"));
        assertEquals("0A1F", ApduUtil.bytesToHex(new byte[] {0x0A, (byte) 0x1F}));
        // compare checks only the first n bytes: the arrays differ at index 2, so n 2 matches and
        // n 3 does not.
        assertTrue(ApduUtil.compare(new byte[] {1, 2, 3}, new byte[] {1, 2, 4}, 2));
        assertFalse(ApduUtil.compare(new byte[] {1, 2, 3}, new byte[] {1, 2, 4}, 3));
        assertTrue(ApduUtil.isValidPin("123456"));
        // A PIN containing a letter is rejected.
        assertFalse(ApduUtil.isValidPin("12a456"));
    }
}
