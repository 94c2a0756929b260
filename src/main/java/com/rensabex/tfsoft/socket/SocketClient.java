/*
 * Runs one blocking TCP connection: connect works on the calling thread, then a daemon thread
 * reads chunks and passes each to every listener. The volatile socket and state fields are shared
 * by the caller, the reader and send, and after a live connection only closed resets them, running
 * on the reader thread. disconnect and a failed send merely close the socket; the reader's read
 * then fails and its cleanup reports onDisconnected.
 */
package com.rensabex.tfsoft.socket;

import com.rensabex.tfsoft.socket.packet.SocketResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TCP客户端：connect 建立连接后由读线程把每次读到的数据交给 onResponse；send 原样写出字节。
 * 连接失败、对方关闭或 disconnect 时回调 onDisconnected。
 */
public class SocketClient {
    /** 远程地址及连接超时 */
    public static class Address {
        private final String ip;
        private final int port;
        /**
         * Passed to Socket.connect as an int; the default of 0 waits without limit.
         */
        private long connectionTimeout;

        Address(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        public void setConnectionTimeout(long millis) {
            this.connectionTimeout = millis;
        }
    }

    private final Address address;
    /**
     * Copy-on-write, so listeners can be added while the reader thread is iterating over them.
     */
    private final List<SocketCallback> callbacks = new CopyOnWriteArrayList<SocketCallback>();
    private volatile ConnectionState state = ConnectionState.Disconnected;
    private volatile Socket socket;
    /**
     * Read timeout given to setSoTimeout; 0 blocks without limit, and a new value only applies to
     * a later connect.
     */
    private int timeout;

    public SocketClient(String ip, int port) {
        this.address = new Address(ip, port);
    }

    public Address getAddress() {
        return address;
    }

    /** 读超时（毫秒），超时后继续等待数据 */
    public void setTimeout(int millis) {
        this.timeout = millis;
    }

    public void addCallback(SocketCallback callback) {
        callbacks.add(callback);
    }

    public ConnectionState getState() {
        return state;
    }

    public void connect() {
        // Only a Disconnected client connects; calls while Connecting or Connected are ignored.
        if (state != ConnectionState.Disconnected) {
            return;
        }
        state = ConnectionState.Connecting;
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address.ip, address.port), (int) address.connectionTimeout);
            s.setSoTimeout(timeout);
        } catch (IOException e) {
            // On failure the client goes back to Disconnected and listeners get onDisconnected
            // with no onConnected before it.
            closeQuietly(s);
            state = ConnectionState.Disconnected;
            for (SocketCallback callback : callbacks) {
                callback.onDisconnected(this);
            }
            return;
        }
        // socket is set before state turns Connected and before the reader starts, so send and
        // closed find this socket.
        socket = s;
        state = ConnectionState.Connected;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(s);
            }
        }, "SocketClient-reader");
        reader.setDaemon(true);
        reader.start();
        // onConnected runs after the reader has started, so an onResponse can arrive before or
        // during it.
        for (SocketCallback callback : callbacks) {
            callback.onConnected(this);
        }
    }

    private void read(Socket s) {
        byte[] buffer = new byte[16 * 1024];
        try {
            InputStream in = s.getInputStream();
            while (true) {
                int n;
                try {
                    // A read timeout only restarts the wait; since TCP keeps no message
                    // boundaries, one read may hold part of a peer's message or several of them.
                    n = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (n < 0) {
                    break;
                }
                // The buffer is reused for every read, so each response gets its own copy of the n
                // bytes.
                SocketResponse response = new SocketResponse(Arrays.copyOf(buffer, n));
                for (SocketCallback callback : callbacks) {
                    callback.onResponse(this, response);
                }
            }
        } catch (IOException e) {
            // closed locally or by the peer
        } finally {
            // Reached on end of stream, on any IOException including the one disconnect causes,
            // and on an exception from a listener.
            closed(s);
        }
    }

    public void disconnect() {
        // Closing is the whole step here; the reader's failing read then runs closed and the
        // callbacks.
        Socket s = socket;
        if (s != null) {
            closeQuietly(s);
        }
    }

    private synchronized void closed(Socket s) {
        closeQuietly(s);
        // A socket that is no longer the current one changes nothing, so a stale reader cannot
        // reset a newer connection.
        if (socket != s) {
            return;
        }
        socket = null;
        state = ConnectionState.Disconnected;
        for (SocketCallback callback : callbacks) {
            callback.onDisconnected(this);
        }
    }

    /** 原样发送；未连接或写失败时关闭连接 */
    public void send(byte[] data) {
        Socket s = socket;
        if (s == null) {
            return;
        }
        try {
            // Writes lock the socket object, so bytes from two concurrent senders do not
            // interleave.
            synchronized (s) {
                s.getOutputStream().write(data);
                s.getOutputStream().flush();
            }
        } catch (IOException e) {
            closeQuietly(s);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
