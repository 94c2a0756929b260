/*
 * Drives an eID card applet over APDUs sent through a CardReader: selecting the applet or files,
 * reading file data in chunks, fetching challenges, verifying and changing PINs, importing
 * symmetric keys, and RSA/SM2 signing, verifying and public-key export. Each operation builds its
 * command with ApduBuilder and sends it with reader.sendApdu. Any status word other than 9000
 * becomes 0xE0100000 OR'd with that word. Higher-level calls reuse lower ones: exportPublicKey and
 * readAbilityInfo go through readFileData, which selects the file first, and version 2.0 PIN
 * operations call getChallenge for the random value that drives their encryption or MAC. The state
 * shared across calls is the card's current selection, the limits set in the constructor, and the
 * inherited appInfo, whose version and apa pick the PIN scheme.
 */
package cn.telvotec.pin;

import cn.telvotec.apdu.CertFields;
import cn.telvotec.apdu.util.ApduBuilder;
import cn.telvotec.apdu.util.ApduUtil;
import cn.telvotec.apdu.util.Log2;
import cn.telvotec.secure.apdu.crypto.KeyHandle;
import cn.telvotec.apdu.util.hash.Sha1Hasher;
import cn.telvotec.apdu.util.hash.Sm3Hasher;
import cn.telvotec.secure.apdu.crypto.Sm4Cipher;
import cn.telvotec.secure.base.EidAppBase;
import cn.telvotec.apdu.types.ByteOrder;
import cn.telvotec.apdu.types.CipherAlg;
import cn.telvotec.apdu.types.CryptoInfo;
import cn.telvotec.apdu.types.FileInfo;
import cn.telvotec.apdu.types.KeyParams;
import cn.telvotec.apdu.types.PinRef;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.IntResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every public operation returns a long status: 0 on success, otherwise a local code or one built
 * from the card's status word. Outputs are written into objects the caller supplies.
 */
public final class EidPinHandler extends EidAppBase {

    /**
     * Sets the limits this handler works with. Every ApduBuilder in the class is created with
     * bufferSize, and lengthBytes of 1 gives single-byte Lc fields unless a method switches to the
     * extended form.
     */
    public EidPinHandler(CardReader reader) {
        super(reader);
        //---set defult data
        this.pinLenRange.min = 0x4;//minimum PIN length
        this.pinLenRange.max = 0xC;//maximum PIN length
        // 0x7FFF is the largest offset whose high byte, sent as P1 of READ BINARY in readFileData,
        // keeps its top bit clear.
        this.maxOffset = 0x7FFF;
        // Key ids are sent as two bytes, high byte first, so 0xFFFF is the widest value they can
        // carry.
        this.maxKeyId = 0xFFFF;
        this.lengthBytes = 1;
        this.bufferSize = 0x00001000;
        // readFileData asks for at most 240 bytes per READ BINARY, so larger reads are split into
        // several commands.
        this.chunkSize = 0xF0;
    }

    /**
     * Signs dataIn with the card key keyIndex. The input must be exactly the block size of the
     * chosen algorithm: 128, 160 or 256 bytes for RSA, or 32 for SM2. The card's response bytes
     * are appended to dataOut, which is not cleared first. A size mismatch returns 0xE0100006, and
     * any other algorithm returns 0xE0100007.
     */
    @Override
    public long asymmetricSign(FileInfo crypto, int keyIndex, ArrayList<Byte> dataIn, ArrayList<Byte> dataOut) {
        if (this.reader == null) {
            return 0xE0130019L;
        }
        ApduBuilder apduBuilder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        long ret = 0;

        // A rejected key id returns checkKeyId's code before anything is sent.
        if (0 != (ret = this.checkKeyId(keyIndex))) {
            return ret;
        }

        // The header stays all zero only until a case below fills it; the default case returns
        // before it is used.
        byte[] apduHeader = new byte[4];
        apduHeader[0] = 0;
        apduHeader[1] = 0;
        apduHeader[2] = 0;
        apduHeader[3] = 0;
        ArrayList<Byte> data = new ArrayList<Byte>();

        // Each case writes a key-id field tagged C2 (length 02, then id high and low byte, so id
        // 0x0102 becomes 01 02) and a tag C1 whose length bytes match the required input size. P2
        // selects the RSA size: 00 for 1024, 01 for 1280, 02 for 2048.
        switch (crypto) {
            case TEID_ALG_RSA1024:
                if (128 != dataIn.size()) {
                    return 0xE0100006L;
                }
                apduHeader[0] = (byte) 0x80;
                apduHeader[1] = 0x48;
                apduHeader[2] = 0x40;
                apduHeader[3] = 0x00;
                data.add((byte) 0xC2);
                data.add((byte) 0x02);
                data.add((byte) (keyIndex >> 8));
                data.add((byte) keyIndex);
                // 81 80 is the long-form length for 128 bytes, the same size checked above.
                data.add((byte) 0xC1);
                data.add((byte) 0x81);
                data.add((byte) 0x80);
                break;
            case TEID_ALG_RSA1280:
                if (160 != dataIn.size()) {
                    return 0xE0100006L;
                }
                apduHeader[0] = (byte) 0x80;
                apduHeader[1] = 0x48;
                apduHeader[2] = 0x40;
                apduHeader[3] = 0x01;
                data.add((byte) 0xC2);
                data.add((byte) 0x02);
                data.add((byte) (keyIndex >> 8));
                data.add((byte) keyIndex);
                // 81 A0 encodes 160, matching the RSA-1280 input size.
                data.add((byte) 0xC1);
                data.add((byte) 0x81);
                data.add((byte) 0xA0);
                break;
            case TEID_ALG_RSA2048:
                if (256 != dataIn.size()) {
                    return 0xE0100006L;
                }
                apduHeader[0] = (byte) 0x80;
                apduHeader[1] = 0x48;
                apduHeader[2] = 0x40;
                apduHeader[3] = 0x02;
                data.add((byte) 0xC2);
                data.add((byte) 0x02);
                data.add((byte) (keyIndex >> 8));
                data.add((byte) keyIndex);
                // 82 01 00 is a two-byte length of 256.
                data.add((byte) 0xC1);
                data.add((byte) 0x82);
                data.add((byte) 0x01);
                data.add((byte) 0x00);
                break;
            // SM2 uses a different instruction byte with P1 and P2 both 00, and 82 00 20 encodes
            // its 32-byte input.
            case TEID_ALG_SM2:
                if (32 != dataIn.size()) {
                    return 0xE0100006L;
                }
                apduHeader[0] = (byte) 0x80;
                apduHeader[1] = 0x4E;
                apduHeader[2] = 0x00;
                apduHeader[3] = 0x00;
                data.add((byte) 0xC2);
                data.add((byte) 0x02);
                data.add((byte) (keyIndex >> 8));
                data.add((byte) keyIndex);
                data.add((byte) 0xC1);
                data.add((byte) 0x82);
                data.add((byte) 0x00);
                data.add((byte) 0x20);
                break;
            default:
                return 0xE0100007L;
        }
        // For RSA-1024, the 7 prefix bytes plus 128 input bytes give 135 bytes, which fits a
        // single-byte Lc followed by a one-byte zero Le.
        data.addAll(dataIn);
        // RSA-2048 data (264 bytes) needs the extended form: Lc 00 xx xx and a two-byte Le.
        apduBuilder.setApdu(apduHeader, ApduUtil.encode(data.size(), data.size() > 0xFF ? 3 : lengthBytes), data, new byte[data.size() > 0xFF ? 2 : 1]);
        ByteResult recvData = new ByteResult();
        ByteResult recvSW = new ByteResult();
        if (0 != (ret = reader.sendApdu(apduBuilder.getApdu(), recvData, recvSW))) {
            return ret;
        }
        // The status word is read as an unsigned value, so a failure such as 6A86 becomes
        // 0xE0106A86.
        int sw = ApduUtil.toUnsigned(recvSW.data);
        switch (sw) {
            case 0x9000://操作成功
                break;
            default:
                return 0xE0100000L | sw;
        }
        // A success with no response body leaves dataOut unchanged.
        if (null != recvData.data) {
            for (int i = 0; i < recvData.data.length; i++) {
                dataOut.add(recvData.data[i]);
            }
        }
        return 0;
    }

    /**
     * Reads the public key of keyIndex from file id keyIndex at offset 2, with a length set by the
     * algorithm, and copies it into publicKey. For RSA, the last four bytes go to publicKey.tail
     * and the rest to publicKey.body. SM2 fills publicKey.publicKey with all 64 bytes. The target
     * arrays are written by index, so they must already be large enough.
     */
    @Override
    public long exportPublicKey(FileInfo gentype, int keyIndex, CryptoInfo publicKey, int privateKeyIndex, FileInfo gentypePrivate, KeyParams params, HashAlg hash, ArrayList<Byte> encryptedPrimaryKey) {
        if (reader == null) {
            return 0xE0130019L;
        }
        ArrayList<Byte> fileData = new ArrayList<>();
        long ret = 0;
        if (0 != (ret = checkKeyId(keyIndex))) {
            return ret;
        }
        int length;
        switch (gentype) {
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
                length = 64;
                break;
            default:
                return 0xE0100007L;
        }
        // readFileData selects keyIndex as the file id before reading.
        if (0 != (ret = readFileData(keyIndex, 0x0002, length, fileData))) {
            return ret;
        }
        switch (gentype) {
            case TEID_ALG_RSA1024:
            case TEID_ALG_RSA1280:
            case TEID_ALG_RSA2048:
                // For RSA-2048, bytes 0..255 go to body and bytes 256..259 go to tail[0..3].
                for (int i = 0; i < length - 4; i++) {
                    publicKey.body[i] = fileData.get(i);
                }
                for (int i = length - 4; i < length; i++) {
                    publicKey.tail[i + 4 - length] = fileData.get(i);
                }
                break;
            case TEID_ALG_SM2:
                for (int i = 0; i < length; i++) {
                    publicKey.publicKey[i] = fileData.get(i);
                }
                break;
            default:
                return 0xE0100007L;
        }
        return 0;
    }
    
    /**
     * Loads a symmetric key onto the card with one 80 4A command. P1 names the algorithm, and P2
     * carries the byte order plus a three-bit field. inData must be exactly the key length of the
     * algorithm, which is zero bytes for TEID_ALG_0XFF. For every other algorithm, intResult
     * receives the integer parsed from the card's reply plus one.
     */
    @Override
    public long importSymmetricKey(ArrayList<Byte> inData, CipherAlg alg, int keyId, ByteOrder byteOrder, IntResult intResult, FileInfo mode) {
        if(this.reader==null){
            return 0xE0130019L;
        }
        ApduBuilder apduBuilder=new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        int P1;
        int length;
        int P2;
        byte lc=0;
        ArrayList<Byte> data=new ArrayList<>();
        switch(alg){
            case TEID_ALG_0XFF:
                P1=0xFF;
                length=0;
                break;
            case TEID_ALG_SSF33:
                P1=0x02;
                length=16;
                break;
            case TEID_ALG_DES:
                P1=0x04;
                length=8;
                break;
            case TEID_ALG_TDES:
                P1=0x05;
                length=16;
                break;
            case TEID_ALG_TDES_192:
                P1=0x06;
                length=24;
                break;
            default:
                return 0xE0100007L;
        }
        // A null order is rejected here because a switch on a null enum would throw.
        if(byteOrder==null)
            return 0xE0100005L;
        switch(byteOrder){
            case TEID_BIG_ORDER:
                P2=0x10;
                break;
            case TEID_LITTLE_ORDER:
                P2=0x00;
                break;
            default: 
                return 0xE0100005L;
        }
        // The low three bits of P2 come from the caller's intResult for TEID_ALG_0XFF and are 1
        // otherwise. For example, TDES in big-endian order gives P2 = 0x10 | 1 = 0x11.
        switch(alg){
            case TEID_ALG_0XFF:
                P2|=intResult.result & 7;
                break;
            default:
                P2|=1;
        }
        // The size is checked after the algorithm and order, so an unknown algorithm reports
        // 0xE0100007 before any size error.
        if(length!=inData.size())
            return 0xE0100006L;
        // The key travels as C1, its length, then the key bytes, so a 16-byte TDES key gives Lc
        // 0x12. For TEID_ALG_0XFF, data stays empty and Lc stays 0.
        if(alg!=CipherAlg.TEID_ALG_0XFF){
            data.add((byte)0xC1);
            data.add((byte)length);
            data.addAll(inData);
            lc=(byte)(length+2);
        }
        // The trailing zero byte is the Le, letting the card return the value parsed below.
        apduBuilder.setApdu((byte)0x80, (byte)0x4A, (byte)P1, (byte)P2, ApduUtil.encode(lc, lengthBytes), data, (byte) 0x00);
        ByteResult recvData=new ByteResult();
        ByteResult recvSW=new ByteResult();
        long ret;
        if(0 != (ret = this.reader.sendApdu(apduBuilder.getApdu(), recvData, recvSW))){
            return ret;
        }
        int sw=ApduUtil.toUnsigned(recvSW.data);
        switch(sw){
            case 0x9000:
                break;
            default:
                if(alg.equals(CipherAlg.TEID_ALG_0XFF)){// 重新发送，带1字节长度域
                    // The retry is rebuilt from scratch with only the header and a one-byte zero
                    // field. If it also fails, the second status word is the one returned.
                    apduBuilder=new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
                    apduBuilder.setApdu((byte)0x80, (byte)0x4A, (byte)P1, (byte)P2, new byte[1]);
                    if(0 != (ret = this.reader.sendApdu(apduBuilder.getApdu(), recvData, recvSW))){
                        return ret;
                    }
                    sw=ApduUtil.toUnsigned(recvSW.data);
                    if(sw==0x9000)
                        break;
                }
                return 0xE0100000L | sw;
        }
        // Reset before parsing, so a reply with no data yields exactly 1 after the increment
        // below.
        intResult.result = 0;        
        if (!alg.equals(CipherAlg.TEID_ALG_0XFF)) {
            if (null != recvData.data) {
                try {
                    intResult.result = ApduUtil.parseInt(recvData.data);
                } catch (IllegalArgumentException ex) {
                    // A reply that parseInt cannot read is reported as 0xE010001F.
                    return 0xE010001FL;
                }
            }
            // For example, a reply parsed as 4 leaves intResult.result at 5.
            intResult.result++;
        }
        return 0;
    }

    /**
     * Sends data together with key id index to the card for verification and appends any response
     * bytes to blob. Required sizes are 128, 160 or 256 bytes for RSA and 96 for SM2. Unlike
     * signing, the key-id field uses tag C0.
     */
    @Override
    public long asymmetricVerify(FileInfo alg, int index, ArrayList<Byte> data, ArrayList<Byte> blob) {

        if (reader == null) {
            return 0xE0130019L;
        }
        ApduBuilder apduBuilder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        long ret = 0;

        if (0 != (ret = this.checkKeyId(index))) {
            return ret;
        }

        byte[] apduHeader = new byte[4];
        apduHeader[0] = 0;
        apduHeader[1] = 0;
        apduHeader[2] = 0;
        apduHeader[3] = 0;
        // SM2 commands go out without a Le byte, while every RSA case requests a response.
        boolean havelc = true;
        ArrayList<Byte> data1 = new ArrayList<Byte>();

        // Verification uses INS 46 with the same P2 size code as signing, and SM2 uses 4C with P1
        // and P2 both 00.
        switch (alg) {
            case TEID_ALG_RSA1024:
                if (128 != data.size()) {
                    return 0xE0100006L;
                }
                apduHeader[0] = (byte) 0x80;
                apduHeader[1] = 0x46;
                apduHeader[2] = 0x40;
                apduHeader[3] = 0x00;
                data1.add((byte) 0xC0);
                data1.add((byte) 0x02);
                data1.add((byte) (index >> 8));
                data1.add((byte) index);
                data1.add((byte) 0xC1);
                data1.add((byte) 0x81);
                data1.add((byte) 0x80);
                break;
            case TEID_ALG_RSA1280:
                if (160 != data.size()) {
                    return 0xE0100006L;
                }
                apduHeader[0] = (byte) 0x80;
                apduHeader[1] = 0x46;
                apduHeader[2] = 0x40;
                apduHeader[3] = 0x01;
                data1.add((byte) 0xC0);
                data1.add((byte) 0x02);
                data1.add((byte) (index >> 8));
                data1.add((byte) index);
                data1.add((byte) 0xC1);
                data1.add((byte) 0x81);
                data1.add((byte) 0xA0);
                break;
            case TEID_ALG_RSA2048:
                if (256 != data.size()) {
                    return 0xE0100006L;
                }
                apduHeader[0] = (byte) 0x80;
                apduHeader[1] = 0x46;
                apduHeader[2] = 0x40;
                apduHeader[3] = 0x02;
                data1.add((byte) 0xC0);
                data1.add((byte) 0x02);
                data1.add((byte) (index >> 8));
                data1.add((byte) index);
                data1.add((byte) 0xC1);
                data1.add((byte) 0x82);
                data1.add((byte) 0x01);
                data1.add((byte) 0x00);
                break;
            // 82 00 60 is the length 96 that the size check enforces.
            case TEID_ALG_SM2:
                if (96 != data.size()) {
                    return 0xE0100006L;
                }
                apduHeader[0] = (byte) 0x80;
                apduHeader[1] = 0x4C;
                apduHeader[2] = 0x00;
                apduHeader[3] = 0x00;
                data1.add((byte) 0xC0);
                data1.add((byte) 0x02);
                data1.add((byte) (index >> 8));
                data1.add((byte) index);
                data1.add((byte) 0xC1);
                data1.add((byte) 0x82);
                data1.add((byte) 0x00);
                data1.add((byte) 0x60);
                havelc = false;
                break;
            default:
                return 0xE0100007L;
        }
        data1.addAll(data);
        // RSA-2048 (8 + 256 = 264 bytes) takes the extended Lc and a two-byte Le, while the
        // smaller RSA cases use one byte each.
        if (havelc) {
            apduBuilder.setApdu(apduHeader, ApduUtil.encode(data1.size(), data1.size() > 0xFF ? 3 : lengthBytes), data1, new byte[data1.size() > 0xFF ? 2 : 1]);
        } else {
            // SM2 totals 8 + 96 = 104 bytes, which fits a one-byte Lc.
            apduBuilder.setApdu(apduHeader, ApduUtil.encode(data1.size(), lengthBytes), data1);
        }
        ByteResult recvData = new ByteResult();
        ByteResult recvSW = new ByteResult();
        if (0 != (ret = reader.sendApdu(apduBuilder.getApdu(), recvData, recvSW))) {
            return ret;
        }
        int sw = ApduUtil.toUnsigned(recvSW.data);
        switch (sw) {
            case 0x9000://操作成功
                break;
            default:
                return 0xE0100000L | sw;
        }
        // An empty success response leaves blob untouched.
        if (null != recvData.data) {
            for (int i = 0; i < recvData.data.length; i++) {
                blob.add(recvData.data[i]);
            }
        }
        return 0;
    }

    /**
     * Copies the limits set in the constructor into the caller's object and always returns 0.
     */
    @Override
    public long getPinLenRange(PinLenRange plrange) {
        plrange.max = this.pinLenRange.max;
        plrange.min = this.pinLenRange.min;
        return 0;
    }

    /**
     * Checks pin against the card with VERIFY (00 20). On version 2.0 cards, the first attempt
     * encrypts a card challenge under a key derived from the PIN hash (SHA-1 with 3DES when apa is
     * 00, SM3 with SM4 when apa is 01) and uses P1 01. Other versions send the packed PIN with P1
     * 00. A 6A86 reply triggers one resend of the packed PIN with P2 81. When result is not null,
     * it reports a lock or the remaining tries.
     */
    @Override
    public long verifyPin(PinRef pinFile, String pin, PinResult result) {

        if (this.reader == null) {
            return 0xE0130019L;
        }
        if (pinFile == null || pin == null) {
            return 0xE0130005L;
        }
        long ret = 0;
        // The length is checked on the raw string, before any F pad is added.
        if (0 != (ret = this.checkPinLength(pin.length()))) {
            return ret;
        }
        // Cleared up front so that a success or an unrelated error leaves no stale lock flag or
        // retry count.
        if (null != result) {
            result.isLock = false;
            result.retryNum = 0;
        }
        int P1;
        // PIN digits are packed two per byte, and an odd count is padded with F, so 12345 becomes
        // 12 34 5F.
        String tpin = new String(pin);        
        if(tpin.length() % 2 == 1)
            tpin+="F";
        byte[] byPIN=ApduUtil.hexToBytes(tpin);
        byte[] encryptByPIN=null;
        if(appInfo.version.isVer2_0()){
            P1 = 0x01;
            ArrayList<Byte> randomData = new ArrayList<>();
            if (appInfo.apa.getValue().equals("00")) { // 计算密码的SHA1，以其派生的3DES密钥加密随机数
                Sha1Hasher hash = new Sha1Hasher();
                hash.reset();
                hash.update(ApduUtil.hexToBytes(tpin));
                byte[] pinHash = hash.digest();
                // The SHA-1 digest is 20 bytes, and only the first 16 form the key.
                byte[] keySp = new byte[16];
                System.arraycopy(pinHash, 0, keySp, 0, 16);
                if (0 != (ret = this.getChallenge(8, randomData))) {
                    return ret;
                }
                byte[] access3DesData=ApduUtil.toBytes(randomData);
                byte[] finalKtData = new byte[24];  // 算密码的最终密钥
                Arrays.fill(finalKtData, (byte)0);
                System.arraycopy(keySp, 0, finalKtData, 0, 16); // 24字节密钥 = 前16字节 + 前8字节
                System.arraycopy(keySp, 0, finalKtData, 16, 8);
                try {
                    encryptByPIN=KeyHandle.encrypt(access3DesData, finalKtData);
                } catch (Exception ex) {
                    Log2.log("encryptBytes: " + ex.getMessage());
                }
            }else if (appInfo.apa.getValue().equals("01")){ // 计算密码的SM3，以其前16字节作SM4密钥加密随机数
                Sm3Hasher hash=new Sm3Hasher();
                hash.reset();                                       // 计算密码的SM3
                hash.update(ApduUtil.hexToBytes(tpin));
                byte[] byPinSm3 = new byte[32];
                hash.digestInto(byPinSm3);
                byte[] keySp = new byte[16];                        // 计算密码的SM3前16字节密钥
                System.arraycopy(byPinSm3, 0, keySp, 0, 16);
                if (0 != (ret = this.getChallenge(16, randomData))) {   // 读出16字节随机数
                    return ret;
                }
                byte[] SM4Data=ApduUtil.toBytes(randomData);
                // The SM4 key is the first 16 of the 32 SM3 bytes, and the 16-byte challenge is
                // exactly one SM4 block.
                Sm4Cipher cipher=Sm4Cipher.getInstance();
                cipher.init(keySp);
                encryptByPIN=cipher.encrypt(SM4Data);
            }
        }else{
            // Versions other than 2.0 send the packed PIN bytes themselves, for example 3 bytes
            // for a 5- or 6-digit PIN.
            P1 = 0x00;
            encryptByPIN=byPIN;
        }                
        // Lc is the one-byte length of whichever payload was chosen above.
        byte[] lc=new byte[]{(byte)encryptByPIN.length};
        ApduBuilder apduBuilder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        apduBuilder.setApdu((byte)0x00,(byte)0x20,(byte)P1, (byte)0x00, lc, encryptByPIN);
        ByteResult recvData = new ByteResult();
        ByteResult recvSW = new ByteResult();
        if (0 != (ret = this.reader.sendApdu(apduBuilder.getApdu(), recvData, recvSW))) {
            return ret;
        }
        int sw = ApduUtil.toUnsigned(recvSW.data);
        switch (sw) {
            case 0x9000://操作成功
                break;
            default:
                if ((sw&0x0000FFFF) == 0x6A86) {// 参数错误，改用明文PIN及P2=0x81重发
                    apduBuilder.setApdu((byte)0x00,(byte)0x20,(byte)0x00, (byte)0x81, new byte[]{(byte)byPIN.length}, byPIN);
                    if (0 != (ret = this.reader.sendApdu(apduBuilder.getApdu(), recvData, recvSW))) {
                        return ret;
                    }
                    // The retry's status replaces the first one for all checks below.
                    sw = ApduUtil.toUnsigned(recvSW.data);
                }
                if ((sw&0x0000FFFF) == 0x9000) {
                    break;
                }
                if (null != result) {
                    // 6983 and 6984 mark the PIN as locked. 63Cx reports x tries left, so 63C2
                    // sets retryNum to 2, and 63C0 sets 0 and also marks a lock.
                    switch (sw&0x0000FFFF) {
                        case 0x6983:
                        case 0x6984:
                            result.isLock = true;
                            break;
                        default:
                            if ((sw&0x0000FFF0) == 0x63C0) {
                                result.retryNum = sw & 0x0000000F;
                                if (result.retryNum == 0) {
                                    result.isLock = true;
                                }
                            }
                    }
                }
                // The returned code keeps the full status word, for example 0xE01063C2.
                return 0xE0100000L | sw;
        }
        return 0;
    }

    /**
     * Replaces oldPin with newPin using INS 5E with P1 01. On version 2.0 cards, CLA is 84 and the
     * data is the new PIN, prefixed by its byte count and encrypted under a key from the old PIN's
     * hash, followed by a 4-byte MAC over the command itself with a fresh challenge as IV. Other
     * versions use CLA 80 and send old PIN, FF and new PIN unencrypted. Status decoding and the
     * 6A86 retry follow verifyPin.
     */
    @Override
    public long changePin(PinRef pinFile, String oldPin, String newPin, PinResult result) {
        if (this.reader == null) {
            return 0xE0130019L;
        }
        if (pinFile == null || oldPin == null || newPin == null) {
            return 0xE0130005L;
        }

        long ret = 0;
        // Both PINs are checked on their raw length, before F padding.
        if (0 != (ret = this.checkPinLength(oldPin.length()))) {
            return ret;
        }
        if (0 != (ret = this.checkPinLength(newPin.length()))) {
            return ret;
        }
        if (null != result) {
            result.isLock = false;
            result.retryNum = 0;
        }
        int P1 = 0;
        String toldPin = new String(oldPin);
        String tnewPin = new String(newPin);
        // Odd lengths are padded with F so each PIN packs into whole bytes, as in verifyPin.
        if(toldPin.length() % 2 == 1)
            toldPin+="F";
        if(tnewPin.length() % 2 == 1)
            tnewPin+="F";
        byte[] byOldPIN=ApduUtil.hexToBytes(toldPin);
        byte[] byNewPIN=ApduUtil.hexToBytes(tnewPin);
        byte[] lc=null;
        ArrayList<Byte> dataToSend=new ArrayList<>();
        if(appInfo.version.isVer2_0()){
            P1 = 0x84;
            Log2.log("2.0");
            if (appInfo.apa.getValue().equals("00")) { // 旧密码SHA1作3DES密钥加密新密码，并计算MAC
                Log2.log("3DES");
                byte[] byPinOldHash = null;
                Log2.log("对旧密码进行sha1");
                Sha1Hasher hash = new Sha1Hasher();
                hash.reset();
                hash.update(ApduUtil.hexToBytes(toldPin));
                byPinOldHash = hash.digest();
                byte[] keySp = new byte[16];                      // 计算密码的SHA1前16字节密钥
                System.arraycopy(byPinOldHash, 0, keySp, 0, 16);
                Log2.log("对新密码加密 ECB");
                byte[] byPinNewEnc = null;
                try {
                    // The prefix is tnewPin.length()/2, the packed byte count, so new PIN 123456
                    // starts as 03 12 34 56.
                    byte[] byPinNewPadding = CertFields.padBlock(ApduUtil.hexToBytes(String.format("%02X", (tnewPin.length() / 2)) + tnewPin), 8, false);   // 新密码加上长度，按8字节填充
                    byPinNewEnc = CertFields.encryptCipher(keySp, byPinNewPadding, "DESede", "/ECB/NoPadding");
                    Log2.log("after 3DES, pinNewEncrypted", byPinNewEnc);                
                } catch (Exception ex) {
                    Log2.log("encryptBytes: " + ex.getMessage());
                }
                // Lc counts the ciphertext plus the 4 MAC bytes appended later. It is also part of
                // the MAC input, so it must be fixed before the MAC is computed.
                lc=new byte[]{(byte)(byPinNewEnc.length + 0x04)};
                Log2.log("lc+4 = "+String.valueOf(byPinNewEnc.length + 0x04));           
                // 命令头 84 5E 01 00，加上lc和加密后的新密码
                ArrayList<Byte> bySend =new ArrayList<>();
                // The MAC covers the header 84 5E 01 00, Lc and the ciphertext exactly as they are
                // sent in the first attempt.
                bySend.add((byte) 0x84);
                bySend.add((byte) 0x5E);
                bySend.add((byte) 0x01);
                bySend.add((byte) 0x00);
                bySend.addAll(ApduUtil.toList(lc));
                bySend.addAll(ApduUtil.toList(byPinNewEnc));

                Log2.log("计算mac");                
                // 取随机数生成MAC
                ArrayList<Byte> byRandom = new ArrayList<>();
                if (0 != (ret = this.getChallenge(8, byRandom))) {  // 读出8字节随机数
                    return ret;
                }
                Log2.log("取8字节随机数（作初始化向量）", ApduUtil.toBytes(byRandom));
                Log2.log("命令报文数据", ApduUtil.toBytes(bySend));
                // The command bytes are padded to 8-byte blocks, and desMac then uses the
                // challenge as IV and keySp as key, placing its output in mac.
                byte[] peddingData = CertFields.padBlock(ApduUtil.toBytes(bySend), 8, true);
                ArrayList<Byte> mac = new ArrayList<>();
                CertFields.desMac(ApduUtil.toBytes(byRandom), peddingData, keySp, mac);
                Log2.log("mac", ApduUtil.toBytes(mac));                
                // 加密后的新密码加上mac
                dataToSend.addAll(ApduUtil.toList(byPinNewEnc));
                // The MAC follows the ciphertext, which gives the total that Lc already counts.
                dataToSend.addAll(mac);
            } else if(appInfo.apa.getValue().equals("01")){ // 旧密码SM3作SM4密钥加密新密码，并计算MAC
                Log2.log("SM4");
                Sm3Hasher hash = new Sm3Hasher();
                hash.reset();
                
                hash.update(ApduUtil.hexToBytes(toldPin));
                byte[] byPinOldHash = new byte[32];
                hash.digestInto(byPinOldHash);
                byte[] keySp = new byte[16]; // 修改密码的SM3前16字节密钥
                System.arraycopy(byPinOldHash, 0, keySp, 0, 16);
                // 新密码用SM4加密
                Sm4Cipher cipher = Sm4Cipher.getInstance();
                cipher.init(keySp);

                // Uses the same count prefix as the 3DES branch, sized for SM4's 16-byte block.
                byte[] byPinNewPadding = CertFields.padBlock(ApduUtil.hexToBytes(String.format("%02X", (tnewPin.length() / 2)) + tnewPin), 16, false);   // 新密码加上长度，按16字节填充
                byte[] byPinNew = cipher.encrypt(byPinNewPadding);          // 加密后的密码
                Log2.log("SM4 ECB -> new PIN after ENCRYPTED", byPinNew);
                lc=new byte[]{(byte)(byPinNew.length + 0x04)};
                Log2.log("lc = "+String.valueOf(byPinNew.length + 0x04));           

                // 命令头 84 5E 01 00，加上lc和加密后的新密码
                ArrayList<Byte> bySend =new ArrayList<>();
                bySend.add((byte) 0x84);
                bySend.add((byte) 0x5E);
                bySend.add((byte) 0x01);
                bySend.add((byte) 0x00);
                bySend.addAll(ApduUtil.toList(lc));
                bySend.addAll(ApduUtil.toList(byPinNew));                      // 加入修改后的密码（SM4加密后）

                // 取随机数生成MAC
                ArrayList<Byte> byRandom = new ArrayList<>();
                if (0 != (ret = this.getChallenge(16, byRandom))) {  // 读出16字节随机数
                    return ret;
                }
                byte[] byData = ApduUtil.toBytes(byRandom);
                // The cipher is set up again with the same key before the CBC pass that produces
                // the MAC.
                cipher.init(keySp);

                byte[] dataIn=ApduUtil.toBytes(bySend);
                Log2.log("SM4->MAC dataIn", dataIn);
                byte[] dataInPadding=CertFields.padBlock(dataIn, 16, true);
                Log2.log("SM4->MAC iv", byData);
                Log2.log("SM4->MAC dataIn after PADDING", dataInPadding);
                byte[] byMacOut = cipher.cbcEncrypt(byData,dataInPadding);         // 进行SM4的CBC加密，向量为随机数 
                Log2.log("SM4->MAC macOut", byMacOut);
                // 取第二个16字节分组，按4字节异或得出MAC
                byte[] byMacOut16Last = new byte[16];
                // Bytes 16..31 of the CBC output are taken. When the padded input is 32 bytes (5
                // header bytes plus 16 ciphertext bytes, padded), this is the final block.
                System.arraycopy(byMacOut, 16, byMacOut16Last, 0, 16);
                Log2.log("SM4->MAC macOut last 16", byMacOut16Last);
                // The four 4-byte words of that block are XOR-folded, so mac = w0 ^ w1 ^ w2 ^ w3,
                // 4 bytes in all.
                byte[] by4Mac1 = new byte[4];
                System.arraycopy(byMacOut16Last, 0, by4Mac1, 0, 4);
                byte[] by4Mac2 = new byte[4];
                System.arraycopy(byMacOut16Last, 4, by4Mac2, 0, 4);
                by4Mac1 = CertFields.xorBlock(by4Mac1, by4Mac2);
                Log2.log("macOut12", by4Mac1);
                by4Mac2 = new byte[4];
                System.arraycopy(byMacOut16Last, 8, by4Mac2, 0, 4);
                by4Mac1 = CertFields.xorBlock(by4Mac1, by4Mac2);
                Log2.log("macOut123", by4Mac1);
                by4Mac2 = new byte[4];
                System.arraycopy(byMacOut16Last, 12, by4Mac2, 0, 4);
                by4Mac1 = CertFields.xorBlock(by4Mac1, by4Mac2);
                Log2.log("macOut1234", by4Mac1);
                
                // 加密后的新密码加上mac
                dataToSend.addAll(ApduUtil.toList(byPinNew));
                dataToSend.addAll(ApduUtil.toList(by4Mac1));
            }
        }else{
            // The legacy layout is old PIN, an FF separator, then new PIN. For example, old 1234
            // and new 123456 give Lc = 2 + 1 + 3 = 6.
            P1 = 0x80;
            lc=new byte[]{(byte) (byOldPIN.length+1+byNewPIN.length)};
            dataToSend.addAll(ApduUtil.toList(byOldPIN));
            dataToSend.add((byte)0xFF);
            dataToSend.addAll(ApduUtil.toList(byNewPIN));
        }
        ApduBuilder apduBuilder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        // The value held in P1 goes in the CLA position, while INS 5E with P1 01 is the same for
        // both schemes.
        apduBuilder.setApdu((byte)P1, (byte)0x5E, (byte)0x01, (byte)0x00, lc, dataToSend);
        ByteResult recvData = new ByteResult();
        ByteResult recvSW = new ByteResult();
        Log2.log("cmd", Arrays.copyOf(apduBuilder.getApdu(), 5));  // 只记命令头和Lc，不记PIN
        if (0 != (ret = this.reader.sendApdu(apduBuilder.getApdu(), recvData, recvSW))) {
            return ret;
        }
        int sw = ApduUtil.toUnsigned(recvSW.data);
        switch (sw) {
            case 0x9000://操作成功
                break;
            default:
                if ((sw&0x0000FFFF) == 0x6A86) {// 参数错误，改用CLA=0x80及P2=0x81重发
                    apduBuilder.setApdu((byte) 0x80, (byte) 0x5E, (byte) 0x01, (byte) 0x81, lc, dataToSend);
                    if (0 != (ret = this.reader.sendApdu(apduBuilder.getApdu(), recvData, recvSW))) {
                        return ret;
                    }
                    sw = ApduUtil.toUnsigned(recvSW.data);
                }
                if ((sw&0x0000FFFF) == 0x9000) {
                    break;
                }
                // Lock and retry decoding is the same as in verifyPin.
                if (null != result) {
                    switch (sw&0x0000FFFF) {
                        case 0x6983:
                        case 0x6984:
                            result.isLock = true;
                            break;
                        default:
                            if ((sw&0x0000FFF0) == 0x63C0) {
                                result.retryNum = sw & 0x0000000F;
                                if (result.retryNum == 0) {
                                    result.isLock = true;
                                }
                            }
                    }
                }
                return 0xE0100000L | sw;
        }
        return 0;
    }

    /**
     * Always selects the applet by its AID, skipping the file-select shortcut that setStrictMode
     * takes in non-strict mode.
     */
    @Override
    public long selectApplet() {
        return this.setStrictMode(true);
    }

    /**
     * Selects file fid, then reads length bytes starting at offset and appends them to file. A
     * length of 0 hands the whole read to readBinary. Otherwise READ BINARY commands go out in
     * chunks of at most chunkSize, and an empty chunk returns 0xE0100006.
     */
    @Override
    public long readFileData(int fid, int offset, int length, ArrayList<Byte> file) {
        if (this.reader == null) {
            return 0xE0130019L;
        }
        long ret = 0;
        // The offset is validated before the select, so a bad offset causes no card traffic.
        if (0 != (ret = this.checkOffset(offset))) {
            return ret;
        }
        if (0 != (ret = this.selectFile(fid))) {
            return ret;
        }
        if (length == 0) {
            return readBinary(fid, offset, file);
        } else {
            // For example, 260 bytes from offset 2 are read as 240 bytes at offset 0x0002, then 20
            // bytes at offset 0x00F2.
            int left = length;
            while (left > 0) {
                // The offset is split into P1 (high byte) and P2 (low byte).
                byte P1 = (byte) (offset >> 8);
                byte P2 = (byte) (offset);
                // This byte is the expected response length. chunkSize 0xF0 is negative as a
                // signed byte, which is why it is read back with & 0xFF below.
                byte cur = (chunkSize < left) ? ((byte) chunkSize) : ((byte) left);
                byte[] lc = new byte[]{cur};
                ApduBuilder apduBuilder = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
                apduBuilder.setApdu((byte) 0x00, (byte) 0xB0, P1, P2, lc);
                ByteResult recvData = new ByteResult();
                ByteResult recvSW = new ByteResult();
                if (0 != (ret = this.reader.sendApdu(apduBuilder.getApdu(), recvData, recvSW))) {
                    return ret;
                }
                int sw = ApduUtil.toUnsigned(recvSW.data);
                switch (sw) {
                    case 0x9000:
                        break;
                    default:
                        return 0xE0100000L | sw;
                }
                // An empty chunk is reported as an error instead of being counted as read.
                if (recvData.data == null || recvData.data.length == 0) {
                    return 0xE0100006L;
                }
                if (recvData.data != null) {
                    for (int i = 0; i < recvData.data.length; i++) {
                        file.add(recvData.data[i]);
                    }
                    // Offset and remaining count advance by the requested size, not by the number
                    // of bytes received.
                    offset += (lc[0] & 0xFF);
                    left -= (lc[0] & 0xFF);
                }
            }
        }
        return 0;
    }

    /**
     * Selects an elementary file by its two-byte id with P1 00.
     */
    @Override
    public long selectFile(int fid) {

        ArrayList<Byte> data = new ArrayList<>();
        return this.selectFile((byte) 0x00, fid, data);
    }
    
    /**
     * Sends SELECT (00 A4) with P2 00. P1 00 selects by a two-byte file id and P1 04 by the name
     * bytes in bytestring; any other P1 returns 0xE0100005.
     */
    private long selectFile(byte p1, int fid, ArrayList<Byte> bytestring) {
        if (this.reader == null) {
            return 0xE0130019L;
        }
        byte lc;
        ArrayList<Byte> data = new ArrayList<>();
        switch (p1) {
            case 0x00:
                lc = 2;
                // The file id is encoded into two bytes, matching Lc 2.
                data.addAll(ApduUtil.encode(fid, 2));
                break;
            case 0x04:
                // Lc is the name length cast to one byte; the AID used by setStrictMode is 8
                // bytes.
                lc = (byte) bytestring.size();
                for (int i = 0; i < bytestring.size(); i++) {
                    data.add(bytestring.get(i));
                }
                break;
            default:
                return 0xE0100005L;
        }
        // Lc travels as its own one-element list ahead of the data.
        ArrayList<Byte> encodedData = new ArrayList<>();
        encodedData.add(lc);
        
        ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        apduBuilder.setApdu((byte) 0x00, (byte) 0xA4, p1, (byte) 0x00, encodedData, data);
        ByteResult recvData = new ByteResult();
        ByteResult recvSW = new ByteResult();
        long ret = 0;
        if (0 != (ret = this.reader.sendApdu(apduBuilder.getApdu(), recvData, recvSW))) {
            return ret;
        }
        int sw = ApduUtil.toUnsigned(recvSW.data);
        switch (sw) {
            case 0x9000:
                break;
            default:
                return 0xE0100000L | sw;
        }
        return 0;
    }

    /**
     * Reads the first 64 bytes of file 0x4000 and unpacks fixed offsets into abilityInfo. Bytes
     * 0..5 are three two-byte item counts, 6..7 go to issuerOrg, 8..15 go to idCarrier, and 16..26
     * hold version values, the offline flag and the user asymmetric algorithm type. issuerOrg and
     * idCarrier are filled with System.arraycopy, so they must already hold at least 2 and 8
     * bytes.
     */
    @Override
    public long readAbilityInfo(AbilityInfo abilityInfo) {
        ArrayList<Byte> file = new ArrayList<>();
        long ret = 0;
        if (0 != (ret = this.readFileData(0x4000, 0x00, 64, file))) {
            return ret;
        }

        byte[] carInfo = ApduUtil.toBytes(file);
        byte[] newArray = new byte[1];
        Arrays.fill(newArray, (byte) 0x00);
        // The assignment order differs from the file order: the COS version sits at 17..18, before
        // the chip version at 19..20.
        System.arraycopy(carInfo, 16, newArray, 0, 1);
        abilityInfo.shDllVer = newArray[0];

        newArray = new byte[2];
        Arrays.fill(newArray, (byte) 0x00);
        System.arraycopy(carInfo, 19, newArray, 0, 2);
        abilityInfo.shChipVer = ApduUtil.toShort(ApduUtil.toBytes(ApduUtil.bytesToList(newArray, 2)));

        newArray = new byte[2];
        Arrays.fill(newArray, (byte) 0x00);
        System.arraycopy(carInfo, 21, newArray, 0, 2);
        abilityInfo.shJavaVer = ApduUtil.toShort(ApduUtil.toBytes(ApduUtil.bytesToList(newArray, 2)));

        newArray = new byte[1];
        Arrays.fill(newArray, (byte) 0x00);
        System.arraycopy(carInfo, 23, newArray, 0, 1);
        abilityInfo.shOfflineFlag = newArray[0];

        newArray = new byte[2];
        Arrays.fill(newArray, (byte) 0x00);
        System.arraycopy(carInfo, 17, newArray, 0, 2);
        abilityInfo.shCosVer = ApduUtil.toShort(ApduUtil.toBytes(ApduUtil.bytesToList(newArray, 2)));

        newArray = new byte[2];
        Arrays.fill(newArray, (byte) 0x00);
        System.arraycopy(carInfo, 0, newArray, 0, 2);
        // The item counts are read as unsigned 16-bit values, while the version fields go through
        // toShort.
        abilityInfo.symmetricItems = ApduUtil.toUnsigned(newArray);

        newArray = new byte[2];
        Arrays.fill(newArray, (byte) 0x00);
        System.arraycopy(carInfo, 2, newArray, 0, 2);
        abilityInfo.asymmetricItems = ApduUtil.toUnsigned(newArray);

        newArray = new byte[2];
        Arrays.fill(newArray, (byte) 0x00);
        System.arraycopy(carInfo, 4, newArray, 0, 2);
        abilityInfo.hashItems = ApduUtil.toUnsigned(newArray);

        newArray = new byte[2];
        Arrays.fill(newArray, (byte) 0x00);
        System.arraycopy(carInfo, 24, newArray, 0, 2);
        abilityInfo.shFileSystemVer = ApduUtil.toShort(newArray);

        // Byte 26 is stored as a signed byte.
        abilityInfo.shUserAsymAlgType = carInfo[26];

        System.arraycopy(carInfo, 6, abilityInfo.issuerOrg, 0, 2);
        System.arraycopy(carInfo, 8, abilityInfo.idCarrier, 0, 8);
        return 0;
    }

    /**
     * Runs the non-strict selection whatever bSecureLevel is, trying file 0x4000 before the AID.
     */
    @Override
    public long setSecureMode(boolean bSecureLevel) {
        return setStrictMode(false);
    }

    /**
     * In non-strict mode, a successful select of file 0x4000 is enough, and nothing else is sent.
     * If that select fails, or in strict mode, the applet is selected by AID with one more
     * attempt. Only the second attempt's failure code is returned.
     */
    @Override
    public long setStrictMode(boolean bSecureLevel) {
        long ret = 0;
        boolean data = false;
        if (!bSecureLevel) {
            data = 0 == this.selectFile(0x4000);
        }
        if (!data || bSecureLevel) {
            String AID = "A000000003454944";
            byte[] aid = ApduUtil.hexToBytes(AID);
            byte p1 = 0x04;/*select by name*/
            data = 0 == this.selectFile(p1, 0x00, ApduUtil.toList(aid));
            if (!data) {// 第一次选择失败则再试一次
                if ((ret = this.selectFile(p1, 0x00, ApduUtil.toList(aid))) != 0) {
                    return ret;
                }
            }
        }
        return 0;
    }

    /**
     * Asks the card for dataLength random bytes with GET CHALLENGE (00 84 00 00), sending
     * dataLength as the single Le byte, and appends the reply to dataRead. The PIN operations call
     * it for 8 bytes in the 3DES paths and 16 bytes in the SM4 paths.
     */
    @Override
    public long getChallenge(int dataLength, ArrayList<Byte> dataRead) {
        if (this.reader == null) {
            return 0xE0130019L;
        }

        ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        byte[] apduHeader = new byte[5];
        apduHeader[0] = 0x00;
        apduHeader[1] = (byte) 0x84;
        apduHeader[2] = 0x00;
        apduHeader[3] = 0x00;
        apduHeader[4] = (byte) dataLength;
        apduBuilder.setApdu(apduHeader);

        ByteResult recvData = new ByteResult();
        ByteResult recvSW = new ByteResult();
        long ret = 0;
        if (0 != (ret = reader.sendApdu(apduBuilder.getApdu(), recvData, recvSW))) {
            return ret;
        }

        int sw = ApduUtil.toUnsigned(recvSW.data);
        switch (sw) {
            case 0x9000://操作成功
                break;
            default:
                return 0xE0100000L | sw;
        }

        // The reply is appended as received; its length is not compared with dataLength.
        for (int i = 0; i < recvData.data.length; i++) {
            dataRead.add(recvData.data[i]);
        }
        return 0;
    }
}
