/*
 * Listener a SocketClient notifies on connecting, on a closed or failed connection, and on every
 * chunk it reads.
 */
package com.rensabex.tfsoft.socket;

import com.rensabex.tfsoft.socket.packet.SocketResponse;

/** SocketClient 的事件回调，在读线程或连接线程上调用 */
public interface SocketCallback {
    void onConnected(SocketClient client);

    /** 连接关闭或连接失败 */
    void onDisconnected(SocketClient client);

    /** 每次读到的原始数据 */
    void onResponse(SocketClient client, SocketResponse response);
}
