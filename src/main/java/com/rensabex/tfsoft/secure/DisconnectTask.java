/*
 * Runnable that closes the socket on the channel's thread pool, so the caller's thread does not do
 * the disconnect.
 */
package com.rensabex.tfsoft.secure;

class DisconnectTask implements Runnable {
    final SecureChannel owner;

    DisconnectTask(SecureChannel channel) {
        owner = channel;
    }

    @Override
	public void run() {
        Logger.debug("InfoDES", "disconnectRemote() ===>> disconnect()");
        owner.socket.disconnect();
    }
}
