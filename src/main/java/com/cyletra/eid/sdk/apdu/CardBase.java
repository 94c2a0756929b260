/*
 * Base for the card command implementations. It holds the reader, the status of the last operation
 * and card limits that subclasses set before use. The check methods compare an input with those
 * limits; on failure they store an error code in status and return false, so callers test the
 * boolean and then report status. readFile sends READ BINARY commands through the reader in a loop
 * and appends the response data to the caller's list. The abstract methods declare the PIN, file,
 * hash, key and cipher operations each subclass supplies, each returning a long status.
 */
package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.util.ApduBuilder;
import cn.telvotec.apdu.util.ApduUtil;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.util.ArrayList;

/**
 * 卡片apdu接口的公共部分：读卡器、最近一次的结果码、卡片参数、各项检查，以及各实现类的操作。
 */
public abstract class CardBase {
    /**
     * Must be assigned before any card operation, because readFile calls it without a null check.
     */
    protected CardReader reader;
    /** 最近一次操作的结果码，0为成功 */
    protected long status;

    /** 卡片参数，由实现类的构造函数设置 */
    protected long minPinLength;
    /**
     * The upper PIN bound, used with minPinLength; checkLength treats both ends as inclusive.
     */
    protected long maxPinLength;
    /**
     * The upper bound shared by checkOffset and checkKeyId.
     */
    protected long maxShortLength;
    protected long maxLength;
    protected long retryLimit;
    /**
     * Passed to each ApduBuilder that readFile creates.
     */
    protected long bufferSize;
    protected int lengthBytes;
    protected int chunkSize;

    /** PIN码长度在卡片允许范围内 */
    protected final boolean checkLength(long len) {
        // The range is inclusive: with min 6 and max 8, lengths 6, 7 and 8 pass, while 5 or 9
        // fail.
        if (len < minPinLength || len > maxPinLength) {
            // The failure code is left in status for the caller to return; a passing check does
            // not clear an earlier status.
            status = 0xE010001DL;
            return false;
        }
        return true;
    }

    /** 文件偏移在0到maxShortLength之间 */
    protected final boolean checkOffset(long offset) {
        // Zero passes, and so does maxShortLength itself; only negative offsets or offsets above
        // the bound fail.
        if (offset < 0 || offset > maxShortLength) {
            status = 0xE010001EL;
            return false;
        }
        return true;
    }

    /** 密钥文件标识非0 */
    protected final boolean checkKeyId(long keyId) {
        // Rejects zero and negative values as well as values above maxShortLength, so the valid
        // range is 1 to maxShortLength inclusive.
        if (keyId <= 0 || keyId > maxShortLength) {
            status = 0xE010000DL;
            return false;
        }
        return true;
    }

    /** 会话密钥索引（低3位）非0 */
    protected final boolean checkIndex(long index) {
        // Only zero is rejected; any other value, including a negative one, passes.
        if (index == 0) {
            status = 0xE010001FL;
            return false;
        }
        return true;
    }

    /**
     * 从offset读到当前所选文件末尾（READ BINARY，Le为00），数据追加到buffer。每条命令至多读回256字节，
     * 读满256字节时接着读；之后的6B00（偏移已到文件末尾）也算读完。
     */
    protected final long readFile(int fileId, int offset, ArrayList<Byte> buffer) {
        // start keeps the first offset, so a 6B00 on the very first read is treated as an error,
        // not as end of file.
        int start = offset;
        int got;
        // For a 600-byte file read from offset 0, the reads return 256, 256 and 88 bytes; the loop
        // stops after the 88-byte read because it is under 256, leaving 600 bytes in buffer.
        do {
            // Each pass builds a new builder with bufferSize and the smart-card channel type.
            ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
            // P1 and P2 carry the high and low bytes of offset, and the trailing 0x00 is Le, which
            // asks for up to 256 bytes. In ISO 7816 READ BINARY a set top bit in P1 selects a
            // short file identifier, so offsets must stay below 0x8000 to be read as plain
            // offsets.
            builder.setCommand((byte) 0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) 0x00);
            ByteResult data = new ByteResult();
            ByteResult sw = new ByteResult();
            // A nonzero return from the reader is stored and returned as is, and data already
            // appended stays in buffer.
            long rv = reader.SendApdu(builder.build(), data, sw);
            if (rv != 0L) {
                status = rv;
                return rv;
            }
            // The value is compared with 0x6B00 and 0x9000 below, so it must hold SW1 in the high
            // byte and SW2 in the low byte.
            int word = ApduUtil.readWord(sw.arrData);
            // 6B00 ends the loop only after at least one read: a 512-byte file returns 256 and 256
            // bytes, then the read at offset 512 gets 6B00 and counts as complete.
            if (word == 0x6B00 && offset > start) {
                break;
            }
            if (word != 0x9000) {
                // Any other status word is ORed into the low 16 bits of the error code, so 6982
                // becomes 0xE0106982.
                status = 0xE0100000L | word;
                return status;
            }
            // A null response counts as zero bytes, which also ends the loop because 0 is not 256.
            got = data.arrData == null ? 0 : data.arrData.length;
            if (got > 0) {
                buffer.addAll(ApduUtil.toByteList(data.arrData));
            }
            // offset is an int, but only its low 16 bits reach the card on the next command.
            offset += got;
        } while (got == 256);
        // Reached both after a short read and after an end-of-file 6B00, and success is recorded
        // in status.
        status = 0L;
        return 0L;
    }

    /**
     * Like readFile, these operations return a long status and deliver results through the holders
     * and lists passed in.
     */
    public abstract long queryPinLengthLimits(UaiInfo.PinMinMaxLen limits);

    public abstract long verifyPin(String pin, UaiInfo.PinResult pinResult);

    public abstract long changePin(String oldPin, String newPin, UaiInfo.PinResult pinResult);

    public abstract long readAllFiles();

    /**
     * Takes a target list as an out-parameter, as readFile does, plus a count of bytes to read.
     */
    public abstract long readFileData(int fileId, int offset, int needReadCount, ArrayList<Byte> fileData);

    public abstract long selectFile(int fileId);

    public abstract long hashData(Constants.TEID_HASH_ALG hashAlgType, int fHMAC, ArrayList<Byte> infoList, ByteResult hashResult);

    public abstract long getCardInfo(UaiInfo.ABILITY_INFO stAbilityInfo);

    public abstract long readFiles(boolean readAll);

    public abstract long syncFiles(boolean readAll);

    public abstract long getChallenge(int needChallengeLen, ArrayList<Byte> pChallenge);

    /** 公钥运算 */
    public abstract long asymmetricVerify(Constants.TEID_ASYMMERTIC_ALG alg, int keyId, ArrayList<Byte> dataIn, ArrayList<Byte> dataOut);

    /** 私钥运算 */
    public abstract long asymmetricSign(Constants.TEID_ASYMMERTIC_ALG alg, int keyId, ArrayList<Byte> dataIn, ArrayList<Byte> dataOut);

    public abstract long exportPublicKey(Constants.TEID_ASYMMERTIC_ALG ulAlg, int keyId, Constants.TEID_PUBLIC_KEY key, int option,
            Constants.TEID_ASYMMERTIC_ALG asymAlg, Constants.TEID_EXPORT_PUBLICKEY_TYPE exportType, Constants.TEID_HASH_ALG hashAlg,
            ArrayList<Byte> output);

    public abstract long importSymmetricKey(ArrayList<Byte> keyData, Constants.TEID_SYMMERTIC_ALG alg, int keyId,
            Constants.TEID_END_ORDER order, UaiInfo.IntResult keyIndex, Constants.TEID_ASYMMERTIC_ALG asymAlg);

    public abstract long readSymmetricKey(int keyFlag, Constants.TEID_SYMMERTIC_ALG alg, ArrayList<Byte> key);

    public abstract long encryptData(boolean isEncrypt, Constants.TEID_SYMMERTIC_ALG alg, int keyIndex,
            Constants.TEID_SYMMERTIC_MODE modeType, ArrayList<Byte> iv, ArrayList<Byte> dataIn, ArrayList<Byte> dataOut);

    /**
     * Here iv comes last, whereas encryptData takes iv before the data lists, so the argument
     * order differs between the two.
     */
    public abstract long sendCipherBlock(boolean isEncrypt, int keyIndex, Constants.TEID_SYMMERTIC_MODE modeType, int bufferType,
            ArrayList<Byte> dataIn, ArrayList<Byte> dataOut, ArrayList<Byte> iv);

    public abstract long encrypt(int keyIndex, Constants.TEID_SYMMERTIC_MODE modeType, ArrayList<Byte> IV,
            Constants.TEID_SYMMERTIC_ALG encryptAlg, ArrayList<Byte> PlainText, ArrayList<Byte> CipherText);

    /**
     * Takes the same parameters as encrypt, but lists the ciphertext first, keeping input before
     * output.
     */
    public abstract long decrypt(int keyIndex, Constants.TEID_SYMMERTIC_MODE modeType, ArrayList<Byte> IV,
            Constants.TEID_SYMMERTIC_ALG encryptAlg, ArrayList<Byte> CipherText, ArrayList<Byte> PlainText);
}
