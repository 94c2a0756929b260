/*
 * Wraps the command set of an eID smart card. Each public method checks its arguments, encodes
 * them into a command APDU with ApduBuilder, sends it through the inherited reader, and turns the
 * two-byte status word into a long result. Zero means success, and transport errors from
 * reader.SendApdu are passed through unchanged. A card status word sw other than 0x9000 is
 * reported as 0xE0100000 | sw, while fixed codes such as 0xE0100005 and 0xE0100007 report rejected
 * arguments or algorithms. Most methods also store their result in the shared status field and
 * preset it to 0xE0100001, so an early return after a failed check helper yields that value. Long
 * inputs are split into frames (readFileData by chunkSize, hashData by 64 bytes through sendChunk,
 * encryptData by cipher block through sendCipherBlock), and several commands are resent once in
 * another encoding when the card rejects the first.
 */
package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.util.ApduBuilder;
import cn.telvotec.apdu.util.ApduUtil;

import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 卡片的apdu接口封装
 */
public final class EidCardApi extends CardBase {

    /**
     * Sets the card profile held in CardBase fields; queryPinLengthLimits reports the PIN bounds,
     * and the command code below reads lengthBytes, bufferSize and chunkSize.
     */
    public EidCardApi() {
        // 该卡片的PIN码最小长度
        minPinLength = 4L;
        // 该卡片的PIN码最大长度
        maxPinLength = 12L;
        // 该卡片的读写最大shortLength
        maxShortLength = 32767L;
        // 该卡片的读写最大Length
        maxLength = 65535L;
        retryLimit = 5L;
        // A one-byte Lc is the default; call sites whose data field exceeds 255 bytes choose a
        // three-byte extended length instead of this value.
        lengthBytes = 1;
        // Capacity handed to every ApduBuilder this class creates.
        bufferSize = 4096L;
        // Largest number of bytes requested by one READ BINARY in readFileData; it stays below
        // 256, so it fits the single length byte sent after P2.
        chunkSize = 240;
    }

    @Override
    public final long queryPinLengthLimits(UaiInfo.PinMinMaxLen pml) {
        // Reports the constructor's bounds, 4 to 12 digits, through the caller's holder and always
        // returns 0.
        pml.ulMin = minPinLength;
        pml.ulMax = maxPinLength;
        status = 0L;
        return status;
    }

    @Override
    public final long verifyPin(String pin, UaiInfo.PinResult pinResult) {
        // Without a reader no command can be sent, so the call ends at once with the
        // reader-missing code; most command methods start with this check.
        if (reader == null) {
            status = 0xE0130019L;
            return status;
        }
        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        // Preset so that a failed checkLength below returns this value.
        status = 0xE0100001L;
        String tmpPin = new String(pin);
        byte[] data;

        //if pinResult not null, set default value
        if (pinResult != null) {
            // Outputs are reset first, so a success or a failure that is not a PIN error leaves
            // the caller with an unlocked PIN and zero retries.
            pinResult.bIsLock = false;
            pinResult.iRetryNum = 0;
        }

        // The digit count is checked against the card limits before any encoding.
        if (false == checkLength(pin.length())) {
            return status;
        }

        // add padding 'F' if data length is odd
        if (1 == (tmpPin.length() % 2)) {
            tmpPin = tmpPin + "F";
        }

        // Each pair of characters becomes one byte, so "1234" gives 12 34, and "12345", padded to
        // "12345F", gives 12 34 5F with Lc 3.
        data = ApduUtil.hexToBytes(tmpPin);
        // An empty result from hexToBytes is reported as an invalid argument.
        if (0 == data.length) {
            status = 0xE0100005L;
            return status;
        }
        byte[] lc = {(byte) data.length};
        // VERIFY (INS 20) with P1 and P2 both zero; the packed PIN is the whole data field and no
        // response data is expected.
        builder.setCommand((byte) 0x00,
                (byte) 0x20,
                (byte) 0x00,
                (byte) 0x00,
                lc,
                data);
        ByteResult ByteResult = new ByteResult();
        ByteResult pbuf = new ByteResult();
        // The first ByteResult receives response data and pbuf receives the status word; a
        // non-zero return is a transport failure and is passed on as it is.
        long apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
        if (apduRet != 0L) {
            status = apduRet;
            return status;
        }

        int sw = ApduUtil.readWord(pbuf.arrData);
        if (sw != 0x9000) {
            // 0x6A86 means the card rejected P1-P2, so the same PIN is sent again with P2 0x81,
            // and the second status word replaces the first.
            if ((sw & 0xFFFF) == 0x6A86) {
                builder.setCommand((byte) 0x00,
                        (byte) 0x20,
                        (byte) 0x00,
                        (byte) 0x81,
                        lc,
                        data);
                apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
                if (apduRet != 0L) {
                    status = apduRet;
                    return status;
                }
                sw = ApduUtil.readWord(pbuf.arrData);
            }
            // Reached with either the first non-9000 status word or the status word of the retry.
            if ((sw & 0xFFFF) != 0x9000) {
                // set pinlock and retry num
                if (pinResult != null) {
                    // These two status words are treated as a locked PIN; only the lock flag is
                    // set and the retry count stays zero.
                    if ((sw & 0xFFFF) == 0x6983
                            || (sw & 0xFFFF) == 0x6984) {
                        pinResult.bIsLock = true;
                    } else if ((sw & 0xFFF0) == 0x63C0) {
                        // A 63Cx status word carries the remaining tries in its low nibble: 63C2
                        // gives iRetryNum 2, and 63C0 also marks the PIN as locked.
                        pinResult.iRetryNum = ((sw & 0xF));
                        if (pinResult.iRetryNum == 0) {
                            pinResult.bIsLock = true;
                        }
                    }
                }
                // The status word sits in the low 16 bits of the result, so 63C2 returns
                // 0xE01063C2.
                status = 0xE0100000L | sw;
                return status;
            }
        }
        status = 0L;
        return status;
    }

    @Override
    public final long changePin(String oldPin, String newPin, UaiInfo.PinResult pinResult) {
        if (reader == null) {
            status = 0xE0130019L;
            return status;
        }
        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        // Preset so that a failed length check of either PIN returns this value.
        status = 0xE0100001L;
        String tmpOldPin;
        String tmpNewPin;
        byte[] oldData;
        byte[] newData;

        // Both PINs are checked before pinResult is reset, so a length failure here leaves the
        // caller's pinResult untouched.
        if (false == checkLength(oldPin.length()) || false == checkLength(newPin.length())) {
            return status;
        }

        //if pinResult not null, set default value
        if (pinResult != null) {
            pinResult.bIsLock = false;
            pinResult.iRetryNum = 0;
        }

        // copy data
        tmpOldPin = new String(oldPin);
        tmpNewPin = new String(newPin);

        // add padding 'F' if data length is odd
        if (1 == (tmpOldPin.length() % 2)) {
            tmpOldPin = tmpOldPin + "F";
        }
        if (1 == (tmpNewPin.length() % 2)) {
            tmpNewPin = tmpNewPin + "F";
        }

        // Both PINs are packed two digits per byte, and odd lengths are padded with F as in
        // verifyPin.
        oldData = ApduUtil.hexToBytes(tmpOldPin);
        newData = ApduUtil.hexToBytes(tmpNewPin);
        if (0 == oldData.length || 0 == newData.length) {
            status = 0xE0100005L;
            return status;
        }

        // Lc counts the old PIN, one FF separator byte and the new PIN. Old "1234" and new
        // "567890" give the data 12 34 FF 56 78 90 and Lc 6, held in a single byte.
        byte[] lc = {(byte) (oldData.length + 1 + newData.length)};
        ArrayList<Byte> pin = ApduUtil.toByteList(oldData);
        pin.add((byte) 0xFF);
        pin.addAll(ApduUtil.toByteList(newData));

        // The change command (CLA 80, INS 5E, P1 01) is sent with P2 zero first.
        builder.setCommand((byte) 0x80,
                (byte) 0x5E,
                (byte) 0x01,
                (byte) 0x00,
                lc,
                pin);
        ByteResult ByteResult = new ByteResult();
        ByteResult pbuf = new ByteResult();
        long apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
        if (apduRet != 0L) {
            status = apduRet;
            return status;
        }

        int sw = ApduUtil.readWord(pbuf.arrData);
        if (sw != 0x9000) {
            // As in verifyPin, 0x6A86 triggers one resend with P2 0x81, and the retry's status
            // word is used from then on.
            if ((sw & 0xFFFF) == 0x6A86) {
                builder.setCommand((byte) 0x80,
                        (byte) 0x5E,
                        (byte) 0x01,
                        (byte) 0x81,
                        lc,
                        pin);
                apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
                if (apduRet != 0L) {
                    status = apduRet;
                    return status;
                }
                sw = ApduUtil.readWord(pbuf.arrData);
            }
            if ((sw & 0xFFFF) != 0x9000) {
                // The lock and retry mapping matches verifyPin: 6983 or 6984 locks, 63Cx stores x
                // as the retry count, and an x of zero also locks.
                if (pinResult != null) {
                    if ((sw & 0xFFFF) == 0x6983
                            || (sw & 0xFFFF) == 0x6984) {
                        pinResult.bIsLock = true;
                    } else if ((sw & 0xFFF0) == 0x63C0) {
                        pinResult.iRetryNum = (sw & 0xF);
                        if (pinResult.iRetryNum == 0) {
                            pinResult.bIsLock = true;
                        }
                    }
                }

                status = 0xE0100000L | sw;
                return status;
            }
        }
        status = 0L;
        return status;
    }

    @Override
    public final long readAllFiles() {
        // Delegates to syncFiles with globally true, which skips the directory 0x4000 attempt and
        // selects the FileIndex entries directly.
        return syncFiles(true);
    }

    @Override
    public final long readFileData(int uiDirectoryId,
                                 int uiOffset,
                                 int uiBytesToBeRead,
                                 ArrayList<Byte> buffer) {
        // This method returns the reader-missing code directly as well as storing it in status.
        if (reader == null) {
            status = 0xE0130019L;
            return 0xE0130019L;
        }
        // An offset rejected by checkOffset returns 0xE010001E without changing status.
        if (!checkOffset(uiOffset)) {
            return 0xE010001EL;
        }
        // The file is selected before reading because READ BINARY reads from the currently
        // selected file; a failed select ends the call with its error.
        long rv = selectFile(uiDirectoryId);
        if (rv != 0L) {
            return rv;
        }
        // A zero length hands the request to readFile with the same directory id, offset and
        // buffer instead of the chunked loop.
        if (uiBytesToBeRead == 0) {
            return readFile(uiDirectoryId, uiOffset, buffer);
        }
        int offset = uiOffset;
        int readLength = uiBytesToBeRead;
        // read in chunks of at most chunkSize bytes
        while (readLength > 0) {
            // The offset is split over P1 and P2, high byte first, so offset 0x0102 gives P1 01
            // and P2 02.
            byte p1 = (byte) (offset >> 8);
            byte p2 = (byte) offset;
            byte lc;
            // Each request asks for at most chunkSize bytes. Reading 260 bytes from offset 2 sends
            // 240 bytes at offset 2 and then 20 bytes at offset 242 (P1 00, P2 F2).
            if (chunkSize < readLength) {
                lc = (byte) chunkSize;
            } else {
                lc = (byte) readLength;
            }
            byte[] bufferLc = new byte[1];
            bufferLc[0] = lc;
            ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
            // READ BINARY (INS B0); the one-byte array after P2 carries the number of bytes
            // requested.
            builder.setCommand((byte) 0x00,
                    (byte) 0xB0,
                    p1,
                    p2,
                    bufferLc);
            ByteResult bufferBinary = new ByteResult();
            ByteResult bufferSw = new ByteResult();
            long apduRet = reader.SendApdu(builder.build(), bufferBinary, bufferSw);
            if (apduRet != 0L) {
                status = apduRet;
                return status;
            }
            int sw = ApduUtil.readWord(bufferSw.arrData);
            // Any status other than 9000 stops the loop, and bytes from earlier chunks stay in
            // buffer.
            if (sw != 0x9000) {
                status = 0xE0100000L | sw;
                return status;
            }
            // A success status without data is reported as 0xE0100006 instead of being accepted.
            if (bufferBinary.arrData == null || bufferBinary.arrData.length == 0) {
                status = 0xE0100006L;
                return status;
            }
            if (bufferBinary.arrData != null) {
                for (int i = 0; i < bufferBinary.arrData.length; i++) {
                    buffer.add((byte) bufferBinary.arrData[i]);
                }
                // The position advances by the length requested, not by the number of bytes
                // returned, while buffer grows by whatever the card returned.
                offset += (lc & 0xFF);
                readLength -= (lc & 0xFF);
            }
        }
        return 0L;
    }

    /**
     * Sends SELECT (INS A4) with P1 set to tag: 0x00 selects by a two-byte file id and 0x04
     * selects by the name bytes in sfi. Any other tag returns 0xE0100005 before any command is
     * sent.
     */
    private long selectFile(byte tag, int fid, ArrayList<Byte> sfi) {
        ArrayList<Byte> lc = new ArrayList<>();
        if (reader == null) {
            status = 0xE0130019L;
            return 0xE0130019L;
        }
        byte p2;
        ArrayList<Byte> data;
        // p2 holds the data length that becomes Lc, while P2 of the command is always 00. For tag
        // 0x00 Lc is 2 and the data is fid written by toLengthBytes in two bytes.
        switch (tag) {
            case 0x00:
                p2 = 2;
                data = ApduUtil.toLengthBytes(fid, 2);
                break;
            case 0x04:
                // For a select by name, the one-byte Lc is taken from the size of sfi and the data
                // is a copy of sfi.
                p2 = (byte) sfi.size();
                data = new ArrayList<>(sfi);
                break;
            default:
                return 0xE0100005L;
        }
        lc.add(p2);
        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        builder.setCommand((byte) 0x00,
                (byte) 0xA4,
                (byte) tag,
                (byte) 0x00,
                lc,
                data);
        ByteResult ByteResult = new ByteResult();
        ByteResult pbuf = new ByteResult();
        long apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
        if (apduRet != 0L) {
            status = apduRet;
            return status;
        }
        int sw = ApduUtil.readWord(pbuf.arrData);
        // A select failure is reported as 0xE0100000 | sw and also stored in status.
        if (sw != 0x9000) {
            status = 0xE0100000L | sw;
            return status;
        }
        return 0L;
    }

    @Override
    public final long selectFile(int aid) {
        // Selects by file id through tag 0x00, where the empty name list is never read.
        return selectFile((byte) 0x00, aid, new ArrayList<Byte>());
    }

    /**
     * Sends one 80 C4 hash frame and copies the response into buffer. hashType picks the payload: 0x80
     * carries a result-length TLV (C0 02 len) plus a data TLV (C1 len data), 0x00 carries data
     * only, and 0x40 carries the result length only.
     */
    private long sendChunk(byte hashType,
                           byte position,
                           byte alg,
                           int resultLen,
                           byte[] chunk,
                           ByteResult buffer) {
        // position is the frame role assigned by hashData: 0 first of several, 1 single frame, 2
        // middle, 3 last.
        byte p1 = position;
        byte p2 = alg;
        // P1 combines the hashType bits with the frame position. The multi-frame branch below
        // replaces it with the position alone.
        p1 = (byte) (hashType | p1);

        byte length = 0;
        ArrayList<Byte> data = new ArrayList<>();
        if (hashType == (byte) 0x80) {
            // For a data+final hash, position 1 (single) and 3 (last) include the result length. The
            // frames 0 and 2 that come before them send data only.
            if (position != 3 && position != 1) {
                p1 = position;
                // Lc counts the C1 tag, its one-byte length and the chunk, so a 64-byte frame
                // gives 66.
                length = (byte) (2
                        + chunk.length);
                data.add((byte) 0xC1);
                data.add((byte) (chunk.length & 0xFF));
                data.addAll(ApduUtil.toByteList(chunk));
            } else {
                // result length tag, then data tag
                length = (byte) (2
                        + 2
                        + 2
                        + chunk.length);
                // The frame opens with C0 02 and the two-byte result length, then C1, the chunk
                // length and the chunk. resultLen 32 with a 22-byte chunk gives Lc 6 + 22 = 28.
                data.add((byte) 0xC0);
                data.add((byte) (0x02));
                data.addAll(ApduUtil.toLengthBytes(resultLen, 2));
                data.add((byte) 0xC1);
                data.add((byte) (chunk.length & 0xFF));
                data.addAll(ApduUtil.toByteList(chunk));
            }
        } else if (hashType == 0x00) {
            // Data-only frames keep P1 equal to the position because hashType adds no bits; their
            // layout matches the data-only frames of hashType 0x80.
            length = (byte) (2
                    + chunk.length);
            data.add((byte) 0xC1);
            data.add((byte) (chunk.length & 0xFF));
            data.addAll(ApduUtil.toByteList(chunk));
        } else if (hashType == 0x40) {
            // A final-only frame carries just C0 02 and the result length, so Lc is 4 and chunk is
            // never read, which lets hashData pass a null chunk here.
            length = (byte) (2 + 2);
            data.add((byte) 0xC0);
            data.add((byte) (0x02));
            data.addAll(ApduUtil.toLengthBytes(resultLen, 2));
        }
        byte[] bufferLc = new byte[1];
        bufferLc[0] = length;
        ByteResult response = new ByteResult();
        ByteResult swBytes = new ByteResult();
        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        // Frames that can return the digest (position 1 or 3) add Le = 0.
        if (position != 3 && position != 1) {
            builder.setCommand((byte) 0x80,
                    (byte) 0xC4,
                    p1,
                    p2,
                    bufferLc,
                    data);
        } else {
            builder.setCommand((byte) 0x80,
                    (byte) 0xC4,
                    p1,
                    p2,
                    bufferLc,
                    data,
                    (byte) 0);
        }
        // response receives the card data and swBytes receives the status word.
        long apduRet = reader.SendApdu(builder.build(), response, swBytes);
        if (apduRet != 0L) {
            status = apduRet;
            return status;
        }
        int sw = ApduUtil.readWord(swBytes.arrData);
        if (sw != 0x9000) {
            // wrong length: try again without Le
            if (sw == 0x6700) {
                ApduBuilder retryBuilder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
                // The resend uses the same P1, P2 and data but no Le, and its status word replaces
                // the first one.
                retryBuilder.setCommand((byte) 0x80,
                        (byte) 0xC4,
                        p1,
                        p2,
                        bufferLc,
                        data);
                apduRet = reader.SendApdu(retryBuilder.build(), response, swBytes);
                if (apduRet != 0L) {
                    status = apduRet;
                    return status;
                }
                sw = ApduUtil.readWord(swBytes.arrData);
            }
            if (sw != 0x9000) {
                status = 0xE0100000L | sw;
                return status;
            }
        }
        // A successful frame without data leaves buffer unchanged. Otherwise buffer.arrData is
        // created on first use and the response is copied to its start, so each later frame
        // overwrites earlier bytes from index 0.
        if (response.arrData != null && response.arrData.length > 0) {
            if (buffer.arrData == null) {
                buffer.arrData = new byte[response.arrData.length];
            }
            System.arraycopy(response.arrData, 0, buffer.arrData, 0, response.arrData.length);
        }
        return 0L;
    }


    /**
     * Hashes dataIn on the card. A non-zero resultLen asks for the digest, and a non-empty
     * dataIn supplies data. At least one of the two must be present. hashResult receives the card
     * response.
     */
    @Override
    public final long hashData(Constants.TEID_HASH_ALG algId, int resultLen, ArrayList<Byte> dataIn, ByteResult hashResult) {
        if (reader == null) {
            status = 0xE0130019L;
            return 0xE0130019L;
        }
        long rv;
        byte[] chunk = null;
        int chunkLen = 0;
        byte hashType;

        // Without an output holder no command is sent.
        if (null == hashResult) {
            rv = 0xE0100005L;
            return rv;
        }
        // A null dataIn counts as no data, so chunk stays null and chunkLen stays zero.
        if (null != dataIn) {
            chunk = ApduUtil.toByteArray(dataIn);
            chunkLen = dataIn.size();
        }

        // The hashType bits encode which parts are present. If neither data nor a result length is
        // given, 0xE0100005 is returned.
        if (resultLen != 0 && chunkLen > 0) {
            // data and final
            hashType = (byte) 0x80;
        } else if (resultLen != 0 && chunkLen == 0) {
            // final only
            hashType = 0x40;
        } else if (resultLen == 0 && chunkLen > 0) {
            // data only
            hashType = 0x00;
        } else {
            rv = 0xE0100005L;
            return rv;
        }

        // The card's algorithm numbers, sent as P2, are 3 for SM3, 1 for SHA-1 and 2 for SHA-256;
        // any other algorithm returns 0xE0100007.
        byte alg;
        switch (algId) {
            case TEID_ALG_SM3:
                alg = 3;
                break;
            case TEID_ALG_SHA1:
                alg = 1;
                break;
            case TEID_ALG_SHA256:
                alg = 2;
                break;
            default:
                rv = 0xE0100007L;
                return rv;
        }
        // final only: nothing to split
        if (!((hashType == (byte) 0x80) || (hashType == 0x00))) {
            // Final-only requests go out as one frame at position 1 that carries only the result
            // length.
            return sendChunk(hashType, (byte) 1, alg, resultLen, chunk, hashResult);
        }
        //long data
        if (dataIn.size() == 0) {
            // Data frames need at least one input byte.
            rv = 0xE0100005L;
            return rv;
        }
        // Up to 64 bytes fit a single frame at position 1, which for hashType 0x80 also carries
        // the result length and asks for the digest.
        if (dataIn.size() <= 64) {
            return sendChunk(hashType, (byte) 1, alg, resultLen, ApduUtil.toByteArray(dataIn), hashResult);
        }
        //long data, sent in frames of 64 bytes
        int remainLen = dataIn.size();
        boolean isFirst;
        while (remainLen > 0) {
            if (64 < remainLen) {
                chunkLen = 64;
                isFirst = true;
            } else {
                chunkLen = remainLen;
                isFirst = false;
            }
            byte p1;
            // The first frame is recognised by nothing having been sent yet. isFirst is true for
            // every frame that leaves more than 64 bytes behind, so after the first frame it marks
            // middle frames.
            if (remainLen == dataIn.size()) {
                p1 = 0x00;
            } else if (isFirst) {
                p1 = 0x02;
            } else {
                p1 = 0x03;
            }
            byte[] data = new byte[chunkLen];
            Arrays.fill(data, (byte) 0);
            // Copies the next chunkLen bytes of chunk, starting after the bytes already sent.
            System.arraycopy(chunk, dataIn.size() - remainLen, data, 0, chunkLen);
            // A failing frame stops the loop and returns its error; the card has already received
            // the earlier frames.
            long apduRet = sendChunk(hashType, p1, alg, resultLen, data, hashResult);
            if (apduRet != 0L) {
                rv = apduRet;
                return rv;
            }
            remainLen -= chunkLen;
        }

        return 0L;
    }

    @Override
    public final long getCardInfo(UaiInfo.ABILITY_INFO elkInfo) {
        ArrayList<Byte> buffer = new ArrayList<>();
        // Reads the first 64 bytes of file 0x4000, which readFileData selects, and decodes fixed
        // offsets from them; a failed read returns its error and leaves elkInfo unchanged.
        long apduRet = readFileData(0x4000, 0x0000, 0x0040, buffer);
        if (apduRet != 0L) {
            return apduRet;
        }
        // Layout decoded below: bytes 0 to 5 hold three two-byte capability words, 6 and 7 the
        // issuer, 8 to 15 the device id, 16 to 26 the version fields and flags, and 28 to 63 the
        // reserved bytes.
        byte[] temp = ApduUtil.toByteArray(buffer);
        byte[] result = new byte[1];
        Arrays.fill(result, (byte) 0);
        // version of SSE
        System.arraycopy(temp, 16, result, 0, 1);
        elkInfo.shDllVer = result[0];
        // version of SSE hardware
        result = new byte[2];
        Arrays.fill(result, (byte) 0);
        System.arraycopy(temp, 19, result, 0, 2);
        // Two-byte version fields pass through padBytes to a length of 2 before readShort turns
        // them into shorts.
        elkInfo.shChipVer = ApduUtil.readShort(ApduUtil.toByteArray(ApduUtil.padBytes(result, 2)));
        // version of tee
        result = new byte[2];
        Arrays.fill(result, (byte) 0);
        System.arraycopy(temp, 21, result, 0, 2);
        elkInfo.shJavaVer = ApduUtil.readShort(ApduUtil.toByteArray(ApduUtil.padBytes(result, 2)));
        // offline flag
        result = new byte[1];
        Arrays.fill(result, (byte) 0);
        System.arraycopy(temp, 23, result, 0, 1);
        elkInfo.shOfflineFlag = result[0];
        // version of cos
        result = new byte[2];
        Arrays.fill(result, (byte) 0);
        System.arraycopy(temp, 17, result, 0, 2);
        elkInfo.shCosVer = ApduUtil.readShort(ApduUtil.toByteArray(ApduUtil.padBytes(result, 2)));
        // support symmertic alg
        result = new byte[2];
        Arrays.fill(result, (byte) 0);
        System.arraycopy(temp, 0, result, 0, 2);
        // The capability words are read with readWord as int values, unlike the version fields,
        // which are read as shorts.
        elkInfo.symmetricItems = ApduUtil.readWord(result);
        // support asymmertic alg
        result = new byte[2];
        Arrays.fill(result, (byte) 0);
        System.arraycopy(temp, 2, result, 0, 2);
        elkInfo.asymmetricItems = ApduUtil.readWord(result);
        // support hash flag
        result = new byte[2];
        Arrays.fill(result, (byte) 0);
        System.arraycopy(temp, 4, result, 0, 2);
        elkInfo.hashItems = ApduUtil.readWord(result);
        // version of file system
        result = new byte[2];
        Arrays.fill(result, (byte) 0);
        System.arraycopy(temp, 24, result, 0, 2);
        // This field goes to readShort without passing through padBytes.
        elkInfo.shFileSystemVer = ApduUtil.readShort(result);
        // user asym alg type
        elkInfo.shUserAsymAlgType = temp[26];
        // issure organization and type
        System.arraycopy(temp, 6, elkInfo.issuerOrg, 0, 2);
        // device id
        System.arraycopy(temp, 8, elkInfo.idCarrier, 0, 8);
        // reserved
        System.arraycopy(temp, 28, elkInfo.reserved, 0, 36);

        // issuerOrg, idCarrier and reserved must already be arrays of at least 2, 8 and 36 bytes,
        // because System.arraycopy throws when a copy does not fit.
        return 0L;
    }

    @Override
    public final long readFiles(boolean isCurDir) {
        // Runs syncFiles with globally false, which tries directory 0x4000 before falling back to
        // the file entries.
        return syncFiles(false);
    }

    @Override
    public final long syncFiles(boolean globally) {
        // rv keeps the last select error so that it can be returned when no usable entry exists.
        long rv = 0L;
        boolean isFind = true;
        // FileIndex.entries is read through the class, so every instance sees the same list; each
        // entry's data holds the name bytes sent in a select by name.
        ArrayList<FileTable.FileEntry> entries = FileIndex.entries;
        // 1. unless searching globally, try directory 0x4000 first
        if (!globally && selectFile(0x4000) != 0L) {
            // A failed select of 0x4000 falls through to the entry list. A successful one returns
            // 0 without selecting any entry.
            isFind = false;
        }
        // 2. select every file entry
        if (globally || !isFind) {
            // The first pass selects every entry in order, empty names included, and stops at the
            // first failure.
            isFind = true;
            for (int i = 0; i < entries.size(); i++) {
                rv = selectFile((byte) 0x04, 0x00, entries.get(i).data);
                if (rv != 0L) {
                    isFind = false;
                    break;
                }
            }
            // After a failure a second pass skips entries whose data is null or empty, selects
            // every other entry again, and returns the first error it meets.
            if (!isFind) {
                boolean hasEntry = false;
                for (int i = 0; i < entries.size(); i++) {
                    // skip missing files
                    if (entries.get(i).data != null
                            && entries.get(i).data.size() != 0) {
                        hasEntry = true;
                        rv = selectFile((byte) 0x04, 0x00, entries.get(i).data);
                        if (rv != 0L) {
                            return rv;
                        }
                    }
                }
                // If every entry is empty, the error from the first pass is returned.
                if (!hasEntry) {
                    return rv;
                }
            }
        }
        return 0L;
    }

    @Override
    public final long getChallenge(int result_len, ArrayList<Byte> cont_array) {
        if (reader == null) {
            status = 0xE0130019L;
            return 0xE0130019L;
        }
        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        status = 0xE0100001L;
        //00 84 00 00 08
        byte[] rawData = {(byte) 0x00, (byte) 0x84, (byte) 0x00, (byte) 0x00, (byte) 0x08};
        // The Le byte is 8, so the card is asked for eight challenge bytes.
        rawData[4] = 8;
        ByteResult ByteResult = new ByteResult();
        ByteResult pbuf = new ByteResult();
        // The five bytes are passed as a complete command with no data field.
        builder.setCommand(rawData);
        long apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
        if (apduRet != 0L) {
            status = apduRet;
            return status;
        }
        int sw = ApduUtil.readWord(pbuf.arrData);
        if (sw != 0x9000) {
            status = 0xE0100000L | sw;
            return status;
        }
        // The response bytes are appended to cont_array, so any earlier content stays in front of
        // them.
        for (int i = 0; i < ByteResult.arrData.length; i++) {
            cont_array.add((byte) ByteResult.arrData[i]);
        }
        status = 0L;
        return status;
    }

    @Override
    public final long asymmetricVerify(Constants.TEID_ASYMMERTIC_ALG algId,
                                        int keyIndex,
                                        ArrayList<Byte> raw,
                                        ArrayList<Byte> encrypt) {
        if (reader == null) {
            status = 0xE0130019L;
            return 0xE0130019L;
        }
        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        status = 0xE0100001L;

        // A key id rejected by checkKeyId returns the preset 0xE0100001.
        if (false == checkKeyId(keyIndex)) {
            return status;
        }

        // lc collects the data field: a key TLV C0 02 with the two-byte key index, then the input
        // tag C1 with its length in BER form, then the input itself.
        ArrayList<Byte> lc = new ArrayList<>();
        // tou holds CLA, INS, P1 and P2 in that order.
        byte[] tou = {0x00, 0x00, 0x00, 0x00};

        switch (algId) {
            case TEID_ALG_RSA1024:
                // RSA input must be exactly the modulus size: 128 bytes for 1024-bit keys, 160 for
                // 1280 and 256 for 2048. Any other size returns 0xE0100006.
                if (raw.size() != 128) {
                    status = 0xE0100006L;
                    return status;
                }
                tou[0] = (byte) 0x80;
                tou[1] = (byte) 0x46;
                tou[2] = (byte) 0xC0;
                tou[3] = 0;
                lc.add((byte) 0xC0);
                lc.add((byte) 0x02);
                lc.add((byte) (keyIndex >> 8));
                lc.add((byte) keyIndex);
                lc.add((byte) 0xC1);
                // 81 80 encodes the length 128 as one byte after the 81 prefix.
                lc.add((byte) 0x81);
                lc.add((byte) 0x80);
                break;
            case TEID_ALG_RSA1280:
                if (raw.size() != 160) {
                    status = 0xE0100006L;
                    return status;
                }
                tou[0] = (byte) 0x80;
                tou[1] = (byte) 0x46;
                tou[2] = (byte) 0xC0;
                tou[3] = 1;
                lc.add((byte) 0xC0);
                lc.add((byte) 0x02);
                lc.add((byte) (keyIndex >> 8));
                lc.add((byte) (keyIndex));
                lc.add((byte) 0xC1);
                lc.add((byte) 0x81);
                lc.add((byte) 0xA0);
                break;
            case TEID_ALG_RSA2048:
                if (raw.size() != 256) {
                    status = 0xE0100006L;
                    return status;
                }
                tou[0] = (byte) 0x80;
                tou[1] = (byte) 0x46;
                tou[2] = (byte) 0xC0;
                tou[3] = 2;
                lc.add((byte) 0xC0);
                lc.add((byte) 0x02);
                lc.add((byte) (keyIndex >> 8));
                lc.add((byte) keyIndex);
                lc.add((byte) 0xC1);
                // A length of 256 needs two bytes, so the prefix is 82 followed by 01 00.
                lc.add((byte) 0x82);
                lc.add((byte) 0x01);
                lc.add((byte) 0x00);
                break;
            // SM2 uses INS 4C with P1 and P2 left at zero and takes a 96-byte input, whose length
            // is encoded in the two-byte form 82 00 60.
            case TEID_ALG_SM2:
                if (raw.size() != 96) {
                    status = 0xE0100006L;
                    return status;
                }
                tou[0] = (byte) 0x80;
                tou[1] = (byte) 0x4C;
                lc.add((byte) 0xC0);
                lc.add((byte) 0x02);
                lc.add((byte) (keyIndex >> 8));
                lc.add((byte) keyIndex);
                lc.add((byte) 0xC1);
                lc.add((byte) 0x82);
                lc.add((byte) 0x00);
                lc.add((byte) 0x60);
                break;
            default:
                status = 0xE0100007L;
                return status;
        }
        lc.addAll(raw);
        // Data over 255 bytes gets a three-byte extended Lc, otherwise a lengthBytes-byte one.
        // RSA2048 gives 8 + 256 = 264 bytes and so the extended form, while RSA1024 gives 135
        // bytes and a single length byte. The first attempt sends no Le.
        builder.setCommand(tou,
                ApduUtil.toLengthBytes(lc.size(), lc.size() > 0xFF ? 3 : lengthBytes),
                lc);
        ByteResult ByteResult = new ByteResult();
        ByteResult pbuf = new ByteResult();
        long apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
        if (apduRet != 0L) {
            status = apduRet;
            return status;
        }
        int sw = ApduUtil.readWord(pbuf.arrData);
        if (sw != 0x9000) {
            // On any non-9000 status the command is resent with an Le of zeros, one byte for short
            // data and two for extended data, and the second status word decides the result.
            builder.setCommand(tou,
                    ApduUtil.toLengthBytes(lc.size(), lc.size() > 0xFF ? 3 : lengthBytes),
                    lc,
                    new byte[lc.size() > 0xFF ? 2 : 1]);
            apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
            if (apduRet != 0L) {
                status = apduRet;
                return status;
            }
            sw = ApduUtil.readWord(pbuf.arrData);
            if (sw != 0x9000) {
                status = 0xE0100000L | sw;
                return status;
            }
        }
        // Response bytes are appended to encrypt; a response without data leaves the list
        // unchanged.
        if (ByteResult.arrData != null) {
            for (int i = 0; i < ByteResult.arrData.length; i++) {
                encrypt.add((byte) ByteResult.arrData[i]);
            }
        }
        status = 0L;
        return status;
    }

    /**
     * Decrypts cipher with the private key at keyIndex. The layout matches asymmetricVerify
     * except that the key TLV tag is C2 and SM2 input is 32 bytes.
     */
    @Override
    public final long asymmetricSign(Constants.TEID_ASYMMERTIC_ALG algId,
                                        int keyIndex,
                                        ArrayList<Byte> cipher,
                                        ArrayList<Byte> raw) {
        if (reader == null) {
            status = 0xE0130019L;
            return 0xE0130019L;
        }
        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        status = 0xE0100001L;

        if (false == checkKeyId(keyIndex)) {
            return status;
        }

        ArrayList<Byte> lc = new ArrayList<>();
        byte[] tou = {0x00, 0x00, 0x00, 0x00};

        switch (algId) {
            case TEID_ALG_RSA1024:
                if (cipher.size() != 128) {
                    status = 0xE0100006L;
                    return status;
                }
                // INS 48 with P1 40 and the size number 0, 1 or 2 in P2; the key TLV uses tag C2
                // where asymmetricVerify uses C0.
                tou[0] = (byte) 0x80;
                tou[1] = (byte) 0x48;
                tou[2] = (byte) 0x40;
                tou[3] = 0;
                lc.add((byte) 0xC2);
                lc.add((byte) 0x02);
                lc.add((byte) (keyIndex >> 8));
                lc.add((byte) keyIndex);
                lc.add((byte) 0xC1);
                lc.add((byte) 0x81);
                lc.add((byte) 0x80);
                break;
            case TEID_ALG_RSA1280:
                if (cipher.size() != 160) {
                    status = 0xE0100006L;
                    return status;
                }
                tou[0] = (byte) 0x80;
                tou[1] = (byte) 0x48;
                tou[2] = (byte) 0x40;
                tou[3] = 1;
                lc.add((byte) 0xC2);
                lc.add((byte) 0x02);
                lc.add((byte) (keyIndex >> 8));
                lc.add((byte) keyIndex);
                lc.add((byte) 0xC1);
                lc.add((byte) 0x81);
                lc.add((byte) 0xA0);
                break;
            case TEID_ALG_RSA2048:
                if (cipher.size() != 256) {
                    status = 0xE0100006L;
                    return status;
                }
                tou[0] = (byte) 0x80;
                tou[1] = (byte) 0x48;
                tou[2] = (byte) 0x40;
                tou[3] = 2;
                lc.add((byte) 0xC2);
                lc.add((byte) 0x02);
                lc.add((byte) (keyIndex >> 8));
                lc.add((byte) keyIndex);
                lc.add((byte) 0xC1);
                lc.add((byte) 0x82);
                lc.add((byte) 0x01);
                lc.add((byte) 0x00);
                break;
            case TEID_ALG_SM2:
                // SM2 takes 32 bytes here, with the length encoded as 82 00 20, under INS 4E.
                if (cipher.size() != 32) {
                    status = 0xE0100006L;
                    return status;
                }
                tou[0] = (byte) 0x80;
                tou[1] = (byte) 0x4E;
                lc.add((byte) 0xC2);
                lc.add((byte) 0x02);
                lc.add((byte) (keyIndex >> 8));
                lc.add((byte) keyIndex);
                lc.add((byte) 0xC1);
                lc.add((byte) 0x82);
                lc.add((byte) 0x00);
                lc.add((byte) 0x20);
                break;
            default:
                status = 0xE0100007L;
                return status;
        }
        lc.addAll(cipher);
        // The first attempt is sent without Le.
        builder.setCommand(tou, ApduUtil.toLengthBytes(lc.size(), lc.size() > 0xFF ? 3 : lengthBytes), lc);
        ByteResult ByteResult = new ByteResult();
        ByteResult pbuf = new ByteResult();
        long apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
        if (apduRet != 0L) {
            // A transport failure on the first send causes one resend with an Le of zeros, and
            // only a failure of that resend returns the transport error.
            builder.setCommand(tou,
                    (ApduUtil.toLengthBytes(lc.size(), lc.size() > 0xFF ? 3 : lengthBytes)),
                    lc,
                    new byte[lc.size() > 0xFF ? 2 : 1]);
            apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
            if (apduRet != 0L) {
                status = apduRet;
                return status;
            }
        }
        int sw = ApduUtil.readWord(pbuf.arrData);
        if (sw != 0x9000) {
            // A non-9000 status likewise leads to a resend with Le, so after a transport retry the
            // command with Le can go out a second time.
            builder.setCommand(tou,
                    ApduUtil.toLengthBytes(lc.size(), lc.size() > 0xFF ? 3 : lengthBytes),
                    lc,
                    new byte[lc.size() > 0xFF ? 2 : 1]);
            apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
            if (apduRet != 0L) {
                status = apduRet;
                return status;
            }
            sw = ApduUtil.readWord(pbuf.arrData);
            if (sw != 0x9000) {
                status = 0xE0100000L | sw;
                return status;
            }
        }
        // The result bytes are appended to raw.
        for (int i = 0; i < ByteResult.arrData.length; i++) {
            raw.add((byte) ByteResult.arrData[i]);
        }
        status = 0L;
        return status;
    }

    @Override
    public final long exportPublicKey(Constants.TEID_ASYMMERTIC_ALG algId,
                                      int keyIndex,
                                      Constants.TEID_PUBLIC_KEY pubKey,
                                      int usage,
                                      Constants.TEID_ASYMMERTIC_ALG export_alg,
                                      Constants.TEID_EXPORT_PUBLICKEY_TYPE type,
                                      Constants.TEID_HASH_ALG hash_alg,
                                      ArrayList<Byte> raw) {
        ArrayList<Byte> buffer = new ArrayList<>();
        int length;
        if (reader == null) {
            status = 0xE0130019L;
            return 0xE0130019L;
        }

        status = 0xE0100001L;

        if (false == checkKeyId(keyIndex)) {
            return status;
        }

        // key length including the 4 byte exponent
        switch (algId) {
            case TEID_ALG_RSA1024:
                length = 132;
                break;
            case TEID_ALG_RSA1280:
                length = 164;
                break;
            case TEID_ALG_RSA2048:
                length = 260;
                break;
            case TEID_ALG_SM2:
                // The SM2 public key is read as 66 bytes.
                length = 66;
                break;
            default:
                status = 0xE0100007L;
                return status;
        }

        // The key is read from the file whose id is keyIndex, starting at offset 2. On a failure
        // the status field is returned: readFileData sets it for transport, select and status-word
        // errors, and otherwise it keeps the preset 0xE0100001.
        if (0 != readFileData(keyIndex, 2, length, buffer)) {
            return status;
        }
        pubKey.ulAlg = algId;
        switch (algId) {
            case TEID_ALG_RSA1024:
            case TEID_ALG_RSA1280:
            case TEID_ALG_RSA2048:
                // RSA data is the modulus followed by a four-byte exponent, so for RSA2048 the 260
                // bytes split into 256 bytes of uchM and 4 bytes of uchE.
                for (int i = 0; i < ((length - 4)); i++) {
                    pubKey.uchM[i] = buffer.get(i);
                }
                for (int j = length - 4; j < length; j++) {
                    pubKey.uchE[j + 4 - length] = buffer.get(j);
                }
                break;
            case TEID_ALG_SM2:
                // SM2 copies all 66 bytes into S, which must hold at least that many.
                for (int i = 0; i < length; i++) {
                    pubKey.S[i] = buffer.get(i);
                }
                break;
            default:
                status = 0xE0100007L;
                return status;
        }
        status = 0L;
        return status;
    }

    @Override
    public final long importSymmetricKey(ArrayList<Byte> raw,
                                     Constants.TEID_SYMMERTIC_ALG algId,
                                     int keyIndex,
                                     Constants.TEID_END_ORDER endOrder,
                                     UaiInfo.IntResult PaddingLength,
                                     Constants.TEID_ASYMMERTIC_ALG gidEncAlgId) {
        boolean isKeySupply = false;
        if (reader == null) {
            status = 0xE0130019L;
            return 0xE0130019L;
        }
        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        status = 0xE0100001L;

        byte p1;
        // length byte of the data field
        int lcLen = 0;
        byte lsv = 0;
        byte type;
        ArrayList<Byte> lc = new ArrayList<>();

        // keyIndex 0 selects a plain import. Any other value names the key that wraps raw, and
        // that value must pass checkKeyId.
        if (0 == keyIndex) {
            isKeySupply = false;
        } else {
            isKeySupply = true;
        }
        if (isKeySupply && false == checkKeyId(keyIndex)) {
            return status;
        }
        // type is the card's algorithm number, sent as P1, and lsv is the key length in bytes;
        // TEID_ALG_0XFF has a length of 0.
        switch (algId) {
            case TEID_ALG_0XFF:
                type = (byte) 0xFF;
                lsv = 0;
                break;
            case TEID_ALG_SM1:
            case TEID_ALG_SM1_16:
                type = 1;
                lsv = 16;
                break;
            case TEID_ALG_SSF33:
                type = 2;
                lsv = 16;
                break;
            case TEID_ALG_DES:
                type = 4;
                lsv = 8;
                break;
            case TEID_ALG_TDES:
                type = 5;
                lsv = 16;
                break;
            case TEID_ALG_TDES_192:
                type = 6;
                lsv = 24;
                break;
            case TEID_ALG_AES:
                type = 7;
                lsv = 16;
                break;
            default:
                status = 0xE0100007L;
                return status;
        }

        // The value built in p1 is sent as P2, and bit 0x80 marks a wrapped import.
        if (isKeySupply) {
            p1 = (byte) 0x80;
        } else {
            p1 = 0x00;
        }

        if (isKeySupply) {
            // Bits for the wrapping algorithm: none for RSA1024, 0x60 for RSA2048 and 0x20 for
            // SM2. Others return 0xE0100007.
            switch (gidEncAlgId) {
                case TEID_ALG_RSA1024:
                    break;
                case TEID_ALG_RSA2048:
                    p1 |= 0x60;
                    break;
                case TEID_ALG_SM2:
                    p1 |= 0x20;
                    break;
                default:
                    status = 0xE0100007L;
                    return status;
            }
        }
        // A null order is rejected here because a switch on a null enum would throw.
        if (endOrder == null) {
            status = 0xE0100005L;
            return status;
        }
        switch (endOrder) {
            case TEID_BIG_ORDER:
                // Big-endian order adds bit 0x10.
                p1 |= 0x10;
                break;
            case TEID_SMALL_ORDER:
                break;
            default:
                status = 0xE0100005L;
                return status;
        }
        // The low three bits carry the caller's padding length for TEID_ALG_0XFF and 1 for every
        // other algorithm. AES wrapped by SM2 in big-endian order gives P2 = 0x80 | 0x20 | 0x10 |
        // 0x01 = 0xB1.
        switch (algId) {
            case TEID_ALG_0XFF:
                p1 |= PaddingLength.iResult & 0x07;
                break;

            default:
                p1 |= 0x01;
                break;
        }
        // Wrapped data is a key TLV with tag C2 and the two-byte key index, then C1 with the
        // length of raw in BER form, then raw itself.
        if (isKeySupply) {
            switch (gidEncAlgId) {
                case TEID_ALG_RSA1024:
                    lcLen = (byte) 0x87;
                    lc.add((byte) 0xC2);
                    lc.add((byte) 0x02);
                    lc.add((byte) (keyIndex >> 8));
                    lc.add((byte) keyIndex);
                    lc.add((byte) 0xC1);
                    lc.add((byte) 0x81);
                    lc.add((byte) 0x80);
                    lc.addAll(raw);
                    break;
                case TEID_ALG_RSA2048:
                    // 0x108 is 264, which gets the three-byte extended Lc below.
                    lcLen = 0x108;
                    lc.add((byte) 0xC2);
                    lc.add((byte) 0x02);
                    lc.add((byte) (keyIndex >> 8));
                    lc.add((byte) keyIndex);
                    lc.add((byte) 0xC1);
                    lc.add((byte) 0x82);
                    lc.add((byte) 0x01);
                    lc.add((byte) 0x00);
                    lc.addAll(raw);
                    break;
                case TEID_ALG_SM2:
                    // For SM2 the Lc value is lsv + 0x68, so a 16-byte key gives 0x78 (120), while
                    // the two length bytes after 82 come from raw.size().
                    lcLen = (byte) (lsv + 0x68);
                    lc.add((byte) 0xC2);
                    lc.add((byte) 0x02);
                    lc.add((byte) (keyIndex >> 8));
                    lc.add((byte) keyIndex);
                    lc.add((byte) 0xC1);
                    lc.add((byte) 0x82);
                    lc.add((byte) (raw.size() >> 8));
                    lc.add((byte) raw.size());
                    lc.addAll(raw);
                    break;
                default:
                    status = 0xE0100007L;
                    return status;
            }
        } else {
            // A plain import must supply exactly lsv bytes, for example 8 for DES and 24 for
            // TDES_192, so TEID_ALG_0XFF needs an empty raw.
            if (lsv != raw.size()) {
                status = 0xE0100006L;
                return status;
            }
            // Plain data is C1, the key length and the key; for TEID_ALG_0XFF the data field stays
            // empty.
            if (!(algId == Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF)) {
                lc.add((byte) 0xC1);
                lc.add((byte) lsv);
                lcLen = (byte) (2 + lsv);
                lc.addAll(raw);
            }
        }
        // TEID_ALG_0XFF is sent without Le; every other algorithm is sent with an Le of zeros, one
        // byte long or two for extended length.
        if (algId == Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
            builder.setCommand((byte) 0x80,
                    (byte) 0x4A,
                    type,
                    p1,
                    (ApduUtil.toLengthBytes(lcLen, lcLen > 0xFF ? 3 : lengthBytes)),
                    lc);
        } else {
            builder.setCommand((byte) 0x80,
                    (byte) 0x4A,
                    type,
                    p1,
                    (ApduUtil.toLengthBytes(lcLen, lcLen > 0xFF ? 3 : lengthBytes)),
                    lc,
                    new byte[lcLen > 0xFF ? 2 : 1]);
        }
        ByteResult ByteResult = new ByteResult();
        ByteResult pbuf = new ByteResult();
        long apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
        if (apduRet != 0L) {
            status = apduRet;
            return status;
        }
        int sw = ApduUtil.readWord(pbuf.arrData);
        if (sw != 0x9000) {
            // For TEID_ALG_0XFF the first retry sends only the header and one zero byte after P2.
            if (algId.equals(Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF)) {
                builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
                builder.setCommand((byte) 0x80,
                        (byte) 0x4A,
                        type,
                        p1,
                        new byte[]{0});
                apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
                if (apduRet != 0L) {
                    status = apduRet;
                    return status;
                }
                sw = ApduUtil.readWord(pbuf.arrData);
            }
            // If the status is still not 9000, a last resend carries the full data without Le, and
            // its status word is final.
            if (sw != 0x9000) {
                builder.setCommand((byte) 0x80,
                        (byte) 0x4A,
                        type,
                        p1,
                        ApduUtil.toLengthBytes(lcLen, lcLen > 0xFF ? 3 : lengthBytes),
                        lc);
                apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
                if (apduRet != 0L) {
                    status = apduRet;
                    return status;
                }
                sw = ApduUtil.readWord(pbuf.arrData);
                if (sw != 0x9000) {
                    status = 0xE0100000L | sw;
                    return status;
                }
            }
        }
        // PaddingLength is both input and output. It is cleared here and, for algorithms other
        // than TEID_ALG_0XFF, set to the number parsed from the response plus one, so a parsed 7
        // yields 8 and a null response array yields 1.
        PaddingLength.iResult = 0;
        if (!(algId == Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF)) {
            if (ByteResult.arrData != null) {
                try {
                    PaddingLength.iResult = ApduUtil.parseNumber(ByteResult.arrData);
                } catch (IllegalArgumentException ex) {
                    // An unparsable response returns 0xE010001F after PaddingLength has already
                    // been cleared.
                    status = 0xE010001FL;
                    return status;
                }
            }
            PaddingLength.iResult++;
        }
        status = 0L;
        return status;
    }

    @Override
    public final long readSymmetricKey(int keyIndex, Constants.TEID_SYMMERTIC_ALG algId, ArrayList<Byte> keyCipher) {
        if (reader == null) {
            status = 0xE0130019L;
            return 0xE0130019L;
        }
        status = 0xE0100001L;
        if (null == keyCipher || algId == null) {
            status = 0xE0100005L;
            return status;
        }
        // The output list is emptied first, so any later failure leaves the caller with an empty
        // list.
        if (keyCipher.size() > 0) {
            keyCipher.clear();
        }

        // Only the low three bits of keyIndex are passed to checkIndex.
        if (false == checkIndex(keyIndex & 7)) {
            return status;
        }

        // cmp is the card's algorithm number, sent as P1, and size is the key length; these
        // numbers match those used in importSymmetricKey.
        byte cmp;
        byte size;
        switch (algId) {
            case TEID_ALG_SM1_16:
            case TEID_ALG_SM1:
                cmp = 1;
                size = 16;
                break;
            case TEID_ALG_SSF33:
                cmp = 2;
                size = 16;
                break;
            case TEID_ALG_TDES:
                cmp = 5;
                size = 16;
                break;
            case TEID_ALG_TDES_192:
                // TDES-192 keys are 24 bytes.
                cmp = 6;
                size = 24;
                break;
            case TEID_ALG_DES:
                cmp = 4;
                size = 8;
                break;
            case TEID_ALG_AES:
                cmp = 7;
                size = 16;
                break;
            default:
                status = 0xE0100007L;
                return status;
        }

        byte p1;

        p1 = 0x00;
        // low 3 bits: key index - 1
        p1 |= (keyIndex - 1) & 0x07;

        // The five bytes form a complete command with no data: CLA 80, INS D8, P1 cmp, P2 p1 and
        // an Le of size + 2. keyIndex 3 with TDES_192 gives 80 D8 06 02 1A.
        ArrayList<Byte> lc = new ArrayList<Byte>();

        lc.add((byte) 0x80);
        lc.add((byte) 0xD8);
        lc.add(cmp);
        lc.add(p1);
        lc.add((byte) ((size + 2) & 0xff));

        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        builder.setCommand(lc);

        ByteResult ByteResult = new ByteResult();
        ByteResult pbuf = new ByteResult();
        long apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
        if (apduRet != 0L) {
            status = apduRet;
            return status;
        }
        int sw = ApduUtil.readWord(pbuf.arrData);
        if (sw != 0x9000) {
            status = 0xE0100000L | sw;
            return status;
        }
        // skip the 2 byte header
        byte[] keyCipherHead = Arrays.copyOfRange(ByteResult.arrData, 2, ByteResult.arrData.length);

        // Every byte after the first two is appended, so a 26-byte answer yields a 24-byte key
        // cipher.
        for (int i = 0; i < keyCipherHead.length; i++) {
            keyCipher.add((byte) keyCipherHead[i]);
        }

        return 0L;
    }

    @Override
    public final long encryptData(boolean isEncrypt,
                                      Constants.TEID_SYMMERTIC_ALG algId,
                                      int keyIndex,
                                      Constants.TEID_SYMMERTIC_MODE mode,
                                      ArrayList<Byte> IV,
                                      ArrayList<Byte> raw,
                                      ArrayList<Byte> cipher) {
        ArrayList<Byte> iv = null;
        ArrayList<Byte> buffer = new ArrayList<>();
        int length;
        status = 0xE0100001L;

        // block length
        switch (algId) {
            // Only these five algorithms are accepted: SM1_16 and SSF33 with 16-byte blocks, and
            // DES and both TDES variants with 8-byte blocks. Others return 0xE0100007.
            case TEID_ALG_SM1_16:
                length = 16;
                break;
            case TEID_ALG_SSF33:
                length = 16;
                break;
            case TEID_ALG_DES:
                length = 8;
                break;
            case TEID_ALG_TDES:
                length = 8;
                break;
            case TEID_ALG_TDES_192:
                length = 8;
                break;
            default:
                status = 0xE0100007L;
                return status;
        }

        switch (mode) {
            case TEID_MODE_CBC:
            case TEID_MODE_ECB:
                // An empty IV list counts as no IV for the multi-frame path.
                if (IV != null && IV.size() > 0) {
                    iv = IV;
                }

                // The index is lowered by one before it goes into the command data.
                keyIndex = keyIndex - 1;
                int size = raw.size();
                // Input of at most one block goes out as a single frame (flag 0) with IV passed as
                // given, and the result of sendCipherBlock is returned directly.
                if (size <= length) {
                    return sendCipherBlock(isEncrypt,
                            keyIndex,
                            mode,
                            0,
                            raw,
                            cipher,
                            IV);
                } else {
                    // Longer input is cut into blocks: one first frame, middle frames while more
                    // than one block remains, and a final frame with the rest. 40 bytes of DES
                    // give a first frame of bytes 0-7, middle frames of 8-15, 16-23 and 24-31, and
                    // a final frame of 32-39.
                    int count = 0;
                    int loop = 0;
                    //first
                    ArrayList<Byte> block = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        block.add((byte) (raw.get(i)));
                    }
                    // Only the first frame carries the key index and iv. On failure the status
                    // field set by sendCipherBlock is returned, and cipher keeps the output of
                    // earlier frames.
                    if (sendCipherBlock(isEncrypt,
                            keyIndex,
                            mode,
                            1,
                            block,
                            buffer,
                            iv) != 0L) {
                        return status;
                    }
                    cipher.addAll(buffer);
                    buffer.clear();
                    count = size - length;
                    // loop counts the blocks already taken. The middle loop runs while more than
                    // one block remains, so the final frame holds between 1 and length bytes.
                    loop = 1;
                    //middle
                    while (count > length) {
                        block.clear();
                        for (int i = loop * length; i < loop * length + length; i++) {
                            block.add((byte) (raw.get(i)));
                        }
                        if (sendCipherBlock(isEncrypt,
                                keyIndex,
                                mode,
                                2,
                                block,
                                buffer,
                                null) != 0L) {
                            return status;
                        }
                        cipher.addAll(buffer);
                        buffer.clear();
                        count = count - length;
                        loop++;
                    }
                    //final
                    block.clear();
                    for (int i = loop * length; i < loop * length + count; i++) {
                        block.add((byte) (raw.get(i)));

                    }
                    if (sendCipherBlock(isEncrypt,
                            keyIndex,
                            mode,
                            3,
                            block,
                            buffer,
                            null) != 0L) {
                        return status;
                    }
                    cipher.addAll(buffer);
                    // This break leaves the switch for the success path; the single-frame case
                    // returned earlier, so the default branch only receives modes other than CBC
                    // and ECB.
                    break;
                }
            default:
                status = 0xE0100005L;
                return status;
        }

        //success
        status = 0L;
        return status;
    }

    @Override
    public final long sendCipherBlock(boolean isEncrypt,
                                      int uiKeyIndex,
                                      Constants.TEID_SYMMERTIC_MODE pbIV_,
                                      int packet_flag,
                                      ArrayList<Byte> pbdata,
                                      ArrayList<Byte> encrypt_data,
                                      ArrayList<Byte> pbIV) {
        ArrayList<Byte> lc = new ArrayList<>();
        status = 0xE0100001L;
        if (reader == null) {
            status = 0xE0130019L;
            return 0xE0130019L;
        }
        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);

        byte p2;
        byte direction;

        // Direction bit 0x80 marks decryption.
        if (isEncrypt) {
            direction = 0x00;
        } else {
            direction = (byte) 0x80;
        }

        // packet_flag: 0 single block, 1 first, 2 middle, 3 final
        switch (packet_flag) {
            // Middle and final frames send P2 zero apart from the mode bit, while the first or
            // only frame sets 0x40 and the direction bit.
            case 3:
            case 2:
                p2 = 0x00;
                break;
            case 1:
            case 0:
                p2 = direction;
                p2 |= 0x40;
                break;
            default:
                status = 0xE0100005L;
                return status;
        }

        // pbIV_ is the mode. CBC sets bit 0x01 on the first or only frame, and ECB drops the IV so
        // none is sent. Encrypting one CBC block gives P2 0x41, and decrypting the first ECB frame
        // gives 0xC0.
        switch (pbIV_) {
            case TEID_MODE_CBC:
                if (packet_flag == 3
                        || packet_flag == 2) {
                    p2 |= 0x00;
                } else {
                    p2 |= 0x01;
                }
                break;
            case TEID_MODE_ECB:
                p2 |= 0x00;
                pbIV = null;
                break;
            default:
                status = 0xE0100005L;
                return status;
        }

        switch (packet_flag) {
            case 1:
            case 0:
                // The first or only frame starts with 00 00 and the two-byte key index, then the
                // IV if there is one, then the data; middle and final frames carry only data.
                lc.add((byte) 0x00);
                lc.add((byte) 0x00);
                lc.add((byte) (uiKeyIndex >> 8));
                lc.add((byte) (uiKeyIndex));
                if (pbIV != null) {
                    lc.addAll(pbIV);
                }
                lc.addAll(pbdata);
                break;
            case 2:
            case 3:
                lc.addAll(pbdata);
                break;
            default:
                status = 0xE0100005L;
                return status;
        }

        // P1 is the frame flag, and the Lc comes from the list size in lengthBytes bytes. (byte)
        // 256 is 0, so the first attempt ends with an Le of 0.
        builder.setCommand((byte) 0x80,
                (byte) 0xFA,
                (byte) packet_flag,
                p2,
                ApduUtil.toLengthBytes(lc.size(), lengthBytes),
                lc,
                (byte) 256);

        ByteResult ByteResult = new ByteResult();
        ByteResult pbuf = new ByteResult();
        long apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
        if (apduRet != 0L) {
            status = apduRet;
            return status;
        }
        int sw = ApduUtil.readWord(pbuf.arrData);
        if (sw != 0x9000) {
            // Unless the card answered 6985, the same command is resent without Le, and the new
            // status word decides the result.
            if (sw != 0x6985) {
                builder.setCommand((byte) 0x80,
                        (byte) 0xFA,
                        (byte) packet_flag,
                        p2,
                        ApduUtil.toLengthBytes(lc.size(), lengthBytes),
                        lc);
                apduRet = reader.SendApdu(builder.build(), ByteResult, pbuf);
                if (apduRet != 0L) {
                    status = apduRet;
                    return status;
                }
                sw = ApduUtil.readWord(pbuf.arrData);
            }
            if (sw != 0x9000) {
                status = 0xE0100000L | sw;
                return status;
            }
        }
        // Output bytes are appended to encrypt_data, so encryptData collects each frame's result
        // in order.
        for (int i = 0; i < ByteResult.arrData.length; i++) {
            encrypt_data.add((byte) ByteResult.arrData[i]);
        }

        status = 0L;
        return status;
    }

    /**
     * Encrypts through encryptData; the rules there apply.
     */
    @Override
    public final long encrypt(int keyIndex,
                                  Constants.TEID_SYMMERTIC_MODE mode,
                                  ArrayList<Byte> IV,
                                  Constants.TEID_SYMMERTIC_ALG algId,
                                  ArrayList<Byte> raw,
                                  ArrayList<Byte> cipher) {
        return encryptData(true, algId, keyIndex, mode, IV, raw, cipher);
    }

    /**
     * Decrypts through encryptData; cipher is the input and raw receives the output.
     */
    @Override
    public final long decrypt(int keyIndex,
                                  Constants.TEID_SYMMERTIC_MODE mode,
                                  ArrayList<Byte> IV,
                                  Constants.TEID_SYMMERTIC_ALG algId,
                                  ArrayList<Byte> cipher,
                                  ArrayList<Byte> raw) {
        return encryptData(false, algId, keyIndex, mode, IV, cipher, raw);
    }
}
