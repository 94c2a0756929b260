/*
 * Exercises SDSCObj through a whole device session and through its failure reporting. The happy
 * path runs in order: SDSCInitParams before SDSCListDevs, a handle from SDSCConnectDev for each
 * later call, and SDSCDisconnectDev last. Failures surface as SDSCException, whose getReason gives
 * the numeric code and whose message names the failing method and that code in hex.
 */
package com.QUALARO.TFSCSD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** SDSCObj on the stand-in TF card library. */
public class SDSCObjTest {

    @Test
    public void deviceLifeCycleAndTransmit() {
        SDSCObj sdsc = new SDSCObj();
        Vector<String> params = new Vector<String>();
        params.add("a");
        // The parameter count comes first, then the values.
        sdsc.SDSCInitParams(1, params);
        Vector<String> devices = sdsc.SDSCListDevs();
        assertEquals(1, devices.size());
        int handle = sdsc.SDSCConnectDev(devices.get(0));

        byte[] version = new byte[SDSCObj.SDSC_FIRMWARE_VER_LEN];
        // A buffer of exactly SDSC_FIRMWARE_VER_LEN bytes is enough, and the call returns the
        // number of bytes written.
        assertEquals(SDSCObj.SDSC_FIRMWARE_VER_LEN, sdsc.SDSCGetFirmwareVer(handle, version));
        assertTrue(sdsc.SDSCGetSDKVersion().length() > 0);

        // client hello (command 8): 32 random bytes and 9000
        byte[] command = {0x00, (byte) 0x80, (byte) 0xD0, 0x00, 0x00};
        byte[] out = new byte[64];
        // The return value is the response length: 32 random bytes plus a two-byte status, so the
        // status starts at out[32].
        assertEquals(34, sdsc.SDSCTransmitEx(handle, command, 1, 4, SDSCObj.SDSC_DEV_DEFAULT_TIME_OUT, out));
        assertEquals((byte) 0x90, out[32]);
        byte[] again = new byte[64];
        sdsc.SDSCTransmitEx(handle, command, 1, 4, SDSCObj.SDSC_DEV_DEFAULT_TIME_OUT, again);
        // Only the random parts are compared; two hellos must not repeat them.
        assertTrue(!Arrays.equals(Arrays.copyOf(out, 32), Arrays.copyOf(again, 32)));

        sdsc.SDSCDisconnectDev(handle);
    }

    @Test
    public void failuresReachTheCallerWithTheirReason() {
        SDSCObj sdsc = new SDSCObj();
        sdsc.SDSCInitParams(1, new Vector<String>());
        try {
            sdsc.SDSCConnectDev("no-such-device");
            fail();
        } catch (SDSCException e) {
            assertEquals(SDSCObj.SDSC_DEV_NOT_EXIST_ERROR, e.getReason());
            // The message prints the reason as lowercase hex without leading zeros and ends with a
            // newline.
            assertEquals("SDSCConnectDev error: 0xf00000e\n", e.getMessage());
        }
        // A known device name connects even though SDSCListDevs was not called in this test.
        int handle = sdsc.SDSCConnectDev("SDSC0");
        try {
            // Two bytes is shorter than SDSC_FIRMWARE_VER_LEN, which gives the buffer-too-small
            // reason.
            sdsc.SDSCGetFirmwareVer(handle, new byte[2]);
            fail();
        } catch (SDSCException e) {
            assertEquals(SDSCObj.SDSC_BUFFER_SMALL_ERROR, e.getReason());
        }
        try {
            // A negative handle is rejected as a parameter error.
            sdsc.SDSCDisconnectDev(-1);
            fail();
        } catch (SDSCException e) {
            assertEquals(SDSCObj.SDSC_PARAM_ERROR, e.getReason());
        }
    }
}
