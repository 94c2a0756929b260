/*
 * Drives an eID smart card through the inherited reader: each public operation builds one or more
 * command APDUs with ApduBuilder, sends them with reader.SendApdu and turns the reply into a long
 * result, 0 on success. Most methods also store that result in the inherited status field. A card
 * status word other than 9000 is reported as 0xE0100000 OR-ed with that word, while a nonzero
 * reader result is passed on unchanged. File reads go through selectFile before READ BINARY, and
 * getCardInfo and exportPublicKey build on readFileData. Long inputs are split into ordered
 * command sequences by hashData (64-byte chunks) and encryptData (cipher-sized blocks through
 * sendCipherBlock), and key slot numbers returned by importSymmetricKey are one-based, which
 * readSymmetricKey and encryptData convert back before sending.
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
 * Declares no fields of its own: its state is the CardBase fields set by the constructor plus
 * status, which most calls overwrite, so status holds the code of whichever operation ran last.
 */
public final class EidCardCommands2 extends CardBase {

    /**
     * Fills the inherited limits. chunkSize caps each READ BINARY request in readFileData,
     * bufferSize sizes every ApduBuilder, lengthBytes is the Lc width used for bodies up to 255
     * bytes, and minPinLength and maxPinLength are what queryPinLengthLimits reports.
     */
    public EidCardCommands2() {
        minPinLength = 4;
        maxPinLength = 12;
        maxShortLength = 32767;
        maxLength = 65535;
        retryLimit = 5;
        lengthBytes = 1;
        bufferSize = 4096;
        chunkSize = 240;
    }

    /**
     * Copies the constructor's limits, 4 and 12, into the caller's object without talking to the
     * card, so it works even when reader is null; pinMinMaxLen must not be null.
     */
    @Override
    public long queryPinLengthLimits(UaiInfo.PinMinMaxLen pinMinMaxLen) {

        pinMinMaxLen.ulMax = maxPinLength;
        pinMinMaxLen.ulMin = minPinLength;
        status = 0L;
        return status;

    }

    /**
     * Checks a PIN with ISO 7816 VERIFY (00 20 00 00) and, when pinResult is not null, fills it
     * from the card's status word. A null reader returns 0xE0130019 before pinResult is touched.
     */
    @Override
    public long verifyPin(String pin, UaiInfo.PinResult pinResult) {

        if (null == reader) {
            status = 0xE0130019L;
            return status;
        }
        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        // Default result for the early returns below, for example when checkLength from the base
        // class rejects the PIN length.
        status = 0xE0100001L;
        String strTmp = new String(pin);

        // Reset before the card is asked, so a caller reading pinResult after any failure sees
        // "not locked, zero retries" unless a status word below says otherwise.
        if (pinResult != null) {
            pinResult.bIsLock = false;
            pinResult.iRetryNum = 0;
        }

        if (!checkLength(pin.length())) {
            return status;
        }
        // Two PIN digits go in each byte, so an odd count is padded with F: 12345 becomes 12345F
        // and is sent as the three bytes 12 34 5F.
        if (strTmp.length() % 2 == 1) {
            strTmp += "F";
        }
        byte[] pinBytes = ApduUtil.hexToBytes(strTmp);
        // An empty conversion result ends with 0xE0100005 before anything is sent.
        if (pinBytes.length == 0) {
            status = 0xE0100005L;
            return status;
        }
        // Lc is the packed length, for example 3 for a five-digit PIN; P1 and P2 are zero.
        builder.setApdu((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x00,
                new byte[]{(byte) pinBytes.length}, pinBytes);
        ByteResult outcome = new ByteResult();
        ByteResult sw = new ByteResult();

        // A nonzero result here is a reader-level failure and is returned as is; only a zero
        // result means sw holds a card status word.
        long result = reader.SendApdu(builder.build(), outcome, sw);

        if (0 != result) {
            status = result;
            return status;
        }

        int word;

        // Any word other than 9000 becomes the status by OR-ing it into 0xE0100000, so 63C2 gives
        // 0xE01063C2.
        if ((word = ApduUtil.toWord(sw.arrData)) != 0X9000) {
            status = word | 0XE0100000L;
            if (pinResult != null) {
                // 6983 marks the PIN as blocked. 63Cx carries the remaining tries in its low
                // nibble, so 63C2 sets iRetryNum to 2, and 63C0 sets it to 0 and also sets the
                // lock flag.
                if ((0XFFFF & word) == 0X6983) {
                    pinResult.bIsLock = true;
                } else if ((0XFFF0 & word) == 0X63C0) {
                    pinResult.iRetryNum = (int) (0X0F & word);
                    if (pinResult.iRetryNum == 0) {
                        pinResult.bIsLock = true;
                    }
                }
            }
            return status;
        }
        status = 0L;
        return status;

    }

    /**
     * Sends the old and new PIN in one command, 80 5E 01 00, with an FF byte between them. Padding
     * and status-word handling follow verifyPin.
     */
    @Override
    public long changePin(String oldPin, String newPin, UaiInfo.PinResult pinResult) {

        if (null == reader) {
            status = 0xE0130019L;
            return status;
        }
        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        status = 0xE0100001L;

        // Both lengths are checked before pinResult is reset, so a rejected length leaves the
        // caller's pinResult as it was, unlike verifyPin.
        if (!checkLength(oldPin.length())) {
            return status;
        }
        if (!checkLength(newPin.length())) {
            return status;
        }
        if (pinResult != null) {
            pinResult.bIsLock = false;
            pinResult.iRetryNum = 0;
        }

        String oldPinstr = new String(oldPin);
        String newPinstr = new String(newPin);

        // Each PIN is padded on its own, so 1234 stays 1234 while 56789 becomes 56789F.
        if (oldPinstr.length() % 2 == 1) {
            oldPinstr += "F";
        }
        if (newPinstr.length() % 2 == 1) {
            newPinstr += "F";
        }
        byte[] oldPinBuff = ApduUtil.hexToBytes(oldPinstr);
        byte[] newPinBuff = ApduUtil.hexToBytes(newPinstr);

        if (oldPinBuff.length == 0 || newPinBuff.length == 0) {
            status = 0xE0100005L;
            return status;
        }

        // old PIN, 0xFF separator, new PIN
        byte[] byLength = new byte[]{(byte) (oldPinBuff.length + 1 + newPinBuff.length)};
        // For old PIN 1234 and new PIN 567890 the body is 12 34 FF 56 78 90 and Lc is 2 + 1 + 3 =
        // 6.
        ArrayList<Byte> arrPIN = ApduUtil.toByteList(oldPinBuff);

        arrPIN.add((byte) 0xFF);
        arrPIN.addAll(ApduUtil.toByteList(newPinBuff));
        builder.setApdu((byte) 0x80, (byte) 0x5E, (byte) 0x01, (byte) 0x00, byLength, arrPIN);
        ByteResult outcome = new ByteResult();
        ByteResult sw = new ByteResult();

        long result = reader.SendApdu(builder.build(), outcome, sw);

        if (0 != result) {
            status = result;
            return status;
        }

        int word;

        // Status words are mapped as in verifyPin: 6983 sets the lock flag and 63Cx gives the
        // remaining tries.
        if ((word = ApduUtil.toWord(sw.arrData)) != 0X9000) {
            status = word | 0XE0100000L;
            if (pinResult != null) {
                if ((0XFFFF & word) == 0X6983) {
                    pinResult.bIsLock = true;
                } else if ((0XFFF0 & word) == 0X63C0) {
                    pinResult.iRetryNum = (int) (0X0F & word);

                    if (pinResult.iRetryNum == 0) {
                        pinResult.bIsLock = true;
                    }
                }
            }
            return status;
        }
        status = 0L;
        return status;

    }

    /**
     * Forces the full selection pass by calling syncFiles with isCache true, which skips the probe
     * of file 4000.
     */
    @Override
    public long readAllFiles() {

        return syncFiles(true);

    }

    /**
     * Selects the file whose identifier is type, then appends its bytes from offset onward to
     * outputData, which is not cleared first. With a nonzero length the read is done here in
     * chunks, and the method returns 0 once the requested count has been covered.
     */
    @Override
    public long readFileData(int type, int offset, int length, ArrayList<Byte> outputData) {
        if (reader == null) {
            status = 0xE0130019L;
            return 0xE0130019L;
        }

        // An offset the base class rejects returns 0xE010001E without setting status.
        if (!checkOffset(offset)) {
            return 0xE010001EL;
        }

        long result = selectFile(type);
        if (0L != result) {
            return result;
        }

        // no length given
        if (0 == length) {
            // The whole-file case is handed to readFile from the base class, and its result is
            // returned directly.
            return readFile(type, offset, outputData);
        }

        int totalLength = length;
        while (0 < totalLength) {
            // The 16-bit offset is split over P1 and P2, so offset 0x0123 gives P1 01 and P2 23;
            // only the low 16 bits of offset reach the card.
            byte btOffsetH = (byte) (offset >> 8);
            byte btOffsetL = (byte) offset;
            // Each request asks for at most chunkSize (240) bytes. For example, 500 bytes are
            // read as 240, 240 and 20.
            byte btChunkSize =
                    chunkSize < totalLength ? (byte) chunkSize
                            : (byte) totalLength;

            // A new builder is made for each chunk. The single byte after the header is Le, the
            // number of bytes asked for, at most 240 here.
            ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
            builder.setApdu((byte) 0x00, (byte) 0xB0, btOffsetH, btOffsetL, new byte[]{btChunkSize});
            ByteResult outcome = new ByteResult();
            ByteResult sw = new ByteResult();

            result = reader.SendApdu(builder.build(), outcome, sw);
            if (0 != result) {
                status = result;
                return status;
            }

            int word = ApduUtil.toWord(sw.arrData);
            // A card error stops the loop, and bytes from earlier chunks stay in outputData.
            if (word != 0X9000) {
                status = word | 0XE0100000L;
                return status;
            }
            // A success with no data ends the read with an error.
            if (outcome.arrData == null || outcome.arrData.length == 0) {
                status = 0xE0100006L;
                return status;
            }
            if (outcome.arrData != null) {
                for (int i = 0; i < outcome.arrData.length; i++) {
                    outputData.add(outcome.arrData[i]);
                }
                // Both counters advance by the requested chunk size. (byte) 240 is -16, and
                // masking with 0xff restores 240 before it is added.
                offset += (0xff & btChunkSize);
                totalLength -= (0xff & btChunkSize);
            }
        }
        return 0L;
    }


    /**
     * Sends ISO 7816 SELECT with P1 taken from type. 0x00 selects by the two-byte file identifier
     * in id, and 0x04 selects by the name bytes in input. Any other type returns 0xE0100005
     * without touching status. Only the status word of the reply is examined.
     */
    private long selectElement(byte type, int id, ArrayList<Byte> input) {
        long result;
        byte[] buffer;
        ArrayList<Byte> inputData;

        ArrayList<Byte> outputData = new ArrayList<Byte>();
        if (reader == null) {
            status = 0xE0130019L;
            return 0xE0130019L;
        }

        switch (type) {
            case 0X00: {
                // Lc is 2, and lengthBytes encodes id in two bytes; input is not read in this
                // case.
                buffer = new byte[]{0x02};
                inputData = ApduUtil.lengthBytes(id, buffer[0]);
                break;
            }
            case 0X04: {
                // Lc is the name length, so input must not be null and must fit the single Lc
                // byte.
                buffer = new byte[]{(byte) input.size()};
                inputData = new ArrayList<Byte>(input);
                break;
            }

            default:
                return 0xE0100005L;
        }

        // Here outputData carries only the Lc byte that setApdu places after the header, not
        // response data.
        outputData.add(buffer[0]);
        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);

        // SELECT: 00 A4 P1 00 Lc data
        builder.setApdu((byte) 0x00, (byte) 0xA4, (byte) type, (byte) 0X00, outputData, inputData);
        ByteResult dbtOutcome = new ByteResult();
        ByteResult sw = new ByteResult();

        result = reader.SendApdu(builder.build(), dbtOutcome, sw);
        if (0 != result) {
            status = result;
            return status;
        }

        int word = ApduUtil.toWord(sw.arrData);
        if (word == 0X9000) {
            return 0L;
        } else {
            status = word | 0XE0100000L;
            return status;
        }
    }

    /**
     * Selects by file identifier. The empty list only satisfies selectElement's parameter, which
     * is not read for P1 00.
     */
    @Override
    public long selectFile(int type) {
        ArrayList<Byte> dump = new ArrayList<Byte>();
        return selectElement((byte) 0x00, type, dump);
    }

    /**
     * Sends one hash command (80 C4) with P1 = hashType | position and P2 = alg. hashType picks
     * the body: 0x80 sends the file-id element C0 and the data element C1, 0x00 sends only C1, and
     * 0x40 sends only C0. Example: 64 bytes with a file id in position 0 give P1 80 and Lc 4 + 2 +
     * 64 = 70.
     */
    private long sendHashChunk(byte hashType, byte position, byte alg, int iFileID,
                            byte[] sourceData, ByteResult hashResult) {

        byte p1 = (byte) (hashType | position);
        byte btLc = 0;
        ArrayList<Byte> ApduData = new ArrayList<Byte>();

        if (hashType == (byte) 0x80) {
            // Lc counts the four bytes C0 02 plus the id, the two-byte C1 header and the data.
            // hashData keeps sourceData at 64 bytes or fewer, so both this sum and the C1 length
            // fit in one byte.
            btLc = (byte) (4 + (2 + sourceData.length));
            ApduData.add((byte) 0XC0);
            ApduData.add((byte) 0X02);
            ArrayList<Byte> fileIdBytes = ApduUtil.lengthBytes(iFileID, 2);
            ApduData.addAll(fileIdBytes);
            ApduData.add((byte) 0XC1);
            ApduData.add((byte) sourceData.length);

            ArrayList<Byte> sourceDataByte = ApduUtil.toByteList(sourceData);
            ApduData.addAll(sourceDataByte);
        } else if (hashType == (byte) 0x00) {

            btLc = (byte) (2 + sourceData.length);
            ApduData.add((byte) 0XC1);
            ApduData.add((byte) sourceData.length);

            ArrayList<Byte> sourceDataByte = ApduUtil.toByteList(sourceData);
            ApduData.addAll(sourceDataByte);
        } else if (hashType == (byte) 0x40) {
            // With only the file id the body is exactly C0 02 and the two id bytes, and sourceData
            // is not read, so it may be null.
            btLc = 4;
            ApduData.add((byte) 0XC0);
            ApduData.add((byte) 0X02);

            ArrayList<Byte> iFileIDbyte = ApduUtil.lengthBytes(iFileID, (byte) 0X02);
            ApduData.addAll(iFileIDbyte);
        }

        byte byLength[] = new byte[]{btLc};

        ByteResult outcome = new ByteResult();
        ByteResult sw = new ByteResult();

        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        builder.setApdu((byte) 0x80, (byte) 0xC4, p1, alg, byLength, ApduData);
        long result = reader.SendApdu(builder.build(), outcome, sw);
        if (0 != result) {
            status = result;
            return status;
        }

        int word = ApduUtil.toWord(sw.arrData);
        if (word != 0X9000) {
            status = word | 0XE0100000L;
            return status;
        }
        if (outcome.arrData != null && outcome.arrData.length > 0) {
            // hashResult.arrData is allocated only when it is null. An existing array is reused and must
            // be at least as long as the response, or arraycopy throws.
            if (hashResult.arrData == null) {
                hashResult.arrData = new byte[outcome.arrData.length];
            }
            System.arraycopy(outcome.arrData, 0, hashResult.arrData, 0, outcome.arrData.length);
        }

        return 0L;
    }

    /**
     * Hashes data, a file, or both on the card and leaves the digest in pucHashOutData. The mode
     * comes from whether iFileId is nonzero and whether data has bytes; a null data list counts as
     * empty.
     */
    @Override
    public long hashData(Constants.TEID_HASH_ALG ulAlg, int iFileId, ArrayList<Byte> data,
                     ByteResult pucHashOutData) {
        if (reader == null) {
            status = 0xE0130019L;
            return 0xE0130019L;
        }

        if (pucHashOutData == null) {
            return 0xE0100005L;
        }

        byte HashOutData[] = null;
        int iLen = 0;
        int hashType;
        byte alg;

        if (data != null) {
            // HashOutData holds the input bytes to be hashed, not output. It stays null when data
            // is null, which only the file-id-only mode accepts.
            HashOutData = ApduUtil.toByteArray(data);
            iLen = data.size();
        }

        // With iFileId 0 and no data there is nothing to hash, and the final else returns
        // 0xE0100005.
        if (iFileId != 0 && iLen > 0) {
            // file id and data
            hashType = 0x80;
        } else if (iFileId != 0 && iLen == 0) {
            // file id only
            hashType = 0x40;
        } else if (iFileId == 0 && iLen > 0) {
            hashType = 0x00; // data only
        } else {
            return 0xE0100005L;
        }

        // Algorithm code sent in P2: SHA-1 01, SHA-256 02, SM3 03. Any other value returns
        // 0xE0100007 before anything is sent.
        switch (ulAlg) {
            case TEID_ALG_SHA1:
                alg = 0x01;
                break;

            case TEID_ALG_SHA256:
                alg = 0x02;
                break;
            case TEID_ALG_SM3:
                alg = 0x03;
                break;
            default:
                return 0xE0100007L;
        }

        if (hashType == 0X80 || hashType == 0x00) {
            if(data.size()==0){
                return 0xE0100005L;

            }
            // Up to 64 bytes go in one command with position 1, the single-command marker also
            // used for the file-id-only case.
            if(data.size()<=64){
                return sendHashChunk((byte) hashType, (byte) 0x01, alg,
                        iFileId, HashOutData, pucHashOutData);
            }
            // send the data in 64-byte chunks: first chunk position 0, middle chunks 2, last chunk 3
            int uChunkSize;
            // Example: 150 bytes are sent as 64 with position 0, 64 with position 2 and 22 with
            // position 3. 128 bytes are sent as 64 with position 0 and 64 with position 3, with no
            // middle chunk.
            for (int iRemain = data.size(); iRemain > 0; iRemain -= uChunkSize) {
                byte position;
                if (64 < iRemain) {
                    uChunkSize = 64;
                    position = (byte) 2;
                } else {
                    uChunkSize = iRemain;
                    position = (byte) 3;
                }
                // This test runs after the size test so it overrides the 2 chosen there. Because
                // data.size() exceeds 64 on this path, the first chunk always has 64 bytes.
                if (iRemain == data.size()) {
                    position = (byte) 0;
                }
                byte Tmp[] = new byte[uChunkSize];
                Arrays.fill(Tmp, (byte) 0x00);
                // Tmp gets the slice starting at data.size() - iRemain, for example offset 128 for
                // the third chunk of 150 bytes.
                System.arraycopy(HashOutData, data.size() - iRemain, Tmp, 0,
                        uChunkSize);

                // Chunks are sent strictly in order, and the first failure ends the loop after
                // earlier chunks have already gone out. pucHashOutData is overwritten by any chunk
                // whose reply has data, so on success it holds the reply to the last chunk.
                long result = sendHashChunk((byte) hashType, position, alg,
                        iFileId, Tmp, pucHashOutData);
                if (0 != result) {
                    return result;
                }

            }
            return 0L;

        } else {

            // File id only: one command with position 1. HashOutData is null or empty here and is
            // not read.
            return sendHashChunk((byte) hashType, (byte) 0x01, alg,
                    iFileId, HashOutData, pucHashOutData);
        }

    }

    /**
     * Reads the first 64 bytes of file 4000 and copies fields from fixed offsets. Bytes 0-1, 2-3
     * and 4-5 are the symmetric, asymmetric and hash item words; 6-7 go to issuerOrg and 8-15 to
     * idCarrier; 16 is shDllVer, 17-18 shCosVer, 19-20 shChipVer, 21-22 shJavaVer, 23
     * shOfflineFlag, 24-25 shFileSystemVer and 26 shUserAsymAlgType; 28-63 go to reserved. Byte 27
     * is not read.
     */
    @Override
    public long getCardInfo(UaiInfo.ABILITY_INFO stAbilityInfo) {
        ArrayList<Byte> arrRawInfo = new ArrayList<Byte>();
        long result;
        // readFileData selects file 4000 itself. A nonzero result is returned before stAbilityInfo
        // is touched.
        result = readFileData(0x4000, 0, 64, arrRawInfo);

        if (0 != result) {
            return result;
        }

        // aby must hold at least 64 bytes, since the copies below index it directly up to byte 63.
        byte[] aby = ApduUtil.toByteArray(arrRawInfo);
        byte[] byData;


        byData = new byte[1];
        Arrays.fill(byData, (byte) 0x00);
        System.arraycopy(aby, 16, byData, 0, 1);
        stAbilityInfo.shDllVer = byData[0];

        byData = new byte[2];
        Arrays.fill(byData, (byte) 0x00);
        System.arraycopy(aby, 19, byData, 0, 2);
        // Fields are not read in offset order: the chip version comes from bytes 19-20, while the
        // COS version below comes from 17-18.
        stAbilityInfo.shChipVer = ApduUtil.toShort(ApduUtil.toByteArray(ApduUtil.padTo(byData, 2)));

        byData = new byte[2];
        Arrays.fill(byData, (byte) 0x00);
        System.arraycopy(aby, 21, byData, 0, 2);
        stAbilityInfo.shJavaVer = ApduUtil.toShort(ApduUtil.toByteArray(ApduUtil.padTo(byData, 2)));

        byData = new byte[1];
        Arrays.fill(byData, (byte) 0x00);
        System.arraycopy(aby, 23, byData, 0, 1);
        stAbilityInfo.shOfflineFlag = byData[0];

        byData = new byte[2];
        Arrays.fill(byData, (byte) 0x00);
        System.arraycopy(aby, 17, byData, 0, 2);
        stAbilityInfo.shCosVer = ApduUtil.toShort(ApduUtil.toByteArray(ApduUtil.padTo(byData, 2)));

        byData = new byte[2];
        Arrays.fill(byData, (byte) 0x00);
        System.arraycopy(aby, 0, byData, 0, 2);
        // The three item counts use toWord, the same two-byte conversion used for status words,
        // instead of toShort.
        stAbilityInfo.symmetricItems = ApduUtil.toWord(byData);

        byData = new byte[2];
        Arrays.fill(byData, (byte) 0x00);
        System.arraycopy(aby, 2, byData, 0, 2);
        stAbilityInfo.asymmetricItems = ApduUtil.toWord(byData);

        byData = new byte[2];
        Arrays.fill(byData, (byte) 0x00);
        System.arraycopy(aby, 4, byData, 0, 2);
        stAbilityInfo.hashItems = ApduUtil.toWord(byData);

        byData = new byte[2];
        Arrays.fill(byData, (byte) 0x00);
        System.arraycopy(aby, 24, byData, 0, 2);
        // The file-system version is converted with toShort directly, without going through padTo.
        stAbilityInfo.shFileSystemVer = ApduUtil.toShort(byData);

        stAbilityInfo.shUserAsymAlgType = aby[26];

        // These copies write into arrays that already live in stAbilityInfo. They must be at least
        // 2, 8 and 36 bytes long, or arraycopy throws.
        System.arraycopy(aby, 6, stAbilityInfo.issuerOrg, 0, 2);
        System.arraycopy(aby, 8, stAbilityInfo.idCarrier, 0, 8);
        System.arraycopy(aby, 28, stAbilityInfo.reserved, 0, 36);

        return 0L;
    }

    /**
     * Runs syncFiles with isCache false, which probes file 4000 first and stops there with 0 if
     * that file can be selected.
     */
    @Override
    public long readFiles(boolean isCache) {

        return syncFiles(false);

    }

    /**
     * Returns 0 at once when isCache is false and file 4000 can be selected. Otherwise it selects
     * every entry in FileIndex.entries by name, in list order, and returns 0 if all succeed. On
     * the first failure it runs a second pass over the entries with non-empty data only and
     * returns that pass's first error; when no entry has data, it returns the first pass's error.
     */
    @Override
    public long syncFiles(boolean isCache) {

        long result = 0L;


        // fileEntries refers to the FileIndex.entries list itself, so both passes see whatever
        // that list holds at call time.
        ArrayList<FileTable.FileEntry> fileEntries = FileIndex.entries;

        boolean bNeedUpdate = false;

        if (!isCache) {

            // A failed select of file 4000 means selection must be redone. A success leaves
            // bNeedUpdate false, and the method goes straight to the final return.
            if (selectFile(0x4000) != 0L) {
                bNeedUpdate = true;
            }
        } else {
            bNeedUpdate = true;
        }

        if (bNeedUpdate) {

            for (int i = 0; i < fileEntries.size(); i++) {
                // Each entry's data list is passed as the SELECT name with P1 04, so every entry
                // reached here needs a data list.
                result = selectElement((byte) 0x04, 0, fileEntries.get(i).data);
                if (result != 0L) {
                    // bNeedUpdate is reused: false here means a selection failed, and result keeps
                    // that failure.
                    bNeedUpdate = false;
                    break;
                }
            }

            if (!bNeedUpdate) {
                bNeedUpdate = false;

                // The second pass skips entries with null or empty data, and bNeedUpdate now
                // records whether any entry was sent.
                for (int i = 0; i < fileEntries.size(); i++) {
                    if ((fileEntries.get(i).data != null)
                            && (fileEntries.get(i).data.size() != 0)) {
                        bNeedUpdate = true;
                        result = selectElement((byte) 0x04, 0, fileEntries.get(i).data);

                        if (result != 0L) {
                            return result;
                        }
                    }
                }
                if (!bNeedUpdate) {
                    return result;
                }
            }
        }

        return 0L;
    }

    /**
     * Sends ISO 7816 GET CHALLENGE (00 84 00 00) with Le fixed at 8, so the card is asked for 8
     * bytes. The returned bytes are appended to outputRandom, which is not cleared.
     */
    @Override
    public long getChallenge(int iLength, ArrayList<Byte> outputRandom) {
        if (null == reader) {
            status = 0xE0130019L;
            return status;
        }
        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        status = 0xE0100001L;
        byte Tmp[] = new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        Tmp[4] = 0x08;
        ByteResult outcome = new ByteResult();
        ByteResult sw = new ByteResult();

        // The five raw header bytes are handed to the builder as a complete command with no body.
        builder.setApdu(Tmp);

        long result = reader.SendApdu(builder.build(), outcome, sw);

        if (0 != result) {
            status = result;
            return status;
        }

        int word;

        if ((word = ApduUtil.toWord(sw.arrData)) != 0X9000) {
            status = word | 0XE0100000L;
            return status;
        }
        for (int i = 0; i < outcome.arrData.length; i++) {
            outputRandom.add(outcome.arrData[i]);
        }

        status = 0L;
        return status;

    }

    /**
     * Runs the card's public-key operation on plainData with key ulKeyIdx and appends the reply to
     * encodedData. Each algorithm fixes the input length (RSA-1024 128, RSA-1280 160, RSA-2048
     * 256, SM2 96 bytes) and the header: RSA uses 80 46 C0 with P2 00, 01 or 02 for the key size,
     * and SM2 uses 80 4C 00 00.
     */
    @Override
    public long asymmetricVerify(Constants.TEID_ASYMMERTIC_ALG ulAlgoType, int ulKeyIdx,
                            ArrayList<Byte> plainData, ArrayList<Byte> encodedData) {

        if (null == reader) {
            status = 0xE0130019L;
            return status;
        }

        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        status = 0xE0100001L;
        // A key index rejected by checkKeyId from the base class returns the default 0xE0100001.
        if (!checkKeyId(ulKeyIdx)) {
            return status;
        }

        byte Head[] = {0x00, 0x00, 0x00, 0x00};
        ArrayList<Byte> DataPush = new ArrayList<Byte>();

        switch (ulAlgoType) {

            case TEID_ALG_RSA1024:
                // A wrong input length returns 0xE0100006 before anything is sent. The same rule
                // holds in each case below.
                if (plainData.size() != (128)) {
                    status = 0xE0100006L;
                    return status;
                }
                Head[0] = (byte) 0x80;
                Head[1] = (byte) 0x46;
                Head[2] = (byte) 0xC0;
                Head[3] = (byte) 0x00;

                // Body prefix: C0 02, the key index high byte then low byte, then tag C1 and a BER
                // length, here 81 80 for 128. The full body is 7 + 128 = 135 bytes, which fits the
                // one-byte Lc.
                DataPush.add((byte) 0XC0);
                DataPush.add((byte) 0X02);
                DataPush.add((byte) (ulKeyIdx >> 8));
                DataPush.add((byte) ulKeyIdx);
                DataPush.add((byte) 0XC1);
                DataPush.add((byte) 0X81);
                DataPush.add((byte) 0X80);
                break;

            case TEID_ALG_RSA1280:
                if (plainData.size() != (160)) {
                    status = 0xE0100006L;
                    return status;
                }
                Head[0] = (byte) 0x80;
                Head[1] = (byte) 0x46;
                Head[2] = (byte) 0xC0;
                Head[3] = (byte) 0x01;
                DataPush.add((byte) 0XC0);
                DataPush.add((byte) 0X02);
                DataPush.add((byte) (ulKeyIdx >> 8));
                DataPush.add((byte) ulKeyIdx);
                DataPush.add((byte) 0XC1);
                // 81 A0 encodes 160, so the body is 7 + 160 = 167 bytes.
                DataPush.add((byte) 0X81);
                DataPush.add((byte) 0XA0);

                break;

            case TEID_ALG_RSA2048:
                if (plainData.size() != (256)) {
                    status = 0xE0100006L;
                    return status;
                }

                Head[0] = (byte) 0x80;
                Head[1] = (byte) 0x46;
                Head[2] = (byte) 0xC0;
                Head[3] = (byte) 0x02;
                DataPush.add((byte) 0XC0);
                DataPush.add((byte) 0X02);
                DataPush.add((byte) (ulKeyIdx >> 8));
                DataPush.add((byte) ulKeyIdx);
                DataPush.add((byte) 0XC1);
                // 82 01 00 encodes 256 in two length bytes, which makes the prefix 8 bytes long.
                DataPush.add((byte) 0X82);
                DataPush.add((byte) 0X01);
                DataPush.add((byte) 0X00);

                break;

            case TEID_ALG_SM2:
                if (plainData.size() != 96) {
                    status = 0xE0100006L;
                    return status;
                }
                Head[0] = (byte) 0x80;
                Head[1] = (byte) 0x4c;
                Head[2] = (byte) 0x00;
                Head[3] = (byte) 0x00;

                DataPush.add((byte) 0XC0);
                DataPush.add((byte) 0X02);
                DataPush.add((byte) (ulKeyIdx >> 8));
                DataPush.add((byte) ulKeyIdx);
                DataPush.add((byte) 0xc1);
                // SM2 also uses the two-byte form, 82 00 60 for 96, even though 96 fits in one
                // byte. The body is 8 + 96 = 104 bytes.
                DataPush.add((byte) 0x82);
                DataPush.add((byte) 0x00);
                DataPush.add((byte) 96);

                break;

            default:
                status = 0xE0100007L;
                return status;

        }

        DataPush.addAll(plainData);
        // The Lc width comes from lengthBytes (1). A body above 255 bytes, such as RSA-2048's
        // 8 + 256 = 264, takes the extended form 00 xx xx.
        builder.setApdu(Head, ApduUtil.lengthBytes(DataPush.size(), DataPush.size() > 0xFF ? 3 : lengthBytes), DataPush);
        ByteResult outcome = new ByteResult();
        ByteResult sw = new ByteResult();

        long result = reader.SendApdu(builder.build(), outcome, sw);

        if (0 != result) {
            status = result;
            return status;
        }

        int word;
        if ((word = ApduUtil.toWord(sw.arrData)) != 0X9000) {
            status = word | 0XE0100000L;
            return status;
        }

        // The reply is appended to encodedData, and a reply with no data array adds nothing.
        if (outcome.arrData != null) {
            for (int i = 0; i < outcome.arrData.length; i++) {
                encodedData.add(outcome.arrData[i]);
            }
        }
        status = 0L;
        return status;

    }

    /**
     * Works like asymmetricVerify for the signing side. The key tag is C2 instead of C0, the RSA
     * header is 80 48 40 with P2 00, 01 or 02, and SM2 uses 80 4E 00 00. encodedData is the input,
     * with a fixed length per algorithm, and the card's reply is appended to plainData.
     */
    @Override
    public long asymmetricSign(Constants.TEID_ASYMMERTIC_ALG ulAlgoType, int ulKeyIdx,
                            ArrayList<Byte> encodedData, ArrayList<Byte> plainData) {
        if (null == reader) {
            status = 0xE0130019L;
            return status;
        }

        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        status = 0xE0100001L;
        if (!checkKeyId(ulKeyIdx)) {
            return status;
        }

        byte[] Head = new byte[]{0x00, 0x00, 0x00, 0x00};
        ArrayList<Byte> DataPush = new ArrayList<Byte>();

        switch (ulAlgoType) {

            case TEID_ALG_RSA1024:
                if (encodedData.size() != (128)) {
                    status = 0xE0100006L;
                    return status;
                }

                Head[0] = (byte) 0x80;
                Head[1] = (byte) 0x48;
                Head[2] = (byte) 0x40;
                Head[3] = (byte) 0x00;
                DataPush.add((byte) 0XC2);
                DataPush.add((byte) 0X02);
                DataPush.add((byte) (ulKeyIdx >> 8));
                DataPush.add((byte) ulKeyIdx);
                DataPush.add((byte) 0XC1);
                DataPush.add((byte) 0X81);
                DataPush.add((byte) 0X80);
                break;

            case TEID_ALG_RSA1280:
                if (encodedData.size() != (160)) {
                    status = 0xE0100006L;
                    return status;
                }

                Head[0] = (byte) 0x80;
                Head[1] = (byte) 0x48;
                Head[2] = (byte) 0x40;
                Head[3] = (byte) 0x01;
                DataPush.add((byte) 0XC2);
                DataPush.add((byte) 0X02);
                DataPush.add((byte) (ulKeyIdx >> 8));
                DataPush.add((byte) ulKeyIdx);
                DataPush.add((byte) 0XC1);
                DataPush.add((byte) 0X81);
                DataPush.add((byte) 0XA0);
                break;

            case TEID_ALG_RSA2048:
                if (encodedData.size() != (256)) {
                    status = 0xE0100006L;
                    return status;
                }
                Head[0] = (byte) 0x80;
                Head[1] = (byte) 0x48;
                Head[2] = (byte) 0x40;
                Head[3] = (byte) 0x02;
                DataPush.add((byte) 0XC2);
                DataPush.add((byte) 0X02);
                DataPush.add((byte) (ulKeyIdx >> 8));
                DataPush.add((byte) ulKeyIdx);
                DataPush.add((byte) 0XC1);
                DataPush.add((byte) 0X82);
                DataPush.add((byte) 0X01);
                DataPush.add((byte) 0X00);
                break;

            case TEID_ALG_SM2:
                // SM2 takes a 32-byte input here, sent with length 82 00 20, so the body is 8 + 32
                // = 40 bytes.
                if (encodedData.size() != (32)) {
                    status = 0xE0100006L;
                    return status;
                }

                Head[0] = (byte) 0x80;
                Head[1] = (byte) 0x4E;
                Head[2] = (byte) 0x00;
                Head[3] = (byte) 0x00;
                DataPush.add((byte) 0XC2);
                DataPush.add((byte) 0X02);
                DataPush.add((byte) (ulKeyIdx >> 8));
                DataPush.add((byte) ulKeyIdx);
                DataPush.add((byte) 0XC1);
                DataPush.add((byte) 0X82);
                DataPush.add((byte) 0X00);
                DataPush.add((byte) 32);
                break;

            default:
                status = 0xE0100007L;
                return status;
        }

        DataPush.addAll(encodedData);
        // Only the RSA-2048 body of 8 + 256 = 264 bytes goes past 255 and gets the three-byte Lc;
        // the others use lengthBytes, which is 1.
        builder.setApdu(Head, ApduUtil.lengthBytes(DataPush.size(), DataPush.size() > 0xFF ? 3 : lengthBytes), DataPush);

        ByteResult outcome = new ByteResult();
        ByteResult sw = new ByteResult();

        long result = reader.SendApdu(builder.build(), outcome, sw);

        if (0 != result) {
            status = result;
            return status;
        }

        int word;
        if ((word = ApduUtil.toWord(sw.arrData)) != 0X9000) {
            status = word | 0XE0100000L;
            return status;
        }
        for (int i = 0; i < outcome.arrData.length; i++) {
            plainData.add(outcome.arrData[i]);
        }
        status = 0L;
        return status;

    }

    /**
     * Reads a stored public key from the file whose identifier is ulKeyIdx, starting at offset 2,
     * and unpacks it into publicKey. ulAlgoType and ulKeyIdx decide what is read and how it is
     * split.
     */
    @Override
    public long exportPublicKey(Constants.TEID_ASYMMERTIC_ALG ulAlgoType, int ulKeyIdx,
                                Constants.TEID_PUBLIC_KEY publicKey, int ulLen, Constants.TEID_ASYMMERTIC_ALG ulSubAlgAlgoType, Constants.TEID_EXPORT_PUBLICKEY_TYPE ulExportPubKeyType, Constants.TEID_HASH_ALG ulHashType, ArrayList<Byte> sign) {
        ArrayList<Byte> arrResponse = new ArrayList<Byte>();
        if (null == reader) {
            status = 0xE0130019L;
            return status;
        }

        status = 0xE0100001L;
        if (!checkKeyId(ulKeyIdx)) {
            return status;
        }

        // iLen is the byte count read: 0x84 = 132 is a 128-byte modulus plus a 4-byte exponent,
        // 0xA4 = 164 is 160 + 4, 0x104 = 260 is 256 + 4, and SM2 reads 0x42 = 66 bytes.
        int iLen;
        switch (ulAlgoType) {
            case TEID_ALG_RSA1024:
                iLen = 0x84;
                break;

            case TEID_ALG_RSA1280:
                iLen = 0xA4;
                break;

            case TEID_ALG_RSA2048:
                iLen = 0x104;
                break;

            case TEID_ALG_SM2:
                iLen = 0x42;
                break;

            default:
                status = 0xE0100007L;
                return status;

        }

        // readFileData selects file ulKeyIdx and reads in 240-byte chunks, so 260 bytes take two
        // commands. On failure the status field is returned: it holds readFileData's reader or
        // card error, or still 0xE0100001 when only the offset check failed.
        if (0L != readFileData(ulKeyIdx, 2, iLen, arrResponse)) {
            return status;
        }
        publicKey.ulAlg = ulAlgoType;

        switch (ulAlgoType) {
            case TEID_ALG_RSA1024:
            case TEID_ALG_RSA1280:
            case TEID_ALG_RSA2048:
                // modulus followed by a 4-byte exponent
                for (int i = 0; i < iLen - 4; i++) {
                    // For RSA-1024, response bytes 0-127 fill uchM and bytes 128-131 fill
                    // uchE[0..3], because i + 4 - iLen maps 128 to 0. uchM and uchE must already
                    // be allocated at least that long.
                    publicKey.uchM[i] = arrResponse.get(i);
                }
                for (int i = iLen - 4; i < iLen; i++) {
                    publicKey.uchE[i + 4 - iLen] = arrResponse.get(i);
                }

                break;

            case TEID_ALG_SM2:
                for (int i = 0; i < iLen; i++) {
                    // SM2 copies all 66 bytes into S, which must hold at least 66.
                    publicKey.S[i] = arrResponse.get(i);
                }
                break;

            default:
                status = 0xE0100007L;
                return status;
        }
        status = 0L;
        return status;

    }

    /**
     * Loads a symmetric key with 80 4A. The variable named CLA holds the value sent in P1, the
     * algorithm code (SM1 01, SSF33 02, DES 04, TDES 05, TDES-192 06, AES 07, FF for
     * TEID_ALG_0XFF), while the bits gathered in p1 end up in P2. ulKeyIdx 0 sends plainData as a
     * bare key. Any other value sends it together with asymmetric key index ulKeyIdx, typed by
     * ulSubAlgoType, and sets the 0x80 bit.
     */
    @Override
    public long importSymmetricKey(ArrayList<Byte> plainData,
                                Constants.TEID_SYMMERTIC_ALG ulAlgoType, int ulKeyIdx, Constants.TEID_END_ORDER ulOrder, UaiInfo.IntResult keyIndex, Constants.TEID_ASYMMERTIC_ALG ulSubAlgoType) {

        if (null == reader) {
            status = 0xE0130019L;
            return status;
        }

        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        status = 0xE0100001L;
        int iLen = 0;
        byte p1 = 0;
        byte p2;
        byte CLA;
        int btLc = 0;
        ArrayList<Byte> arrInput = new ArrayList<Byte>();
        boolean encrypted = false;

        if (ulKeyIdx == 0) {
            encrypted = false;
        } else {
            encrypted = true;
        }

        // checkKeyId applies only to the nonzero-index form, so index 0 never reaches it.
        if (encrypted && !checkKeyId(ulKeyIdx)) {
            return status;
        }
        switch (ulAlgoType) {
            case TEID_ALG_SM1:
            case TEID_ALG_SM1_16:

                CLA = 0x01;
                iLen = 16;
                break;

            case TEID_ALG_SSF33:
                CLA = 0x02;
                iLen = 16;
                break;

            case TEID_ALG_TDES:
                CLA = 0x05;
                iLen = 16;
                break;

            case TEID_ALG_DES:
                CLA = 0x04;
                iLen = 8;
                break;

            case TEID_ALG_TDES_192:
                CLA = 0x06;
                iLen = 24;
                break;

            case TEID_ALG_AES:
                CLA = 0x07;
                iLen = 16;
                break;

            case TEID_ALG_0XFF:
                CLA = (byte) (0xFF);
                iLen = 0;
                break;

            default:
                status = 0xE0100007L;
                return status;
        }
        // P2 bit layout: 0x80 for a nonzero ulKeyIdx, 0x60 for RSA-2048 or 0x20 for SM2 (RSA-1024
        // adds nothing), 0x10 for big-endian order, and low bits from the switch below. Example:
        // SM2 with big order gives 0x80 | 0x20 | 0x10 = 0xB0, and then 0xB1.
        if (encrypted) {
            p1 |= 0x80;
        }

        if (encrypted) {
            switch (ulSubAlgoType) {
                case TEID_ALG_RSA2048:
                    p1 |= 0x60;

                    break;
                case TEID_ALG_RSA1024:

                    break;
                case TEID_ALG_SM2:
                    p1 |= 0x20;
                    break;

                default:
                    status = 0xE0100007L;
                    return status;
            }
        }
        // common p1 ends

        if (ulOrder == null) {
            status = 0xE0100005L;
            return status;
        }

        // The null check above is needed because a switch on a null enum throws
        // NullPointerException. TEID_SMALL_ORDER leaves the 0x10 bit clear.
        switch (ulOrder) {

            case TEID_BIG_ORDER:
                p1 |= 0x10;
                break;

            case TEID_SMALL_ORDER:
                break;

            default:
                status = 0xE0100005L;
                return status;

        }

        switch (ulAlgoType) {

            case TEID_ALG_0XFF:
                // For TEID_ALG_0XFF the low three bits of P2 come from keyIndex.iResult,
                // which is used here as an input selector, not as an IV. The other algorithms
                // always set bit 0 of P2.
                p2 = (byte) (p1 | (keyIndex.iResult & 0x07));
                break;

            default:
                p2 = (byte) (p1 | 0x01);
                break;
        }

        // The nonzero-index body is C2 02, the key index high then low byte, tag C1 with a BER
        // length, and then plainData, as in asymmetricSign.
        if (encrypted) {

            switch (ulSubAlgoType) {
                case TEID_ALG_RSA1024:

                    btLc = (byte) 0x87;
                    arrInput.add((byte) 0XC2);
                    arrInput.add((byte) 0X02);
                    arrInput.add((byte) (ulKeyIdx >> 8));
                    arrInput.add((byte) ulKeyIdx);
                    arrInput.add((byte) 0XC1);
                    arrInput.add((byte) 0X81);
                    arrInput.add((byte) 0X80);
                    arrInput.addAll(plainData);

                    break;

                case TEID_ALG_RSA2048:

                    // 264 is over 255, so this body gets the three-byte Lc and the two-byte Le
                    // below.
                    btLc = 0x108;
                    arrInput.add((byte) 0XC2);
                    arrInput.add((byte) 0X02);
                    arrInput.add((byte) (ulKeyIdx >> 8));
                    arrInput.add((byte) ulKeyIdx);
                    arrInput.add((byte) 0XC1);
                    arrInput.add((byte) 0X82);
                    arrInput.add((byte) 0X01);
                    arrInput.add((byte) 0X00);
                    arrInput.addAll(plainData);
                    break;

                case TEID_ALG_SM2:
                    btLc = (byte) (iLen + 0x68);
                    arrInput.add((byte) 0XC2);
                    arrInput.add((byte) 0X02);
                    arrInput.add((byte) (ulKeyIdx >> 8));
                    arrInput.add((byte) ulKeyIdx);
                    arrInput.add((byte) 0XC1);
                    arrInput.add((byte) 0X82);
                    // SM2 writes the actual plainData length in two bytes, for example 82 00 70
                    // for 112 bytes.
                    arrInput.add((byte) (plainData.size() >> 8));
                    arrInput.add((byte) plainData.size());
                    arrInput.addAll(plainData);
                    break;

                default:
                    status = 0xE0100007L;
                    return status;

            }

        } else {
            // A bare key must have exactly iLen bytes, for example 16 for AES or 8 for DES.
            // TEID_ALG_0XFF has iLen 0, so it needs an empty list and sends no body.
            if (iLen != plainData.size()) {
                status = 0xE0100006L;
                return status;
            }
            if (ulAlgoType != Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
                // The bare body is C1, the key length and then the key, so an AES key gives Lc 2 +
                // 16 = 18.
                arrInput.add((byte) 0XC1);
                arrInput.add((byte) iLen);
                btLc = (byte) (iLen + 2);
                arrInput.addAll(plainData);
            }
        }
        // The last argument is the Le field, zero-filled: one byte normally, and two bytes when
        // the three-byte Lc form is used.
        builder.setApdu((byte) 0x80, (byte) 0x4A, CLA, p2, ApduUtil.lengthBytes(btLc, btLc > 0xFF ? 3 : lengthBytes), arrInput, new byte[btLc > 0xFF ? 2 : 1]);

        ByteResult outcome = new ByteResult();
        ByteResult sw = new ByteResult();
        long result = reader.SendApdu(builder.build(), outcome, sw);

        if (0 != result) {

            status = result;
            return status;
        }

        int word;

        if ((word = ApduUtil.toWord(sw.arrData)) != 0X9000) {
            status = word | 0XE0100000L;
            return status;
        }
        // keyIndex doubles as an output: it is reset to 0 here, then set to the response
        // value plus one. For TEID_ALG_0XFF it stays 0, so a caller reusing the object gets
        // selector 0 on the next call.
        keyIndex.iResult = 0;
        if (ulAlgoType != Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
            if (outcome.arrData != null) {
                keyIndex.iResult = ApduUtil.toInt(outcome.arrData);
            }
            // The +1 makes the returned slot one-based. readSymmetricKey and encryptData both
            // subtract 1 before sending it, so the two ends stay consistent.
            keyIndex.iResult += 1;
        }

        status = 0L;

        return status;

    }

    /**
     * Reads back key slot ulKeyIdx with 80 D8. P1 is the algorithm code from the same table as
     * importSymmetricKey, and P2 is the zero-based slot. TEID_ALG_0XFF is not accepted here.
     * pbyEncryptedKey is cleared first and then receives the response without its first two bytes.
     */
    @Override
    public long readSymmetricKey(int ulKeyIdx, Constants.TEID_SYMMERTIC_ALG ulSymAlgType, ArrayList<Byte> pbyEncryptedKey) {
        if (reader == null) {
            status = 0xE0130019L;
            return 0xE0130019L;
        }
        byte Tmp;
        byte p1, p2;
        status = 0xE0100001L;
        int iLen = 0;
        byte CLA;
        if (pbyEncryptedKey == null || ulSymAlgType == null) {
            status = 0xE0100005L;
            return status;
        }
        if (pbyEncryptedKey.size() > 0)

        {
            pbyEncryptedKey.clear();
        }

        // checkIndex from the base class sees only the low three bits of ulKeyIdx.
        if (!checkIndex(ulKeyIdx & 0x07)) {
            return status;
        }
        switch (ulSymAlgType) {
            case TEID_ALG_SM1:
            case TEID_ALG_SM1_16:
                CLA = 0x01;
                iLen = 16;
                break;
            case TEID_ALG_SSF33:
                CLA = 0x02;
                iLen = 16;
                break;
            case TEID_ALG_TDES:
                CLA = 0x05;
                iLen = 16;
                break;
            case TEID_ALG_DES:
                CLA = 0x04;
                iLen = 8;
                break;
            case TEID_ALG_TDES_192:
                CLA = 0x06;
                iLen = 24;
                break;
            case TEID_ALG_AES:
                CLA = 0x07;
                iLen = 16;
                break;
            default:
                status = 0xE0100007L;
                return status;
        }
        p1 = 0x00;
        // Example: ulKeyIdx 3 gives P2 2, and ulKeyIdx 0 wraps to (0 - 1) & 7 = 7.
        Tmp = (byte) ((ulKeyIdx - 1) & 0x07);
        p2 = (byte) (p1 | Tmp);

        ArrayList<Byte> buffer = new ArrayList<>();
        buffer.add((byte) 0x80);
        buffer.add((byte) 0xD8);
        buffer.add((byte) CLA);
        buffer.add((byte) p2);
        // The fifth header byte is Le, the key length plus two, for example 18 for AES; the
        // command has no body.
        buffer.add((byte) (iLen + 2));
        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        builder.setApdu(buffer);
        ByteResult outcome = new ByteResult();
        ByteResult sw = new ByteResult();
        long result = reader.SendApdu(builder.build(), outcome, sw);

        if (0 != result) {
            status = result;
            return status;
        }
        int word;
        if ((word = ApduUtil.toWord(sw.arrData)) != 0X9000) {
            status = word | 0XE0100000L;
            return status;
        }
        // the first two bytes of the response are skipped
        byte[] tmparr = Arrays.copyOfRange(outcome.arrData, 2, outcome.arrData.length);
        for (int i = 0; i < tmparr.length; i++) {
            pbyEncryptedKey.add(tmparr[i]);
        }
        return 0L;
    }

    /**
     * Splits pucPlainData into blocks, runs them through sendCipherBlock and appends each block's
     * result to pucOutputData, which is not cleared. Block size is 16 for SM1_16 and SSF33 and 8
     * for DES, TDES and TDES_192; other algorithms return 0xE0100007, and modes other than ECB and
     * CBC return 0xE0100005.
     */
    @Override
    public long encryptData(boolean bEncrypt, Constants.TEID_SYMMERTIC_ALG ucAlgoType, int ucKeyIdx, Constants.TEID_SYMMERTIC_MODE ucWorkMode, ArrayList<Byte> WorkInitVector, ArrayList<Byte> pucPlainData, ArrayList<Byte> pucOutputData) {

        ArrayList<Byte> iv = null;
        int iBlockSize;
        ArrayList<Byte> KeyData = new ArrayList<>();
        status = 0xE0100001L;

        switch (ucAlgoType) {
            case TEID_ALG_SM1_16: {
                iBlockSize = 16;
                break;
            }

            case TEID_ALG_SSF33: {
                iBlockSize = 16;
                break;
            }
            case TEID_ALG_TDES: {

                iBlockSize = 8;
                break;
            }

            case TEID_ALG_DES: {

                iBlockSize = 8;
                break;
            }

            case TEID_ALG_TDES_192: {

                iBlockSize = 8;
                break;
            }

            default:
                status = 0xE0100007L;
                return status;
        }
        switch (ucWorkMode) {

            case TEID_MODE_ECB:
            case TEID_MODE_CBC: {
                if (WorkInitVector != null && WorkInitVector.size() > 0) {
                    // iv stays null for an empty vector, so the first block of a multi-block run
                    // then carries no IV bytes.
                    iv = WorkInitVector;
                }
                // The caller's one-based slot, as returned by importSymmetricKey, becomes the
                // card's zero-based one, and the same value is used for every block.
                ucKeyIdx = ucKeyIdx - 1;
                int ulLen = pucPlainData.size();
                // Data of at most one block, an empty list included, goes in a single package 0
                // command, with WorkInitVector passed as given even when it is empty.
                if (ulLen <= iBlockSize) {

                    return sendCipherBlock(bEncrypt, ucKeyIdx, ucWorkMode, 0, pucPlainData, pucOutputData, WorkInitVector);
                }

                ArrayList<Byte> arrSendBlock = new ArrayList<>();
                int i = 0;

                // first block, sent with the key index and the IV
                for (i = 0; i < iBlockSize; i++) {
                    arrSendBlock.add(pucPlainData.get(i));
                }
                // A failure returns status as sendCipherBlock left it, and output from blocks
                // already sent stays in pucOutputData.
                if (sendCipherBlock(bEncrypt, ucKeyIdx, ucWorkMode, 1, arrSendBlock, KeyData, iv) != 0L) {
                    return status;
                }
                pucOutputData.addAll(KeyData);
                // KeyData is a scratch list reused for every block's reply and cleared after
                // copying, so replies do not pile up in it.
                KeyData.clear();
                ulLen = ulLen - iBlockSize;
                int ulRemain = ulLen;

                // middle blocks
                i = 1;
                // Example with 8-byte blocks: 20 bytes go as bytes 0-7 in package 1, 8-15 in
                // package 2 and 16-19 in package 3. 16 bytes have no middle block, since 8
                // remaining is not more than 8, and go as package 1 then package 3. No padding is
                // added to the last block.
                while (ulRemain > iBlockSize) {
                    arrSendBlock.clear();
                    for (int j = i * iBlockSize; j < (i * iBlockSize) + iBlockSize; j++) {
                        arrSendBlock.add(pucPlainData.get(j));

                    }

                    if (sendCipherBlock(bEncrypt, ucKeyIdx, ucWorkMode, 2, arrSendBlock, KeyData, null) != 0L) {
                        return status;
                    }
                    pucOutputData.addAll(KeyData);
                    KeyData.clear();
                    ulRemain = ulRemain - iBlockSize;
                    i++;
                }
                // last block
                arrSendBlock.clear();
                // i now counts the blocks already sent, so the last block starts at i * iBlockSize
                // and is ulRemain bytes long, between 1 and iBlockSize.
                for (int k = i * iBlockSize; k < (i * iBlockSize) + ulRemain; k++) {

                    arrSendBlock.add(pucPlainData.get(k));
                }
                if ((sendCipherBlock(bEncrypt, ucKeyIdx, ucWorkMode, 3, arrSendBlock, KeyData, null)) != 0L) {
                    return status;
                }
                pucOutputData.addAll(KeyData);
                status = 0L;
                break;
            }
            default: {
                status = 0xE0100005L;
                return status;
            }

        }
        return status;
    }

    /**
     * Sends one block with 80 FA, P1 the package number 0-3 and P2 the flags built below, and
     * appends the reply to uOutputData. Packages 0 and 1 carry 00 00, the two-byte key index and
     * the IV before the data, while packages 2 and 3 carry the data only.
     */
    @Override
    public long sendCipherBlock(boolean bEncrypt, int ucKeyIdx, Constants.TEID_SYMMERTIC_MODE ucWorkMode, int ucPackage, ArrayList<Byte> sourceData, ArrayList<Byte> uOutputData, ArrayList<Byte> iv) {
        if (null == reader) {
            status = 0xE0130019L;
            return status;
        }

        ApduBuilder builder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        status = 0xE0100001L;

        byte direction;
        int p2;

        if (bEncrypt) {
            direction = (byte) 0X0;

        } else {
            direction = (byte) 0X80;
        }
        // For packages 0 and 1, P2 is 0x40 plus 0x80 when decrypting. Packages 2 and 3 use 0
        // whatever the direction, so the direction bit appears only in the first command of a run.
        switch (ucPackage) {
            case 0: // 仅仅发送一块数据
            case 1:
                p2 = direction | 0x40;
                break; // 多块数据发送，第一块数据

            case 2:
            case 3: // 多块数据发送，中间和最后一块数据
                p2 = 0;
                break;
            default:
                status = 0xE0100005L;
                return status;
        }
        // CBC adds 0x01 on the first command, so decrypting a single CBC block gives P2 0x80 |
        // 0x40 | 0x01 = 0xC1. ECB drops any IV, so none is sent.
        switch (ucWorkMode) {
            case TEID_MODE_CBC: {
                if (ucPackage == 0 || ucPackage == 1) {
                    p2 |= 0x01;
                }
                break;
            }

            case TEID_MODE_ECB:

                iv = null;
                p2 = (byte) (p2 | 0X00);
                break;

            default:
                status = 0xE0100005L;
                return status;
        }

        ArrayList<Byte> SendData = new ArrayList<Byte>();
        // 发指令数据，不管是仅仅发送一块数据还是多块数据发送，分块后块大小没有超过255
        switch (ucPackage) {
            // 仅仅发送一块数据或多块数据发送的第一块数据
            case 0:
            case 1: {

                SendData.add((byte) 0x00);
                SendData.add((byte) 0x00);
                // The key index goes high byte first, so slot 3 from the caller of encryptData
                // arrives here as 2 and is sent as 00 02.
                SendData.add((byte) (ucKeyIdx >> 8));
                SendData.add((byte) ucKeyIdx);
                if (iv != null) {
                    SendData.addAll(iv);
                }
                SendData.addAll(sourceData);
                break;
            }
            // 多块数据发送中间和最后一块数据
            case 2:
            case 3: {

                SendData.addAll(sourceData);
                break;
            }
            // 未定义的发送指令格式
            default:
                status = 0xE0100005L;
                return status;
        }

        // 数据长度小于255
        builder.setApdu((byte) 0x80, (byte) 0xFA, (byte) ucPackage, (byte) p2, ApduUtil.lengthBytes(SendData.size(), lengthBytes), SendData);

        ByteResult outcome = new ByteResult();
        ByteResult sw = new ByteResult();

        long result = reader.SendApdu(builder.build(), outcome, sw);

        if (0 != result) {
            status = result;
            return status;
        }

        int word;

        if ((word = ApduUtil.toWord(sw.arrData)) != 0X9000) {
            status = word | 0XE0100000L;
            return status;
        }

        // Appended, not replaced; encryptData relies on this to collect each block's reply in
        // KeyData.
        for (int i = 0; i < outcome.arrData.length; i++) {
            uOutputData.add(outcome.arrData[i]);
        }


        status = 0L;
        return status;

    }

    /**
     * Passes true for encryption and reorders the arguments for encryptData, with iv becoming
     * WorkInitVector.
     */
    @Override
    public long encrypt(int ucKeyIdx, Constants.TEID_SYMMERTIC_MODE ucWorkMode, ArrayList<Byte> iv, Constants.TEID_SYMMERTIC_ALG ucAlgoType, ArrayList<Byte> pucPlainData, ArrayList<Byte> uOutputData) {
        return encryptData(true, ucAlgoType, ucKeyIdx, ucWorkMode, iv, pucPlainData, uOutputData);
    }

    /**
     * Same as encrypt but with the direction flag false, which sets bit 0x80 of P2 on the first
     * block.
     */
    @Override
    public long decrypt(int ucKeyIdx, Constants.TEID_SYMMERTIC_MODE ucWorkMode, ArrayList<Byte> iv, Constants.TEID_SYMMERTIC_ALG ucAlgoType, ArrayList<Byte> pucPlainData, ArrayList<Byte> uOutputData) {
        return encryptData(false, ucAlgoType, ucKeyIdx, ucWorkMode, iv, pucPlainData, uOutputData);
    }


}
