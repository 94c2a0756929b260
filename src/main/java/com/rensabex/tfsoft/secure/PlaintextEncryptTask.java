/*
 * Runnable that sends plaintext to the server as one 0xA0 frame from the channel's thread pool. It
 * first checks that the socket is connected and that no earlier exchange still holds the busy
 * flag.
 */
package com.rensabex.tfsoft.secure;

import com.rensabex.tfsoft.socket.ConnectionState;

class PlaintextEncryptTask implements Runnable {
    final byte[] plaintext;
    final SecureChannel owner;

    PlaintextEncryptTask(SecureChannel channel, byte[] data) {
        owner = channel;
        plaintext = data;
    }

    @Override
	public void run() {
        if (owner.socket == null || owner.socket.getState() != ConnectionState.Connected) {
            Logger.error("InfoDES", "plaintextEncryption() 远程连接异常: 402");
            owner.callback.onError("plaintextEncryption 远程连接异常", owner.CODE_REMOTE_ABNORMAL);
            return;
        }
        // A busy channel drops this payload without sending anything and without any callback.
        if (owner.busy) {
            return;
        }
        owner.busy = true;
        owner.sendCryptoData((byte) 0xA0, plaintext);
    }
}
