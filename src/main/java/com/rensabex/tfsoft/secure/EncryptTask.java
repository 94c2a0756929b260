/*
 * Runnable that, when the owner's socket is connected and no other exchange is busy, sets busy,
 * has the card encrypt the data and sends the result as a 0x89 frame. A non-9000 status or any
 * exception clears busy again and goes to the callback instead.
 */
package com.rensabex.tfsoft.secure;

import com.rensabex.tfsoft.socket.ConnectionState;

/** 密文传输：TF卡用会话密钥加密后以0x89帧发送 */
class EncryptTask implements Runnable {
    final byte[] data;
    final SecureChannel owner;

    EncryptTask(SecureChannel channel, byte[] data) {
        owner = channel;
        this.data = data;
    }

    @Override
	public void run() {
        if (owner.socket == null || owner.socket.getState() != ConnectionState.Connected) {
            Logger.error("InfoDES", "encryption() 远程连接异常: 402");
            owner.callback.onError("encryption 远程连接异常", owner.CODE_REMOTE_ABNORMAL);
            return;
        }
        if (owner.busy) {
            return;
        }
        owner.busy = true;
        try {
            // Command 0x0E with P1 0x01 goes out as 80 DC 01 00, then Lc and the data; the reply
            // ends with the two status bytes.
            byte[] result = owner.card.transmit(0x0E, data, (byte) 0x01);
            String code = owner.getStatusCode(result);
            if (!code.equals("9000")) {
                owner.busy = false;
                owner.callback.onError("encrypt data error", code);
                return;
            }
            // Drops the trailing status word, leaving only the ciphertext to send.
            byte[] cipherText = new byte[result.length - 2];
            System.arraycopy(result, 0, cipherText, 0, cipherText.length);
            owner.sendCryptoData((byte) 0x89, cipherText);
        } catch (Exception e) {
            owner.busy = false;
            Logger.error("InfoDES", "encryption() failed, SDSC error" + e.getMessage());
            owner.callback.onError("SDSC error", e.getMessage());
        }
    }
}
