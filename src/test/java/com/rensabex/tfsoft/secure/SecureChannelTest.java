/*
 * Runs SecureChannel against a local server, with callback results pushed into a queue so each
 * test can wait for the next event in order. connect completes a handshake, reported as success
 * 200, before data flows. The last argument of sendData picks the frame: 1 sends encrypted 0x89
 * frames with a little-endian length, 2 plaintext 0xA0 frames with a big-endian length. Errors,
 * bad arguments included, arrive through onError as numeric codes.
 */
package com.rensabex.tfsoft.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.telvotec.apdu.util.ApduUtil;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import securechannel.StandInSecureServer;

/** SecureChannel against the stand-in server and the stand-in TF card library. */
public class SecureChannelTest {
    private StandInSecureServer server;
    private SecureChannel channel;
    /**
     * Callbacks are recorded as text, in arrival order, in a thread-safe queue that tests read
     * with a timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    @Before
    public void start() throws Exception {
        server = new StandInSecureServer();
        channel = new SecureChannel(null, "127.0.0.1", server.getPort(), 0);
        channel.setCallback(new ErrorCallback() {
            @Override
            public void onError(String msg, String code) {
                events.add("error " + code);
            }

            @Override
            public void onSuccess(String code) {
                events.add("success " + code);
            }

            @Override
            public void onData(byte[] data) {
                events.add("data " + ApduUtil.toHex(data));
            }
        });
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /**
     * Waits up to ten seconds for the next callback and fails the test rather than hanging.
     */
    private String next() throws InterruptedException {
        String event = events.poll(10, TimeUnit.SECONDS);
        if (event == null) {
            fail("no callback");
        }
        return event;
    }

    private void handshake() throws InterruptedException {
        channel.connect();
        assertEquals("success 200", next());
    }

    @Test
    public void serverHelloSplitBeforeItsSecondLengthStillConnects() throws Exception {
        // The server sends its hello in two writes split at byte 10, so the client must assemble
        // the message across reads.
        server.splitHelloAt = 10;
        handshake();
    }

    @Test
    public void encryptedDataComesBackThroughOnData() throws Exception {
        handshake();
        byte[] data = "hello over the secure channel".getBytes("US-ASCII");
        // The echoed answer comes back decrypted through onData, while the frame the server
        // received has type 0x89, a little-endian length and a payload that differs from the
        // plaintext.
        channel.sendData(data, data.length, 1);
        assertEquals("data " + ApduUtil.toHex(data), next());
        byte[] sent = server.nextFrame(5000);
        assertEquals((byte) 0x89, sent[0]);
        assertEquals(data.length, (sent[1] & 0xFF) | (sent[2] & 0xFF) << 8);
        assertFalse(Arrays.equals(data, Arrays.copyOfRange(sent, 3, sent.length)));
    }

    @Test
    public void plaintextGoesOutWithABigEndianLengthAndEachAnswerComesBack() throws Exception {
        handshake();
        byte[] text = "plain 8b".getBytes("US-ASCII");
        channel.sendData(text, text.length, 2);
        assertEquals("data " + ApduUtil.toHex(text), next());
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        channel.sendData(data, data.length, 2);
        assertEquals("data " + ApduUtil.toHex(data), next());
        // The first frame, for the 8-byte message, is skipped; 300 is 0x012C, so the second
        // frame's header is A0 01 2C in big-endian order.
        server.nextFrame(5000);
        byte[] sent = server.nextFrame(5000);
        assertArrayEquals(new byte[] {(byte) 0xA0, 0x01, 0x2C}, Arrays.copyOf(sent, 3));
        assertArrayEquals(data, Arrays.copyOfRange(sent, 3, sent.length));
        byte[] secret = "twelve bytes".getBytes("US-ASCII");
        // An encrypted send after plaintext ones must still round-trip.
        channel.sendData(secret, secret.length, 1);
        assertEquals("data " + ApduUtil.toHex(secret), next());
    }

    @Test
    public void controlFrameHasNoData() throws Exception {
        handshake();
        // A control frame is just its type and a zero length.
        channel.sendControl((byte) 0x8A);
        assertArrayEquals(new byte[] {(byte) 0x8A, 0, 0}, server.nextFrame(5000));
    }

    @Test
    public void loadKeyReachesTheCard() throws Exception {
        // loadKey works without a handshake and raises no callback; afterwards the card answers
        // 9000 with 0x40 as the last argument and 6A86 with 0x10.
        byte[] key = new byte[16];
        for (int id = 1; id <= 4; id++) {
            channel.loadKey(id, key);
        }
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        assertEquals("9000", channel.getStatusCode(channel.card.transmit(0x06, key, (byte) 0x40)));
        assertEquals("6A86", channel.getStatusCode(channel.card.transmit(0x06, key, (byte) 0x10)));
    }

    @Test
    public void disconnectReports401() throws Exception {
        handshake();
        // A local disconnect is reported through onError with code 401.
        channel.disconnect();
        assertEquals("error 401", next());
    }

    @Test
    public void serverErrorFrameReachesOnError() throws Exception {
        handshake();
        server.sendError(new byte[] {0x01, 0x02});
        // The code is the error frame in hex: type 88, length 02 00 low byte first, then the data
        // 01 02.
        assertEquals("error 8802000102", next());
    }

    @Test
    public void badAddressOrLength() throws Exception {
        try {
            new SecureChannel(null, "127.0.0.1", 70000, 0);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("503"));
        }
        try {
            new SecureChannel(null, "localhost", 80, 0);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("502"));
        }
        // Length errors come back through onError as 504 instead of an exception: zero bytes and
        // 2001 bytes both fail, while 300 passed earlier.
        channel.sendData(new byte[0], 0, 1);
        assertEquals("error 504", next());
        channel.sendData(new byte[2001], 2001, 2);
        assertEquals("error 504", next());
    }
}
