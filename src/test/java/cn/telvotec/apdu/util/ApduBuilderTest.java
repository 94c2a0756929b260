/*
 * Checks the bytes an ApduBuilder produces, reusing one builder so each set call replaces the
 * previous command.
 */
package cn.telvotec.apdu.util;

import static org.junit.Assert.assertArrayEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ApduBuilderTest {

    private static byte[] hex(String s) {
        return ApduUtil.fromHex(s);
    }

    @Test
    public void encodesHeaderLcDataAndLe() {
        ApduBuilder b = new ApduBuilder(0x1000, ApduBuilder.ChannelType.EID_SMART_CARD);
        b.setLeCommand((byte) 0x00, (byte) 0x84, (byte) 0x00, (byte) 0x00, new byte[] {0x08});
        assertArrayEquals(hex("0084000008"), b.build());

        ArrayList<Byte> data = ApduUtil.toByteList(hex("A000000003454944"));
        ArrayList<Byte> lc = new ArrayList<Byte>(Arrays.asList((byte) 8));
        b.setListCommand((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, lc, data);
        assertArrayEquals(hex("00A4040008A000000003454944"), b.getApdu());

        // Header 80 C4 03 01, Lc 03, the three data bytes A0 00 00, then Le 00.
        b.setDataLeCommand((byte) 0x80, (byte) 0xC4, (byte) 0x03, (byte) 0x01, new byte[] {3}, new ArrayList<Byte>(data.subList(0, 3)), (byte) 0x00);
        assertArrayEquals(hex("80C4030103A0000000"), b.getBytes());

        // setCommand puts its second array after the header, and append extends the current
        // command instead of starting a new one.
        b.setCommand(hex("00B00000"), new byte[] {(byte) 0xF0});
        assertArrayEquals(hex("00B00000F0"), b.getCommand());
        b.append(new byte[] {0x01});
        assertArrayEquals(hex("00B00000F001"), b.build());

        // setRaw takes a complete command unchanged.
        b.setRaw(hex("00B2010C00"));
        assertArrayEquals(hex("00B2010C00"), b.build());
    }
}
