/*
 * Stand-in for the secure-channel server, which cannot be had here: a loopback TCP server on
 * 127.0.0.1 that runs the handshake of SecureChannel's frames (0x80 client hello; 0x81 server
 * hello with flag 0x05 and 0x82 certificate, key and digest TLVs; 0x83/0x84/0x85 SE certificate,
 * signature and master key; 0x86 server HMAC; 0x87 client HMAC), then echoes each 0x89 data frame,
 * answers each 0xA0 plaintext frame with an 0x89 frame of the same data encrypted under the session
 * key, and records every frame it reads after the handshake. It can send the server hello in two
 * pieces, as a network may deliver it. Its digest, HMAC and cipher are the stand-in TF card's
 * (stubs/tfsc/tfsc.c): four FNV-1a-64 passes, the digest of key || label, and an XOR keystream of
 * digests of session key || block counter.
 */
package securechannel;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInSecureServer implements Closeable {
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
    private volatile Socket client;
    private byte[] sessionKey;
    /** When above 0, the server hello goes out in two writes, the first of this many bytes. */
    public volatile int splitHelloAt;

    public StandInSecureServer() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "StandInSecureServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The next frame read after the handshake (tag, two length bytes, payload), or null. */
    public byte[] nextFrame(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Sends an 0x88 error frame to the connected client. */
    public void sendError(byte[] payload) throws IOException {
        write(frame(0x88, payload));
    }

    @Override
    public void close() throws IOException {
        server.close();
        Socket s = client;
        if (s != null) {
            s.close();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                client = s;
                handshake(s);
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] frame = readFrame(in);
                    received.add(frame);
                    if ((frame[0] & 0xFF) == 0x89) {
                        write(frame);
                    } else if ((frame[0] & 0xFF) == 0xA0) {
                        write(frame(0x89, keystreamXor(Arrays.copyOfRange(frame, 3, frame.length))));
                    }
                }
            } catch (IOException e) {
                // client gone or server closed
            }
        }
    }

    private void handshake(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        if ((readFrame(in)[0] & 0xFF) != 0x80) {
            throw new IOException("no client hello");
        }
        byte[] hello = new byte[17];
        random.nextBytes(hello);
        hello[0] = 0x05;                                   // RSA and symmetric
        byte[] cert = new byte[256];
        random.nextBytes(cert);
        byte[] certTlv = concat(new byte[] {0x30, (byte) 0x82, 0x01, 0x00}, cert);
        byte[] key = new byte[16];
        random.nextBytes(key);
        byte[] body = concat(new byte[4], certTlv, new byte[] {0x04, 0x10}, key, new byte[] {0x04, 0x20}, digest(certTlv));
        byte[] serverHello = concat(frame(0x81, hello), frame(0x82, body));
        if (splitHelloAt > 0) {
            write(Arrays.copyOf(serverHello, splitHelloAt));
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            serverHello = Arrays.copyOfRange(serverHello, splitHelloAt, serverHello.length);
        }
        write(serverHello);

        readFrame(in);                                     // 0x83 SE certificate
        readFrame(in);                                     // 0x84 signature
        byte[] masterFrame = readFrame(in);                // 0x85 master key
        byte[] master = Arrays.copyOfRange(masterFrame, 3, masterFrame.length);
        write(frame(0x86, mac(master, "server")));
        byte[] clientMac = readFrame(in);
        if (!Arrays.equals(Arrays.copyOfRange(clientMac, 3, clientMac.length), mac(master, "client"))) {
            write(frame(0x88, "bad client HMAC".getBytes(StandardCharsets.US_ASCII)));
        }
        sessionKey = mac(master, "session");
    }

    private void write(byte[] data) throws IOException {
        Socket s = client;
        if (s == null) {
            throw new IOException("no client");
        }
        synchronized (this) {
            OutputStream out = s.getOutputStream();
            out.write(data);
            out.flush();
        }
    }

    /** Frame lengths are low byte first, except in the client's 0xA0 plaintext frames. */
    private static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] header = new byte[3];
        in.readFully(header);
        int length = (header[0] & 0xFF) == 0xA0
                ? (header[1] & 0xFF) << 8 | (header[2] & 0xFF)
                : (header[2] & 0xFF) << 8 | (header[1] & 0xFF);
        byte[] frame = Arrays.copyOf(header, 3 + length);
        in.readFully(frame, 3, length);
        return frame;
    }

    private static byte[] frame(int tag, byte[] payload) {
        return concat(new byte[] {(byte) tag, (byte) payload.length, (byte) (payload.length >> 8)}, payload);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] digest(byte[] data) {
        byte[] out = new byte[32];
        for (int pass = 0; pass < 4; pass++) {
            long h = 0xcbf29ce484222325L ^ (pass * 0x9E3779B97F4A7C15L);
            for (byte b : data) {
                h ^= b & 0xFF;
                h *= 0x100000001b3L;
            }
            for (int i = 0; i < 8; i++) {
                out[pass * 8 + i] = (byte) (h >>> (56 - 8 * i));
            }
        }
        return out;
    }

    private byte[] keystreamXor(byte[] data) {
        byte[] seed = Arrays.copyOf(sessionKey, 36);
        for (int off = 0, counter = 0; off < data.length; off += 32, counter++) {
            for (int i = 0; i < 4; i++) {
                seed[32 + i] = (byte) (counter >>> (24 - 8 * i));
            }
            byte[] block = digest(seed);
            for (int i = 0; i < 32 && off + i < data.length; i++) {
                data[off + i] ^= block[i];
            }
        }
        return data;
    }

    private static byte[] mac(byte[] key, String label) {
        return digest(concat(key, label.getBytes(StandardCharsets.US_ASCII)));
    }
}
