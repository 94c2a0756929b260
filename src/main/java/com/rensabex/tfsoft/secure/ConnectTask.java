/*
 * Runnable that the channel's thread pool runs to open the socket. After a 300 ms pause it clears
 * the fragment-merge state, so no partial frame from before carries into the new connection, then
 * it connects.
 */
package com.rensabex.tfsoft.secure;

class ConnectTask implements Runnable {
    final SecureChannel owner;

    ConnectTask(SecureChannel channel) {
        owner = channel;
    }

    @Override
	public void run() {
        try {
            Thread.sleep(300);
            owner.idle = true;
            owner.expectedLength = 0;
            owner.pendingData = null;
            owner.mergeType = 0;
            Logger.debug("InfoDES", "connectRemote() ===>> connect()");
            owner.socket.connect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
