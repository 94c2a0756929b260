/*
 * Handles the socket's events for one SecureChannel. A connection starts the handshake, and a
 * disconnection reports code 401 and clears busy. Each received chunk is routed by its first byte:
 * a chunk holding a whole frame goes straight to the matching channel method, while a short one is
 * stored in the channel's merge fields, and later chunks are appended until the declared length is
 * reached. Exceptions raised while handling a chunk are caught and reported as SDSC errors.
 */
package com.rensabex.tfsoft.secure;

import cn.telvotec.apdu.util.ApduUtil;
import com.rensabex.tfsoft.socket.SocketCallback;
import com.rensabex.tfsoft.socket.SocketClient;
import com.rensabex.tfsoft.socket.packet.SocketResponse;

import java.util.Arrays;

class SocketListener implements SocketCallback {
    final SecureChannel owner;

    SocketListener(SecureChannel channel) {
        owner = channel;
    }

    @Override
	public void onConnected(SocketClient client) {
        /**远程连接成功：400**/
        Logger.debug("InfoDES", "socket connection:　400");
        // busy is cleared first so that sendClientHello is not blocked by a flag left from an
        // earlier connection; the card-side hello exchange then runs inside this callback.
        owner.busy = false;
        owner.setupSecureChannel();
    }

    @Override
	public void onDisconnected(SocketClient client) {
        /**远程连接关闭：401**/
        owner.callback.onError("socket disConnection", owner.CODE_SOCKET_DISCONNECTED);
        Logger.error("InfoDES", "socket disConnection:　401");
        // Clearing busy lets the next connection send its client hello.
        owner.busy = false;

        // closeOnDisconnect is a one-shot request: it is reset before closeSocket runs.
        if (owner.closeOnDisconnect) {
            owner.closeOnDisconnect = false;
            owner.closeSocket();
        }
    }

    @Override
	public void onResponse(SocketClient client, SocketResponse response) {
        /**
         * 分段合并类型
         * 1.服务器证书下载 -- 81 82的数据
         * 2.验证Hmac -- 86的数据
         * 3.密文传输 -- 89的数据
         **/
        byte[] revcData = response.getData();
        Logger.debug("InfoDES", "onResponse() revc data: ");
        try {
            // While idle is false, every chunk is treated as a continuation of the frame held in
            // pendingData, whatever its first byte.
            if (!owner.idle) {//正在合并分段数据
                // Not idle but with no merge type, the chunk is dropped.
                if (owner.mergeType == 0) {
                    return;
                }
                // With expectedLength at -1, the stored 0x81 bytes were too short to read the 0x82
                // length. The joined bytes are fed back through onResponse as if just received,
                // which either finds the total length now or stores them again with -1.
                if (owner.expectedLength < 0) {//证书包的第二个长度此前未收到：接上这一段后重新解析
                    byte[] merged = Arrays.copyOf(owner.pendingData, owner.pendingData.length + revcData.length);
                    System.arraycopy(revcData, 0, merged, owner.pendingData.length, revcData.length);
                    owner.idle = true;
                    owner.mergeType = 0;
                    onResponse(client, new SocketResponse(merged));
                    return;
                }
                // Otherwise mergeFragment appends the chunk and, once expectedLength bytes are
                // present, dispatches the frame by mergeType.
                owner.mergeFragment(owner.pendingData, revcData, owner.expectedLength);
                Logger.debug("InfoDES", "数据长度不够  mergeDataType: " + owner.mergeType + " isMergeData： ");
                return;
            }
            // The whole chunk is passed to the callback as hex text for the error code, and busy
            // is cleared so that new sends are possible.
            if (revcData[0] == (byte) 0x88) {//服务器返回错误标志位
                Logger.error("InfoDES", "remote error: " + ApduUtil.toHex(revcData));
                owner.callback.onError("remote error ", ApduUtil.toHex(revcData));
                owner.busy = false;
                return;
            }
            if (revcData[0] == (byte) 0x81) {//服务器证书下载
                // Reads the 0x81 payload length, low byte first. A chunk under 3 bytes counts as
                // length 0, so the check below keeps it for merging.
                int packetLength = revcData.length < 3 ? 0 : ByteUtils.toUnsigned(revcData[2]) * 256 + ByteUtils.toUnsigned(revcData[1]);
                // The 0x82 header's length bytes sit at 3 + packetLength + 1 and + 2, so at least
                // 3 + packetLength + 3 bytes are needed; for example, packetLength 10 needs 16
                // bytes.
                if (revcData.length < 3 + packetLength + 3) {//长度字段还没收齐，总长未知
                    owner.mergeType = 1;
                    owner.idle = false;
                    owner.expectedLength = -1;
                    owner.pendingData = revcData;
                    return;
                }
                // The full frame is the 0x81 record plus the 0x82 record: with packetLength 10 and
                // certPacketLength 500 it is 3 + 10 + 3 + 500 = 516 bytes.
                int certPacketLength = ByteUtils.toUnsigned(revcData[3 + packetLength + 2]) * 256 + ByteUtils.toUnsigned(revcData[3 + packetLength + 1]);
                // Only an exact size is parsed at once. A longer chunk is also stored, and the
                // next chunk then makes mergeFragment throw.
                if ((3 + packetLength + 3 + certPacketLength) == revcData.length) {
                    owner.parseServerCertificate(revcData);
                } else {
                    owner.mergeType = 1;
                    owner.idle = false;
                    owner.expectedLength = 3 + packetLength + 3 + certPacketLength;
                    owner.pendingData = revcData;
                    Logger.debug("InfoDES", "数据长度不够 mergeDataType: " + owner.mergeType + " 长度不相等：");
                }
                return;
            } else if (revcData[0] == (byte) 0x86) {//验证Hmac
                    // 0x86 and 0x89 frames each hold a single record, so the expected size is 3
                    // plus the declared payload length.
                    int hmacLength = ByteUtils.toUnsigned(revcData[2]) * 256 + ByteUtils.toUnsigned(revcData[1]);

                if ((3 + hmacLength) == revcData.length) {
                    owner.verifyHmac(revcData);
                } else {
                    owner.mergeType = 2;
                    owner.idle = false;
                    owner.expectedLength = 3 + hmacLength;
                    owner.pendingData = revcData;
                    Logger.debug("InfoDES", "数据长度不够 mergeDataType: " + owner.mergeType + " 长度不相等：");
                }
                return;
            } else if (revcData[0] == (byte) 0x89) {//密文传输
                int rawDataLength = ByteUtils.toUnsigned(revcData[2]) * 256 + ByteUtils.toUnsigned(revcData[1]);

                // The header is stripped here because decryptServerData takes only the payload;
                // dispatchFrame does the same for merged frames.
                if ((3 + rawDataLength) == revcData.length) {
                    byte[] rawData = new byte[revcData.length - 3];
                    System.arraycopy(revcData, 3, rawData, 0, rawData.length);
                    owner.decryptServerData(rawData);
                } else {
                    owner.mergeType = 3;
                    owner.idle = false;
                    owner.expectedLength = 3 + rawDataLength;
                    owner.pendingData = revcData;
                    Logger.debug("InfoDES", "数据长度不够 mergeDataType: " + owner.mergeType + " 长度不相等：");
                }
                return;
            } else {
                // A chunk with an unknown first byte counts as a continuation only while a merge
                // type is still set; otherwise it is ignored.
                if (owner.mergeType != 0) {
                    owner.mergeFragment(owner.pendingData, revcData, owner.expectedLength);
                    Logger.debug("InfoDES", "数据长度不够 mergeDataType: " + owner.mergeType + " 意外数据 isMergeData： ");
                }
            }
        } catch (Exception e) {
            // Catches the range errors thrown by checkRange and mergeFragment and the index errors
            // from short frames; the exception message is used as the error code.
            Logger.error("InfoDES", "SDSC error: " + e.getMessage());
            owner.callback.onError("SDSC error", e.getMessage());
        }
    }
}
