/*
 * States a SocketClient moves through, with Connecting held while the blocking connect call runs.
 */
package com.rensabex.tfsoft.socket;

/** 连接状态 */
public enum ConnectionState {
    Disconnected, Connecting, Connected
}
