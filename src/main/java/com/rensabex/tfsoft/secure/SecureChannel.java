/*
 * Runs a client-side secure channel to a server at an IPv4 address and port. A card reached
 * through CardChannel does the cryptographic steps, and the socket carries tagged frames made of
 * one tag byte, two length bytes and a payload. Connect, disconnect and send requests are queued
 * on a small thread pool. Once SocketListener reports a connection, the handshake runs as a chain
 * of methods: each sends one card command, checks for status 9000, then either calls the next step
 * or sends a frame and waits for the server. Server frames come back through SocketListener, which
 * hands a complete frame to parseServerCertificate, verifyHmac or decryptServerData, or keeps a
 * partial one in the shared idle, expectedLength, pendingData and mergeType fields until
 * mergeFragment can complete it.
 */
package com.rensabex.tfsoft.secure;

import android.content.Context;

import com.rensabex.tfsoft.socket.ConnectionState;
import com.rensabex.tfsoft.socket.SocketClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class SecureChannel {
    /**
     * Bits tested in the flag byte of the 0x81 record. At least one of the first two must be set,
     * and then the symmetric bit or one of the three masks below must match.
     */
    private final byte FLAG_RSA = 0x01;//bit 0 RSA安全通道
    private final byte FLAG_ECC = 0x02;//bit 1 ECC安全通道
    private final byte FLAG_SYMMETRIC = 0x04;//对称算法
    /**
     * A mask matches only when every bit it sets is also set in the flag byte.
     */
    private final byte FLAG_MASK_50 = 0x32;
    private final byte FLAG_MASK_100 = 0x64;
    private final byte FLAG_MASK_40 = 0x28;

    /**
     * Status codes passed to the callback as strings; PlaintextEncryptTask uses 402 and
     * SocketListener uses 401.
     */
    private final String CODE_OK = "200";
    private final String CODE_NOT_RSA_ECC = "202";//由于服务器不支持安全算法，连接失败
    private final String CODE_NOT_SYMMETRIC = "203";//由于服务器不支持加密或不支持加密
    private final String CODE_SOCKET_CONNECTED = "400";//远程连接成功
    final String CODE_SOCKET_DISCONNECTED = "401";//远程连接关闭
    final String CODE_REMOTE_ABNORMAL = "402";//远程连接异常
    private final String CODE_REMOTE_REFUSED = "403";
    private final String CODE_IP_ERROR = "502";
    private final String CODE_PORT_ERROR = "503";
    private final String CODE_LENGTH_ERROR = "504";

    /**
     * Runs the connect, disconnect and send tasks, so the public methods that submit them return
     * before the work is done.
     */
    private ExecutorService executor;

    /**
     * socket, card and callback are package-visible so that the task classes and SocketListener
     * can use them directly.
     */
    SocketClient socket;
    CardChannel card;
    ErrorCallback callback;

    private Context context = null;//这个没有用
    boolean busy = false;//发送中标志
    boolean closeOnDisconnect = false;//远程连接关闭后 是否关闭socket
    boolean idle = true;//没有正在合并的分段数据
    /**
     * Holds -1 while a stored 0x81 chunk is too short to give the frame's total length;
     * SocketListener then re-parses the joined bytes instead of calling mergeFragment.
     */
    int expectedLength;//接收的数据长度
    byte[] pendingData;//接收的数据 byte数组
    int mergeType = 0;//边接收 边分段 接收的类型 服务器证书下载 验证HMAC 密文传输

    /**
     * serverCert holds only the payload of the 0x81 record. seCert, clientSign and masterKey hold
     * ready-to-send records with their tag and two length bytes, built in that order during the
     * handshake.
     */
    private byte[] serverCert;//服务器证书
    private byte[] seCert;//SE证书
    private byte[] clientSign;//SE通过维护的私钥签名的证书
    private byte[] masterKey;//SE导出的主密钥

    /**
     * The port is checked before the IP, so input with both wrong reports the port error. Both
     * failures throw IllegalArgumentException rather than using the callback, which cannot have
     * been set yet.
     */
    public SecureChannel(Context context, String ip, int port, int mode) {
        this.context = context;

        if ((port < 0) || (port > 65535)) {
            throw new IllegalArgumentException("input socket port error: " + CODE_PORT_ERROR);
        }
        if (!isValidIp(ip)) {
            throw new IllegalArgumentException("input socket ip error: " + CODE_IP_ERROR);
        }
        card = new CardChannel();
        socket = new SocketClient(ip, port);
        socket.getAddress().setConnectionTimeout(30 * 1000L);
        socket.setTimeout(30 * 1000);
        socket.addCallback(new SocketListener(this));
        // One thread more than the processor count, for example 5 threads on a 4-core device; the
        // unbounded queue makes extra tasks wait instead of being rejected.
        int threads = Runtime.getRuntime().availableProcessors() + 1;
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);//空闲的线程会结束，用完的通道不留线程；再发送时重新建
        executor = pool;
    }

    /*
     * 边接收 边分段
     * 合并数据
	 */
    void mergeFragment(byte[] pending, byte[] fragment, int length) {
        // Joins the stored bytes with the new fragment and compares the total with length, the
        // full frame size including its three header bytes. If they are equal, the frame is
        // dispatched. If the total is shorter, it stays in pendingData for the next fragment. If
        // it is longer, all merge state is cleared and an exception is thrown, which onResponse
        // reports as an SDSC error. Example: 200 stored plus 100 new bytes against a length of 300
        // dispatches; against 250 it throws.
        byte[] mergeData = new byte[pending.length + fragment.length];
        System.arraycopy(pending, 0, mergeData, 0, pending.length);
        System.arraycopy(fragment, 0, mergeData, pending.length, fragment.length);

        if (mergeData.length == length) {
            // mergeType is left set here because dispatchFrame reads it to choose the parser.
            pendingData = null;
            expectedLength = 0;
            dispatchFrame(mergeData);
        }
        else if (mergeData.length > length) {
            pendingData = null;
            expectedLength = 0;
            mergeType = 0;
            idle = true;
            throw new IllegalArgumentException("merged frame longer than declared length");
        }
        else {
            pendingData = mergeData;
        }
    }

    /**
     * Marks the channel idle before parsing, so the next received chunk is routed by its own tag
     * instead of being appended. Cases 1 to 3 each clear mergeType. Types 1 and 2 pass the whole
     * frame because their parsers skip the header themselves. Type 3 strips the three header bytes
     * because decryptServerData takes only the payload.
     */
    private void dispatchFrame(byte[] data) {
        idle = true;
        switch (mergeType) {
            case 1:
                mergeType = 0;
                parseServerCertificate(data);
                break;
            case 2:
                mergeType = 0;
                verifyHmac(data);
                break;
            case 3:
                mergeType = 0;
                byte[] rawData = new byte[data.length - 3];
                System.arraycopy(data, 3, rawData, 0, rawData.length);
                decryptServerData(rawData);
                break;
            // Any other merge type drops the completed frame.
            default:
                break;
        }
    }

    /**
     * Must be called before connect, because every result and error path calls this callback
     * without a null check.
     */
    public void setCallback(ErrorCallback callback) {
        this.callback = callback;
    }

    /**
     * Both connect and disconnect only queue a task and return at once; the outcome arrives later
     * through SocketListener and the callback.
     */
    public void disconnect() {
        disconnectRemote();
    }

    public void connect() {
        connectRemote();
    }

    /**
     * Unlike disconnectRemote, this disconnects on the caller's thread; any exception goes to the
     * callback with its message as the code.
     */
    public void closeSocket() {
        try {
            socket.disconnect();
        }
        catch (Exception e) {
            Logger.error("InfoDES", "disSDConnect() 断开SD卡连接 failed, SDSC error" + e.getMessage());
            callback.onError("SDSC error", e.getMessage());
        }
    }

    public void connectRemote() {
        executor.execute(new ConnectTask(this));
    }

    public void disconnectRemote() {
        executor.execute(new DisconnectTask(this));
    }

    /**
     * Start of the handshake, called from SocketListener.onConnected. The card steps up to sending
     * the client hello run on the calling thread, and an exception from them reaches the callback
     * as an SDSC error.
     */
    public void setupSecureChannel() {
        if (socket.getState() != ConnectionState.Connected) {
            Logger.error("InfoDES", "setupWay() 建立安全通道, 远程连接关闭: " + CODE_SOCKET_DISCONNECTED);
            callback.onError("setupWay, 远程连接关闭", CODE_SOCKET_DISCONNECTED);
            return;
        }
        try {
            Logger.debug("InfoDES", "setupWay() ===>> getClientHello()");
            getClientHello();
        }
        catch (Exception e) {
            Logger.error("InfoDES", "setupWay() 建立安全通道 failed, SDSC error" + e.getMessage());
            callback.onError("SDSC error", e.getMessage());
        }
    }

    /**
     * Card command 8 returns the client hello followed by two status bytes. On status 9000 the
     * status bytes are cut off before framing; any other status goes to the callback and ends the
     * handshake.
     */
    private void getClientHello() {
        Logger.debug("InfoDES", "getClientHello() get client hello, me send tf: ");
        byte[] recvClientHello = card.transmit(8);
        Logger.debug("InfoDES", "getClientHello() get client hello, tf send me: ");
        String code = getStatusCode(recvClientHello);
        if (code.equals("9000")) {
            byte[] clientHello = new byte[recvClientHello.length - 2];
            System.arraycopy(recvClientHello, 0, clientHello, 0, recvClientHello.length - 2);

            // Checked again after the card call; if the socket closed in the meantime, code 401 is
            // reported and nothing is sent.
            if (socket == null || socket.getState() != ConnectionState.Connected) {
                Logger.error("InfoDES", "getClientHello() 远程连接关闭: " + CODE_SOCKET_DISCONNECTED);
                callback.onError("getClientHello 远程连接关闭", CODE_SOCKET_DISCONNECTED);
                return;
            }
            sendClientHello(clientHello);
        }
        else {
            Logger.error("InfoDES", "getClientHello() GET CLIENT HELLO error: " + code);
            callback.onError("GET CLIENT HELLO error", code);
        }
    }

    /**
     * Frames the hello as 0x80, two length bytes from ByteUtils.shortToBytes, then the payload;
     * for example, a 40-byte hello becomes a 43-byte frame.
     */
    private void sendClientHello(byte[] clientHello) {
        byte[] clientHelloFrame = new byte[3 + clientHello.length];
        clientHelloFrame[0] = (byte) 0x80;

        byte[] lengthBytes = ByteUtils.shortToBytes(clientHello.length);
        clientHelloFrame[1] = lengthBytes[0];
        clientHelloFrame[2] = lengthBytes[1];
        System.arraycopy(clientHello, 0, clientHelloFrame, 3, clientHello.length);

        if (socket == null || socket.getState() != ConnectionState.Connected) {
            Logger.error("InfoDES", "clientHello() 远程连接异常: " + CODE_REMOTE_ABNORMAL);
            callback.onError("clientHello 远程连接异常", CODE_REMOTE_ABNORMAL);
            return;
        }
        // While busy is set, a second hello is dropped without a callback. The flag is cleared by
        // onConnected, by onDisconnected, by a 0x88 frame, and by the success or failure paths of
        // the later handshake and decrypt steps.
        if (busy) {
            return;
        }
        busy = true;
        Logger.debug("InfoDES", "clientHello() socket send server 80: ");
        socket.send(clientHelloFrame);
    }

    /**
     * Splits a complete 0x81-plus-0x82 frame. Bytes 1 and 2 give the 0x81 payload length, low byte
     * first. data_81 keeps that record with its header, and data_82 takes everything after it.
     * Example: a length of 5 makes data_81 the first 8 bytes and serverCert the 5 payload bytes.
     */
    final void parseServerCertificate(byte[] recvData) {
        int length_81 = ByteUtils.toUnsigned(recvData[2]) * 256 + ByteUtils.toUnsigned(recvData[1]);
        checkRange(recvData, 3, length_81);
        byte[] data_81 = new byte[length_81 + 3];
        byte[] data_82 = new byte[recvData.length - length_81 - 3];
        System.arraycopy(recvData, 0, data_81, 0, length_81 + 3);
        System.arraycopy(recvData, length_81 + 3, data_82, 0, recvData.length - length_81 - 3);
        serverCert = new byte[data_81.length - 3];
        System.arraycopy(data_81, 3, serverCert, 0, data_81.length - 3);

        Logger.debug("InfoDES", "parseServerCert() 81 data: ");
        Logger.debug("InfoDES", "parseServerCert() 82 data: ");

        checkHelloFlags(data_81, data_82);
    }

    /**
     * The flag byte is the first payload byte of the 0x81 record. The server must offer RSA or ECC
     * (otherwise code 202), and then the symmetric bit or a mask (otherwise code 203), before
     * data_82 is processed. An empty 0x81 payload makes this index throw, and onResponse reports
     * it.
     */
    private void checkHelloFlags(byte[] data_81, byte[] data_82) {
        if (((data_81[3] & FLAG_RSA) == FLAG_RSA) ||
            ((data_81[3] & FLAG_ECC) == FLAG_ECC)) {
            if (((data_81[3] & FLAG_SYMMETRIC) == FLAG_SYMMETRIC) ||
                    ((data_81[3] & FLAG_MASK_50) == FLAG_MASK_50) ||
                    ((data_81[3] & FLAG_MASK_100) == FLAG_MASK_100) ||
                    ((data_81[3] & FLAG_MASK_40) == FLAG_MASK_40)) {
                parseCertificate(data_82);
            }
            else {
                Logger.error("InfoDES", "parseHello() Remote Error not symmetry error:　" + CODE_NOT_SYMMETRIC);
                callback.onError("Remote Error not symmetry error", CODE_NOT_SYMMETRIC);
            }
        }
        else {
            Logger.error("InfoDES", "parseHello() Remote Error not RSA、Ecc error:　" + CODE_NOT_RSA_ECC);
            callback.onError("Remote Error not RSA、Ecc error", CODE_NOT_RSA_ECC);
        }
    }


    /**
     * data_82 is read as a 3-byte record header and four further bytes, then three consecutive
     * tag-length-value items starting at offset 7. For each item, readLength gives a size that,
     * plus 2, covers the whole item. The first item goes to card command 9 and the third to
     * command 0x0A, each prefixed with 0xC0 0x00; the second item is only skipped over.
     */
    private void parseCertificate(byte[] data_82) {
        // Example: a tag byte at offset 7 followed by 82 01 00 gives certLength 258, so 260 bytes
        // from offset 7 cover the tag, the 82 byte, two length bytes and 256 value bytes.
        int certLength = readLength(data_82, 3 + 4 + 1);
        checkRange(data_82, 3 + 4, certLength + 2);
        byte[] hashData = new byte[certLength + 4];
        hashData[0] = (byte) 0xC0;
        hashData[1] = 0x00;
        System.arraycopy(data_82, 3 + 4, hashData, 2, hashData.length - 2);

        Logger.debug("InfoDES", "parseCert() hash server certificate, me send tf: ");
        byte[] result = card.transmit(9, hashData);
        Logger.debug("InfoDES", "parseCert() hash server certificate, tf send me: ");

        String code = getStatusCode(result);
        if (code.equals("9000")) {//hash server certificate successfully
            // The second item's tag sits right after the first, at certLength + 9, so its length
            // byte is at certLength + 10. The third item starts at certLength + 11 +
            // keypairLength. A frame too short for these offsets throws, and onResponse reports it
            // as an SDSC error.
            int keypairLength = readLength(data_82, certLength + 10);
            int digestLength = readLength(data_82, certLength + 12 + keypairLength);
            checkRange(data_82, certLength + 11 + keypairLength, digestLength + 2);
            byte[] digest = new byte[digestLength + 4];
            digest[0] = (byte) 0xC0;
            digest[1] = 0x00;
            System.arraycopy(data_82, certLength + 11 + keypairLength, digest, 2, digest.length - 2);

            Logger.debug("InfoDES", "parseCert() verify server certtificate, me send tf: ");
            byte[] verifyResult = card.transmit(0x0A, digest);
            Logger.debug("InfoDES", "parseCert() verify server certtificate, tf send me: ");
            code = getStatusCode(verifyResult);
            if (code.equals("9000")) {//verify server certificate successfully
                readSeCertificate();
            }
            else {
                Logger.error("InfoDES", "VERIFY SERVER CERTIFICATE error: " + code);
                callback.onError("VERIFY SERVER CERTIFICATE error", code);
            }
        }
        else {
            Logger.error("InfoDES", "HASH SERVER CERTIFICATE error；" + code);
            callback.onError("HASH SERVER CERTIFICATE error", code);
        }
    }

    /**
     * Card command 7 with parameter 0 returns the certificate plus two status bytes. The record
     * built is 0x83, two length bytes and the certificate, which is one byte longer than the card
     * reply. Example: a 130-byte reply gives 128 certificate bytes and a 131-byte seCert.
     */
    private void readSeCertificate() {
        Logger.debug("InfoDES", "readSECert() read SE certificate, me send tf: ");
        byte[] readSeResult = card.transmit(0x07, (byte) 0);
        Logger.debug("InfoDES", "readSECert() read SE certificate, tf send me: ");

        String code = getStatusCode(readSeResult);
        if (code.equals("9000")) {
            seCert = new byte[readSeResult.length + 1];
            seCert[0] = (byte) 0x83;
            byte[] lengthBytes = ByteUtils.shortToBytes(readSeResult.length - 2);
            seCert[1] = lengthBytes[0];
            seCert[2] = lengthBytes[1];
            System.arraycopy(readSeResult, 0, seCert, 3, readSeResult.length - 2);
            sendClientSign(serverCert);
        }
        else {
            Logger.error("InfoDES", "READ SE CERTIFICATE error：" + code);
            callback.onError("READ SE CERTIFICATE error", code);
        }
    }

    /**
     * Command 0x0B receives serverCert, the payload stored by parseServerCertificate. The reply,
     * without its status bytes, becomes a 0x84 record laid out the same way as seCert.
     */
    private void sendClientSign(byte[] serverCert) {
        Logger.debug("InfoDES", "clientSign() client sign, me send tf: ");
        byte[] signResult = card.transmit(0x0B, serverCert);
        Logger.debug("InfoDES", "clientSign() client sign, tf send me: ");

        String code = getStatusCode(signResult);
        if (code.equals("9000")) {
            clientSign = new byte[signResult.length + 1];
            clientSign[0] = (byte) 0x84;
            byte[] lengthBytes = ByteUtils.shortToBytes(signResult.length - 2);
            clientSign[1] = lengthBytes[0];
            clientSign[2] = lengthBytes[1];
            System.arraycopy(signResult, 0, clientSign, 3, signResult.length - 2);

            exportMasterKey();
        }
        else {
            Logger.error("InfoDES", "CLIENT SIGN error：" + code);
            callback.onError("CLIENT SIGN error", code);
        }
    }

    /**
     * Requires data[offset, offset + length) to lie inside the array and throws
     * IllegalArgumentException otherwise. Comparing offset with data.length - length avoids the
     * int overflow that offset + length could cause. Example: a 10-byte array accepts offset 3
     * with length 7, but not with length 8.
     */
    private static void checkRange(byte[] data, int offset, int length) {
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw new IllegalArgumentException("frame length out of range");
        }
    }

    /**
     * A length byte below 0x80 is the length itself. Otherwise its low seven bits count the
     * following big-endian length bytes, and that count is added to the result, so the caller's +2
     * covers the tag, the first length byte, the extra length bytes and the value. Example: 82 01
     * 00 gives 256 + 2 = 258; 40 gives 64.
     */
    private int readLength(byte[] data, int sPosition) {
        if ((data[sPosition] & 0x80) == 0x80) {
            int lengthLength = data[sPosition] & 0x7F;
            int length = 0;
            for (int i = 0; i < lengthLength; i++) {
                length += (int) (ByteUtils.toUnsigned(data[sPosition + 1 + i]) * Math.pow(256, lengthLength - i - 1));
            }
            return length + lengthLength;
        }
        else {
            return ByteUtils.toUnsigned(data[sPosition]);
        }
    }


    /**
     * Command 0x0C yields the 0x85 record, and the 0x83, 0x84 and 0x85 records then go out in one
     * socket write, in that order. busy stays set after a successful send, because the handshake
     * continues only when the server's 0x86 frame arrives.
     */
    private void exportMasterKey() {
        Logger.debug("InfoDES", "exportMasterKey() export masterkey, me send tf: ");
        byte[] exportResult = card.transmit(0x0C);
        Logger.debug("InfoDES", "exportMasterKey() export masterkey, tf send me: ");

        String code = getStatusCode(exportResult);
        if (code.equals("9000")) {
            masterKey = new byte[exportResult.length + 1];
            masterKey[0] = (byte) 0x85;
            byte[] lengthBytes = ByteUtils.shortToBytes(exportResult.length - 2);
            masterKey[1] = lengthBytes[0];
            masterKey[2] = lengthBytes[1];
            System.arraycopy(exportResult, 0, masterKey, 3, exportResult.length - 2);

            byte[] clientHelloData = new byte[seCert.length + clientSign.length + masterKey.length];
            System.arraycopy(seCert, 0, clientHelloData, 0, seCert.length);
            System.arraycopy(clientSign, 0, clientHelloData, seCert.length, clientSign.length);
            System.arraycopy(masterKey, 0, clientHelloData, seCert.length + clientSign.length, masterKey.length);
            if (socket == null || socket.getState() != ConnectionState.Connected) {
                Logger.error("InfoDES", "exportMasterKey() 远程连接异常: " + CODE_REMOTE_ABNORMAL);
                callback.onError("exportMasterKey 远程连接异常", CODE_REMOTE_ABNORMAL);
                return;
            }
            Logger.debug("InfoDES", "exportMasterKey() socket send server 838485: ");
            socket.send(clientHelloData);
        }
        else {
            // Clearing busy on failure lets a later connection send its client hello.
            busy = false;
            Logger.error("InfoDES", "EXPORT MASTERKEY error：" + code);
            callback.onError("EXPORT MASTERKEY error", code);
        }
    }

    /**
     * Takes the complete 0x86 frame, drops its three header bytes and passes the rest to command
     * 0x0D with parameter 0x01; on 9000 the handshake moves on to buildHmac.
     */
    final void verifyHmac(byte[] recvData) {
        byte[] serverHmac = new byte[recvData.length - 3];
        System.arraycopy(recvData, 3, serverHmac, 0, serverHmac.length);

        Logger.debug("InfoDES", "verHmac() 验证HMAC, me send tf: ");
        byte[] verifyHmacResult = card.transmit(0x0D, serverHmac, (byte) 0x01);
        Logger.debug("InfoDES", "verHmac() 验证HMAC, tf send me: ");

        String code = getStatusCode(verifyHmacResult);
        if (code.equals("9000")) {
            buildHmac();
        }
        else {
            Logger.error("InfoDES", "HMAC verify HMAC value error：" + code);
            callback.onError("HMAC verify HMAC value error", code);
        }
    }

    /**
     * Command 0x0D with parameter 0x00 returns the value that is sent as a 0x87 record.
     * produceSessionKey runs right after that send, without waiting for any server reply.
     */
    private void buildHmac() {
        Logger.debug("InfoDES", "buildHmac() 握手完成产生HMAC, me send tf: ");
        byte[] buildHmacResult = card.transmit(0x0D, (byte) 0x00);
        Logger.debug("InfoDES", "buildHmac() 握手完成产生HMAC, tf send me: ");

        String code = getStatusCode(buildHmacResult);
        if (code.equals("9000")) {
            byte[] hmacData = new byte[buildHmacResult.length + 1];
            hmacData[0] = (byte) 0x87;
            byte[] lengthBytes = ByteUtils.shortToBytes(buildHmacResult.length - 2);
            hmacData[1] = lengthBytes[0];
            hmacData[2] = lengthBytes[1];
            System.arraycopy(buildHmacResult, 0, hmacData, 3, buildHmacResult.length - 2);

            if (socket == null || socket.getState() != ConnectionState.Connected) {
                Logger.error("InfoDES", "buildHmac() 远程连接异常: " + CODE_REMOTE_ABNORMAL);
                callback.onError("buildHmac 远程连接异常", CODE_REMOTE_ABNORMAL);
                return;
            }
            Logger.debug("InfoDES", "buildHmac() socket send server 87: ");
            socket.send(hmacData);

            produceSessionKey();
        }
        else {
            busy = false;
            Logger.error("InfoDES", "HMAC generate HMAC value error: " + code);
            callback.onError("HMAC generate HMAC value error", code);
        }
    }

    /**
     * Last handshake step, command 0x0D with parameter 0x02. busy is cleared on either outcome,
     * and success is reported through onSuccess with code 200.
     */
    private void produceSessionKey() {
        Logger.debug("InfoDES", "proKey() HMAC算法产生回话秘钥, me send tf: ");
        byte[] sessionKeyResult = card.transmit(0x0D, (byte) 0x02);
        Logger.debug("InfoDES", "proKey() HMAC算法产生回话秘钥, tf send me: ");

        String code = getStatusCode(sessionKeyResult);
        if (code.equals("9000")) {
            busy = false;
            callback.onSuccess(CODE_OK);
        }
        else {
            busy = false;
            Logger.error("InfoDES", "HMAC produce session key error: " + code);
            callback.onError("HMAC produce session key error", code);
        }
    }

    /**
     * Accepts 1 to 2000 bytes and copies the first dataLength bytes, so sendData must hold at
     * least that many or arraycopy throws. cryptType 1 queues an encrypted send and 2 a plaintext
     * send; any other value sends nothing and reports nothing.
     */
    public void sendData(byte[] sendData, int dataLength, int cryptType) {
        if ((dataLength < 1) || (dataLength > 2000)) {
            callback.onError("send data length error", CODE_LENGTH_ERROR);
            return;
        }

        byte[] data = new byte[dataLength];
        System.arraycopy(sendData, 0, data, 0, dataLength);

        if (cryptType == 1) {//密文传输
            sendEncrypted(data);
        } else if (cryptType == 2) {//明文传输
            sendPlaintext(data);
        }
    }

    /**
     * Called directly, this skips the 1 to 2000 length check that sendData applies.
     */
    public void sendPlaintext(byte[] plaintext) {
        executor.execute(new PlaintextEncryptTask(this, plaintext));
    }

    public void sendEncrypted(byte[] sendData) {
        executor.execute(new EncryptTask(this, sendData));
    }

    /**
     * Takes a 0x89 payload without its header, sends it to command 0x0E, and passes the reply
     * without its two status bytes to onData. busy is cleared on both outcomes, which ends the
     * exchange.
     */
    final void decryptServerData(byte[] revcData) {
        Logger.debug("InfoDES", "serverDecrypt() 解密服务器数据, me send tf:");
        byte[] decryptResult = card.transmit(0x0E, revcData);
        Logger.debug("InfoDES", "serverDecrypt() 解密服务器数据, tf send me:");

        String code = getStatusCode(decryptResult);
        if (code.equals("9000")) {
            byte[] recvData = new byte[decryptResult.length - 2];
            System.arraycopy(decryptResult, 0, recvData, 0, recvData.length);
            busy = false;
            Logger.debug("InfoDES", "serverDecrypt() 解密服务器数据, onResponse: ");
            callback.onData(recvData);
        }
        else {
            busy = false;
            Logger.error("InfoDES", "decrypt server error: " + code);
            callback.onError("decrypt server error", code);
        }
    }

    /**
     * Builds the flag, two length bytes and the payload, with no connection or busy check, so
     * callers must do those first. For 0x89 the shortToBytes output keeps its order; for 0xA0 the
     * two bytes are swapped. Any other flag leaves both length bytes zero.
     */
    void sendCryptoData(byte flag, byte[] wholeData) {
        byte[] frame = new byte[3 + wholeData.length];
        frame[0] = flag;
        byte[] lengthBytes = ByteUtils.shortToBytes(wholeData.length);
        switch (flag) {
            case (byte) 0x89://密文传输
                frame[1] = lengthBytes[0];
                frame[2] = lengthBytes[1];
                break;
            case (byte) 0xA0://明文传输，2字节的长度采用：1字节前置 + 1字节的后置
                frame[1] = lengthBytes[1];
                frame[2] = lengthBytes[0];
                break;
        }
        System.arraycopy(wholeData, 0, frame, 3, wholeData.length);
        Logger.debug("InfoDES", "sendCryptoData() socket send server 89orA0: ");
        socket.send(frame);
    }

    /**
     * Returns the last two bytes of a card reply as hex, the status that callers compare with
     * 9000; a reply shorter than two bytes throws ArrayIndexOutOfBoundsException.
     */
    final String getStatusCode(byte[] data) {
        return ByteUtils.bytesToHex(data[data.length - 2], data[data.length - 1]);
    }

    public void sendControl(byte flag) {
        executor.execute(new ControlTask(this, flag));
    }

    //keyID 1-3 以不同的标志位装载密钥
    public void loadKey(int keyID, byte[] keyValue) {
        // keyID 4 uses card command 0 without a parameter, and any other id does nothing. The card
        // call runs on the caller's thread, not on the executor.
        switch (keyID) {
            case 0x01:
                card.transmit(0x06, keyValue, (byte) 0x20);
                break;
            case 0x02:
                card.transmit(0x06, keyValue, (byte) 0x40);
                break;
            case 0x03:
                card.transmit(0x06, keyValue, (byte) 0x80);
                break;
            case 0x04:
                card.transmit(0x00, keyValue);
                break;
            default:
                break;
        }
    }

    private boolean isValidIp(String ip) {
        if ((ip.length() < 7) || (ip.length() > 15) || ("".equals(ip))) {
            return false;
        }
        Pattern pattn = Pattern.compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");
        boolean valid = pattn.matcher(ip).find();
        if (valid) {
            String[] ipNum = ip.split("\\.");
            if (ipNum.length == 4) {
                try {
                    for (String num : ipNum) {
                        if ((Integer.parseInt(num) < 0) || (Integer.parseInt(num) > 255)) {
                            valid = false;
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    valid = false;
                }
            }
            else {
                valid = false;
            }
        }
        return valid;
    }
}
