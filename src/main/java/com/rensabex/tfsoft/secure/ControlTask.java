/*
 * Runnable that sends one empty-payload frame with the given flag through its SecureChannel; a
 * missing or unconnected socket is reported through the callback, and a busy channel makes it
 * return without sending.
 */
package com.rensabex.tfsoft.secure;

import com.rensabex.tfsoft.socket.ConnectionState;

/** 控制帧：标志字节加两字节0长度，无数据，不等待应答 */
class ControlTask implements Runnable {
    final byte flag;
    final SecureChannel owner;

    ControlTask(SecureChannel channel, byte flag) {
        owner = channel;
        this.flag = flag;
    }

    @Override
	public void run() {
        if (owner.socket == null || owner.socket.getState() != ConnectionState.Connected) {
            Logger.error("InfoDES", "sendControl() 远程连接异常: 402");
            owner.callback.onError("sendControl 远程连接异常", owner.CODE_REMOTE_ABNORMAL);
            return;
        }
        if (owner.busy) {
            return;
        }
        owner.sendCryptoData(flag, new byte[0]);
    }
}
