/*
 * Builds APDU commands for an eID smart card, sends them through the inherited reader, and turns
 * each reply into a long result code. Most public methods first check that a reader is set. They
 * then encode their arguments as class, instruction, P1, P2, length and data through ApduBuilder
 * and call reader.SendApdu. Status word 0x9000 means success, and any other word comes back as
 * 0xE0100000 ORed with that word, stored in the shared status field. Higher operations are built
 * from lower ones: readFileData selects a file before reading it in chunks, getCardInfo and
 * exportPublicKey slice the bytes it returns, and hashData and encryptData split long input into
 * ordered blocks sent through private helpers.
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
 * Final subclass of CardBase. The limits, reader and status it uses are inherited fields, assigned
 * in the constructor or by callers.
 */
public final class CardApduCommands extends CardBase {
   
    /**
     * Sets the inherited limits used by every command here. bufferSize (4096) sizes each
     * ApduBuilder. chunkSize (0xF0) caps one READ BINARY. lengthBytes (1) is the Lc width used
     * when a data field fits in 255 bytes.
     */
    public CardApduCommands(){
        minPinLength                = 4;
        maxPinLength                = 12;
        maxShortLength               = 0x7FFF;
        maxLength             = 0xFFFF;
        retryLimit                = 5;
        lengthBytes               = 1;
        bufferSize                = 4 * 1024;
        chunkSize      = 0xF0;
    }

    @Override
    public  long queryPinLengthLimits(UaiInfo.PinMinMaxLen lpPinMinMaxLen) {
        // Copies the fixed 4 to 12 limits into the caller's structure and always reports success.
        lpPinMinMaxLen.ulMin = minPinLength;
        lpPinMinMaxLen.ulMax = maxPinLength;
        this.status = 0L;
        return this.status;
    }
	
    /**
     * Sends VERIFY (00 20 00 00) with the PIN packed as hex digits, two per byte. When the card
     * refuses, the status word is decoded into nptPinResult. For example, PIN "12345" becomes
     * "12345F", which is sent as 12 34 5F with Lc 3.
     */
    @Override
    public  long verifyPin(String sbOldPin, UaiInfo.PinResult nptPinResult) {
        if( null == this.reader ) {
            this.status = 0xE0130019L;
            return this.status;
        }
        ApduBuilder sb = new ApduBuilder( bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD );
        // Preset so that an early return after a rejected length check reports this code, unless
        // checkLength stores another one.
        this.status = 0xE0100001L;
        // The copy is what gets padded, so the caller's string is left unchanged. A null PIN
        // throws NullPointerException here.
        String tmpPin = new String(sbOldPin);
        // Reset before validation, so any later failure that does not decode a status word reports
        // "not locked, 0 retries" instead of stale values.
        if( null != nptPinResult ) {
            nptPinResult.bIsLock = false;
            nptPinResult.iRetryNum = 0;
        }
        if (!this.checkLength(sbOldPin.length())) {
            return this.status;
        }
        // An odd digit count is padded with F so that the hex conversion gets whole bytes.
        if (tmpPin.length() % 2 == 1) {
            tmpPin += "F";
        }
        byte[] sbUs = {};
        sbUs = ApduUtil.hexToBytes(tmpPin);
        // If the conversion yields no bytes, nothing is sent and 0xE0100005L is returned.
        if (sbUs.length == 0) {
            this.status = 0xE0100005L;
            return this.status;
        }    

        sb.setCommand((byte)0x00, (byte)0x20, (byte)0x00, (byte)0x00,
			new byte[]{(byte) sbUs.length}, sbUs);
        ByteResult pResponse = new ByteResult();
        ByteResult pSw = new ByteResult();
        // A transport failure from SendApdu is returned as is and also kept in status, since the
        // assignment happens inside the test.
        if (0 != (status = this.reader.SendApdu(sb.getCommand(), pResponse, pSw))) {
            return status; 
        }
        //获取状态码
        int lSw = ApduUtil.twoBytesToInt(pSw.arrData);
        if (0x9000 != lSw) {
            if(null != nptPinResult) {
                // 0x6983 marks the PIN as blocked. 0x63Cx carries the remaining tries in its low
                // nibble, so 0x63C2 gives iRetryNum 2 and a return of 0xE01063C2, while 0x63C0
                // also sets bIsLock.
                if( (lSw & 0xFFFF) == 0x6983) {
                    nptPinResult.bIsLock = true;
                } else if ( (lSw & 0xFFF0) == 0x63C0) {
                    nptPinResult.iRetryNum = lSw & 0x0F;
                    if( 0 == nptPinResult.iRetryNum ) {
                        nptPinResult.bIsLock = true;
                    }                   
                }
            }
            this.status = 0xE0100000L | lSw;
            return this.status;
        }

        this.status = 0L;
        return this.status;
    }

    /**
     * Sends 80 5E 01 00 with data made of the old PIN, a 0xFF separator and the new PIN, each
     * packed as hex digits. For example, old "1234" and new "567890" give 12 34 FF 56 78 90, so Lc
     * is 6.
     */
    @Override
    public  long changePin(String sbOldPin, String sbNewPin, UaiInfo.PinResult nptPinResult) {
        if( null == this.reader ) {
            this.status = 0xE0130019L;
            return this.status;
        }
        ApduBuilder sb = new ApduBuilder( bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD );

        this.status = 0xE0100001L;
        // Both lengths are checked before nptPinResult is reset, so a rejected length leaves the
        // caller's result untouched, unlike verifyPin.
        if (!this.checkLength(sbOldPin.length())) {
            return this.status;
        }
        if (!this.checkLength(sbNewPin.length())) {
            return this.status;
        }

        if( null != nptPinResult ) {
            nptPinResult.bIsLock = false;
            nptPinResult.iRetryNum = 0;
        }

        String strOldPin = new String(sbOldPin);
        String strNewPin = new String(sbNewPin);
        if (strOldPin.length() % 2 == 1) {
            strOldPin += "F";
        }
        if (strNewPin.length() % 2 == 1) {
            strNewPin += "F";
        }

        byte[] chArryOldPin = {};
        byte[] chArryNewPin = {};
        chArryOldPin = ApduUtil.hexToBytes(strOldPin);
        chArryNewPin = ApduUtil.hexToBytes(strNewPin);
        if (chArryOldPin.length == 0 || chArryNewPin.length == 0) {
            this.status = 0xE0100005L;
            return this.status;
        }

        // Lc counts both packed PINs plus the one separator byte.
        byte bLc = (byte) (chArryOldPin.length + 1 + chArryNewPin.length);

        ArrayList<Byte> vData = ApduUtil.toByteList(chArryOldPin);
        vData.add( (byte)0xFF );
        vData.addAll( ApduUtil.toByteList(chArryNewPin) );

        sb.setCommand( (byte)0x80,
                (byte)0x5E,
                (byte)0x01,
                (byte)0x00,
                new byte[]{bLc},
                vData);

        ByteResult pResponse = new ByteResult();
        ByteResult pSw = new ByteResult();

        if( 0 != (status = this.reader.SendApdu( sb.getCommand(), pResponse, pSw ) ) ) {
            return status;
        }
        int lSw = ApduUtil.twoBytesToInt(pSw.arrData);
        if (0x9000 != lSw) {
            if(null != nptPinResult) {
                // The same status-word decoding as verifyPin: 0x6983 means locked, and 0x63Cx
                // gives the retry count, where zero also means locked.
                if( (lSw & 0xFFFF) == 0x6983) {
                    nptPinResult.bIsLock = true;
                } else if( (lSw & 0xFFF0) == 0x63C0) {
                    nptPinResult.iRetryNum = lSw & 0x0F;
                    if( 0 == nptPinResult.iRetryNum ) {
                        nptPinResult.bIsLock = true;
                    }
                }
            }
            this.status = 0xE0100000L | lSw;
            return this.status;
        }

        this.status = 0L;
        return this.status;
    }  

    /**
     * Forces a full rescan of the directory table through syncFiles(true).
     */
    @Override
    public  long readAllFiles(){
        return syncFiles(true);
    }

    /**
     * Selects FileId by its two-byte identifier, then appends bytes from ulOffSet to
     * rnventryDfFiles. The offset is split across P1 (high byte) and P2 (low byte), so offset
     * 0x0123 gives P1 01 and P2 23.
     */
    @Override
    public  long readFileData(int FileId, int ulOffSet, int byteSzie, 
			ArrayList<Byte> rnventryDfFiles){
				
        if( null == this.reader ) {
            this.status = 0xE0130019L;
            return this.status;
        }
        if(!this.checkOffset(ulOffSet)) {
            // This rejection returns its code directly and does not store it in status.
            return 0xE010001EL;
        }

        // Select failures are passed back unchanged, so the caller can't tell them apart from read
        // failures.
        long selectResult = this.selectFile(FileId);
        if( 0L != selectResult ) {
            return selectResult;
        }
        // A length of zero means the whole file is read through readFile instead of in chunks.
        if( 0 == byteSzie ) {
            return this.readFile(FileId,ulOffSet,rnventryDfFiles);
        }

        // 循环读取剩余字节
        for( int nLength = byteSzie; nLength > 0 ; ) {
            byte bP1 = (byte)(ulOffSet >> 8);
            byte bP2 = (byte)(ulOffSet);
            // Each READ BINARY asks for at most chunkSize (0xF0 = 240) bytes. For
            // example, 500 bytes are read as 240, 240 and 20.
            byte bLen = (byte)(chunkSize < nLength ? chunkSize : nLength);
            byte[] arry = {};
            arry = new byte[1];
            arry[0] = bLen;
            ApduBuilder sb = new ApduBuilder( bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD );
            // The single-byte array is the expected response length (Le) for this chunk.
            sb.setCommand( (byte)0x00, (byte)0xB0, bP1, bP2, arry);
            ByteResult pResponse = new ByteResult();
            ByteResult pSw = new  ByteResult();
            if( 0 != (status = this.reader.SendApdu( sb.getCommand(), pResponse, pSw ) ) ) {
                return status;
            }

            int lSw = ApduUtil.twoBytesToInt(pSw.arrData);
            if( 0x9000 != lSw ) {
                this.status = 0xE0100000L | lSw;
                return this.status;
            }
            // An empty or missing reply to a successful read counts as a failure (0xE0100006L),
            // which keeps the loop from running forever without advancing.
            if( null == pResponse.arrData || 0 == pResponse.arrData.length ) {
                this.status = 0xE0100006L;
                return this.status;
            }
            if( null != pResponse.arrData ) {
                byte[] pStr = pResponse.arrData;
                for (int i = 0; i < pStr.length; i++) {
                    rnventryDfFiles.add(pStr[i]);
                }
                // bLen is a signed byte, so the full chunk 0xF0 is -16 in Java, and masking with
                // 0xFF turns it back into 240. Offset and remaining count move by the requested
                // length.
                ulOffSet += bLen & 0xFF;
                nLength  -= bLen & 0xFF;
            }

        }
        return 0L;
    }


    /**
     * Sends SELECT (00 A4 P1 00). P1 0x00 selects by a two-byte file identifier built from
     * ulFileId. P1 0x04 selects by the byte path in pFilePath, whose size becomes Lc. Any other P1
     * returns 0xE0100005L without touching status.
     */
    private long selectFile(byte bP1, int ulFileId, ArrayList<Byte> pFilePath){
			
		ArrayList<Byte> arryFile    = new ArrayList<>();
		ArrayList<Byte> arrFullPath = new ArrayList<>();
		byte Lc  = 0;

        if( null == this.reader ) {
            this.status = 0xE0130019L;
            return this.status;
        }
        switch( bP1 ) {
        case 0x00:
			Lc = (byte)0x02;
            arrFullPath = ApduUtil.intToBytes(ulFileId,2);
            break;
        case 0x04:
			// Lc is the path size cast to a byte, and an empty path gives Lc 0.
			Lc = (byte)pFilePath.size();
            arrFullPath = new ArrayList<>(pFilePath);
            break;
        default:
            return 0xE0100005L;
        }
		
		// The Lc byte is passed as its own list, ahead of the identifier or path bytes.
		arryFile.add((byte)Lc);
        ApduBuilder sb = new ApduBuilder( bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD );
        //拼接选择文件命令
        sb.setCommand(  (byte)0x00, (byte)0xA4, bP1, (byte)0x00,  
				arryFile, arrFullPath );
        ByteResult pResponse = new ByteResult();
        ByteResult pSw = new ByteResult();

        if( 0 != (status = this.reader.SendApdu( sb.getCommand(), pResponse, pSw ) ) ) {
            return status;
        }
        //获取状态码
        int lSw = ApduUtil.twoBytesToInt(pSw.arrData);

        // 状态码为9000,发送成功
        if (0x9000 != lSw) {
            this.status = 0xE0100000L | lSw;
            return this.status;
        }

        return 0L;
    }
		   
    /**
     * Select by identifier only. The empty list is never read on this path.
     */
    @Override
	public  long selectFile( int ulFileId) {
        return selectFile((byte)0x00,ulFileId,new ArrayList<Byte>());
	}
	 
 
    /**
     * Sends one 80 C4 command with P1 built from the hash type and the block position, and P2 set
     * to the algorithm. The data field is made of TLVs: C0 02 holds the file identifier and C1
     * holds the data block. The card's reply is copied into pDataHash, and an array already
     * present there must be at least as long as the reply or the copy throws.
     */
    private long hashData( byte emHashType, byte emDataPosition, byte alg,
                           int ulFileId, byte[] chDataHash, ByteResult pDataHash) {
        byte p1 = (byte)(emHashType | emDataPosition) ;

        byte Lc  = 0;
        ArrayList<Byte> data = new ArrayList<Byte>();

        if (emHashType == (byte)0x80 ){
            // For in-file hashing, blocks at positions 0x00 and 0x02 use the position alone as P1
            // and carry only the C1 data. The single or last block (0x01 or 0x03) keeps the 0x80
            // bit and adds the C0 file identifier. For example, type 0x80 at position 0x03 with 10
            // bytes gives P1 0x83 and Lc 4 + 12 = 16.
            if (emDataPosition != 0x03 && emDataPosition != 0x01){
                p1 = emDataPosition;
                Lc  =(byte) (2 + chDataHash.length) ;
                data.add((byte)0xC1 );//Tag
                data.add((byte)chDataHash.length);//Len
                //Value
                data.addAll(ApduUtil.toByteList(chDataHash));
            }else{
                Lc  =(byte) (4 + (2 + chDataHash.length));
                data.add((byte)0xC0 );//Tag
                data.add((byte)0x02);//Len
                data.addAll(ApduUtil.intToBytes(ulFileId,2));//Value
                data.add((byte)0xC1 );//Tag
                data.add((byte)chDataHash.length);//Len
                //Value
                data.addAll(ApduUtil.toByteList(chDataHash));
            }
        }else if(emHashType == 0x00){
            Lc  =(byte) (2 + chDataHash.length) ;
            data.add((byte)0xC1 );//Tag
            data.add((byte)chDataHash.length);//Len
            //Value
            data.addAll(ApduUtil.toByteList(chDataHash));
        }else if(emHashType == 0x40){
            // File-only hashing sends just C0 02 plus the identifier, so Lc is 4 and P1 is 0x40 |
            // position.
            Lc =(byte) 4;
            data.add((byte)0xC0 );//Tag
            data.add((byte)0x02);//Len
            data.addAll(ApduUtil.intToBytes(ulFileId,2));//Value
        }

        byte[] arry = {};
        arry = new byte[1];
        arry[0] = Lc;

        ByteResult pResponse = new ByteResult();
        ByteResult pSw = new  ByteResult();
        ApduBuilder sb = new ApduBuilder( bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD );
        sb.setCommand((byte)0x80, (byte)0xC4, p1,
                       alg,arry,data);

        if( 0 != (status = this.reader.SendApdu( sb.getCommand(), pResponse, pSw ) ) ) {
            return status;
        }
        //获取状态码
        int lSw = ApduUtil.twoBytesToInt(pSw.arrData);

        if (0x9000 != lSw) {
            this.status = 0xE0100000L | lSw;
            return this.status;
        }

        if ((null != pResponse.arrData) && (pResponse.arrData.length > 0)) {
            // An array is allocated only when none is present, and an empty reply leaves pDataHash
            // unchanged.
            if( null == pDataHash.arrData ) {
                pDataHash.arrData = new byte[pResponse.arrData.length];
            }
            System.arraycopy(pResponse.arrData,0,pDataHash.arrData,0,pResponse.arrData.length);
        }
        return 0L;
    }
    /**
     * Chooses how to hash from the two inputs. With a file flag and data the type is 0x80, with a
     * file flag only it is 0x40, with data only it is 0x00, and with neither the call returns
     * 0xE0100005L. bIsInFile is passed on as the file identifier written into the C0 TLV. SM3,
     * SHA1 and SHA256 map to P2 values 03, 01 and 02, and any other algorithm returns 0xE0100007L.
     */
    @Override
    public  long hashData(Constants.TEID_HASH_ALG  emAlgoId, int bIsInFile, ArrayList<Byte> chDataToken, ByteResult pDataHash){
        if( null == this.reader ) {
            this.status = 0xE0130019L;
            return this.status;
        }

        byte[] chDataHash = null;
        int nDataTokenLength = 0;
        byte emHashType = 0;
        byte alg = 0;
        if( null == pDataHash ) {
            return 0xE0100005L;
        }
        if (null != chDataToken){
            chDataHash = ApduUtil.toByteArray(chDataToken);
            nDataTokenLength = chDataToken.size();
        }
		
        if( 0 != bIsInFile && nDataTokenLength >0) {
            emHashType = (byte)0x80;
        }else if (0 != bIsInFile && nDataTokenLength == 0){
			emHashType = (byte)0x40;
        }else if (0 == bIsInFile && nDataTokenLength >0){
			emHashType = (byte)0x00;
        }else{
            return 0xE0100005L;
        }
        switch(emAlgoId){
            case TEID_ALG_SM3:
			   alg = (byte)0x03;
			   break;
            case TEID_ALG_SHA1:
			    alg = (byte)0x01;
                break;
            case TEID_ALG_SHA256:
			    alg = (byte)0x02;
                break;
            default:
                return 0xE0100007L;
        }
        // File-only hashing has no data to split, so it goes out as one command at position 0x01.
        if ((byte)0x80 != emHashType && 0x00 != emHashType){
            return hashData(emHashType,(byte)0x01 ,alg,bIsInFile,chDataHash,pDataHash);
        }
        if (chDataToken.size() == 0) {
            return 0xE0100005L;
        }
        // Data of 64 bytes or fewer is sent once at position 0x01, meaning a single complete
        // block.
        if (chDataToken.size() <= 64) {
            return hashData(emHashType,(byte)0x01 ,alg,bIsInFile,ApduUtil.toByteArray(chDataToken),pDataHash);
        }
        // 数据超过64字节时分块计算，nLength 为剩余长度
        int nBlockLen;
        // Longer data goes out in 64-byte blocks: the first at position 0x00, the middle ones at
        // 0x02, and the last at 0x03. For example, 150 bytes are sent as 64 (00), 64 (02) and 22
        // (03), and exactly 128 bytes as 64 (00) and 64 (03). Every block writes into the same
        // pDataHash, so the last non-empty reply is what remains.
        for( int nLength = chDataToken.size(); nLength > 0 ; nLength -= nBlockLen){
            byte emDataPosition;
            if (64 < nLength) {
                nBlockLen = 64;
                emDataPosition = 0x02;
            } else {
                nBlockLen = nLength;
                emDataPosition = 0x03;
            }

            // The first block always becomes 0x00, even when it is also a full 64-byte block that
            // the test above marked 0x02.
            if( nLength == chDataToken.size() ) {
                emDataPosition = 0x00;
            }

            byte[] fill = new byte[nBlockLen] ;
            Arrays.fill(fill, (byte) 0x00);
            // The source offset, size minus nLength, is the count of bytes already sent.
            System.arraycopy(chDataHash, chDataToken.size() - nLength, fill, 0, nBlockLen);

            long lResult = hashData(emHashType,emDataPosition, alg, bIsInFile, fill, pDataHash);
            if( lResult != 0) {
                return lResult;
            }
        }
		return 0L;
    }

    /**
     * Reads the first 64 bytes of file 0x4000 and slices them into uai by fixed offsets. Bytes 0
     * to 5 hold three item counts, 6 to 7 issuerOrg, 8 to 15 idCarrier, 16 the DLL version, 17 to
     * 18 the COS version, 19 to 20 the chip version, 21 to 22 the Java version, 23 the offline
     * flag, 24 to 25 the file system version, 26 the user algorithm type, and 28 to 63 the
     * reserved bytes. The reply must hold all 64 bytes, and the uai arrays must have room for 2, 8
     * and 36 bytes, or the copies throw.
     */
    @Override
    public  long getCardInfo(UaiInfo.ABILITY_INFO uai){
        ArrayList<Byte> arryDataUai = new ArrayList<>();
        long lResult;
        // There is no reader check here, because readFileData does it and its code is returned
        // unchanged.
        if( 0 !=(lResult = this.readFileData(0x4000, 0, 64, arryDataUai)) ) {
            return lResult;
        }
        byte[] chDataUai = ApduUtil.toByteArray(arryDataUai);
        byte[] chDllVer = {};
        chDllVer = new byte[1];
        Arrays.fill(chDllVer, (byte) 0x00);
        System.arraycopy(chDataUai, 16, chDllVer, 0, 1);
        uai.shDllVer = chDllVer[0];

        byte[] chChipVer = {};
        chChipVer = new byte[2];
        Arrays.fill(chChipVer, (byte) 0x00);
        System.arraycopy(chDataUai, 19, chChipVer, 0, 2);

        uai.shChipVer = ApduUtil.bytesToShort(ApduUtil.hexToBytes(ApduUtil.bytesToHex(chChipVer, 2)));

        byte[] chJavaVer = {};
        chJavaVer = new byte[2];
        Arrays.fill(chJavaVer, (byte) 0x00);
        System.arraycopy(chDataUai, 21, chJavaVer, 0, 2);

        uai.shJavaVer =  ApduUtil.bytesToShort(ApduUtil.hexToBytes(ApduUtil.bytesToHex(chJavaVer, 2)));

        byte[] chOfflineFlag = {};
        chOfflineFlag = new byte[1];
        Arrays.fill(chOfflineFlag, (byte) 0x00);
        System.arraycopy(chDataUai, 23, chOfflineFlag, 0, 1);
        uai.shOfflineFlag = chOfflineFlag[0];

        byte[] chCosVer = {};
        chCosVer = new byte[2];
        Arrays.fill(chCosVer, (byte) 0x00);
        System.arraycopy(chDataUai, 17, chCosVer, 0, 2);
        uai.shCosVer =  ApduUtil.bytesToShort(ApduUtil.hexToBytes(ApduUtil.bytesToHex(chCosVer, 2)));

        byte[] chSymmetricItems = {};
        chSymmetricItems = new byte[2];
        Arrays.fill(chSymmetricItems, (byte) 0x00);
        System.arraycopy(chDataUai, 0, chSymmetricItems, 0, 2);
        uai.symmetricItems = ApduUtil.twoBytesToInt(chSymmetricItems);

        byte[] chAsymItems = {};
        chAsymItems = new byte[2];
        Arrays.fill(chAsymItems, (byte) 0x00);
        System.arraycopy(chDataUai, 2, chAsymItems, 0, 2);
        uai.asymmetricItems = ApduUtil.twoBytesToInt(chAsymItems);

        byte[] chHashItems = {};
        chHashItems = new byte[2];
        Arrays.fill(chHashItems, (byte) 0x00);
        System.arraycopy(chDataUai, 4, chHashItems, 0, 2);
        uai.hashItems = ApduUtil.twoBytesToInt(chHashItems);

        byte[] chFileSystemVer = {};
        chFileSystemVer = new byte[2];
        Arrays.fill(chFileSystemVer, (byte) 0x00);
        System.arraycopy(chDataUai, 24, chFileSystemVer, 0, 2);
        uai.shFileSystemVer = ApduUtil.bytesToShort(chFileSystemVer);
        uai.shUserAsymAlgType = chDataUai[26];
        System.arraycopy(chDataUai, 6, uai.issuerOrg, 0, 2);
        System.arraycopy(chDataUai, 8, uai.idCarrier, 0, 8);
        System.arraycopy(chDataUai, 28, uai.reserved, 0, 36);
        return 0L;

    }

    /**
     * Always calls syncFiles(false), so the bReScan argument has no effect.
     */
    @Override
    public  long readFiles(boolean bReScan) {
        return syncFiles(false);
    }

    /**
     * Makes sure the card's directories can be selected. Without a rescan, a successful select of
     * 0x4000 ends the call with 0. Otherwise every entry in the FileIndex table is selected by its
     * path (P1 0x04) in order. If one fails, a second pass skips entries with no path and returns
     * the first error it meets. When every entry lacks a path, the error from the first pass is
     * returned instead.
     */
    @Override
    public  long syncFiles(boolean bReScan) {
        // The entries are copied into a new list, so this method works on a snapshot of the shared
        // table.
        ArrayList<FileTable.FileEntry> tableDfFiles = new ArrayList<FileTable.FileEntry>(FileIndex.entries);    
        // 不要求重新扫描时，先尝试选择 MF，选择成功则不再选择各目录
        boolean bMfReaded = true;
        long rv = 0L;
        // The short-circuit means the 0x4000 select runs only when no rescan is asked for, and
        // bMfReaded stays true during a rescan.
        if (!bReScan && 0L != this.selectFile(0x4000)) {
            bMfReaded = false;
        }
        boolean succeed = true;
        if (!bMfReaded || bReScan) {
            for( int i = 0; i < tableDfFiles.size(); i++ ) {
                rv = this.selectFile((byte)0x04, 0, tableDfFiles.get(i).data);
                if( 0 != rv ) {
                    succeed = false;
                    break;
                }
            }
            if (!succeed) {
                boolean getOK = false;
                // 重试
                for( int i = 0; i < tableDfFiles.size(); i++ ) {
                    if( tableDfFiles.get(i).data==null ||
                            tableDfFiles.get(i).data.size() == 0) {
                        continue;
                    }else{
                         getOK=true;
                    }
                    rv = this.selectFile((byte)0x04, 0, tableDfFiles.get(i).data);
                    if( 0 != rv ) {
                        return rv;
                    }
                }
                // getOK stays false only when every entry was skipped, and then rv still holds the
                // first pass's failure code.
                if(!getOK)
                    return rv;
            }
        }
        return 0L;
    }

    /**
     * Sends GET CHALLENGE as a raw five-byte APDU and appends the reply bytes to chVerifyToken,
     * without clearing what the list already holds.
     */
    @Override
    public  long getChallenge(int nLength, ArrayList<Byte> chVerifyToken) {
        if (null == this.reader) {
            this.status = 0xE0130019L;
            return this.status;
        }
        ApduBuilder sb = new ApduBuilder(bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
        this.status = 0xE0100001L;


        byte[] arry = {};
        arry = new byte[5];
        arry[0] = (byte) 0x00;
        arry[1] = (byte) 0x84;
        arry[2] = (byte) 0x00;
        arry[3] = (byte) 0x00;
        // 随机数长度固定为8字节
        arry[4] = (byte) 0x08;
        ByteResult pResponse = new ByteResult();
        ByteResult pSw = new ByteResult();

        sb.setRawCommand(arry);

        if (0 != (status = this.reader.SendApdu(sb.getCommand(), pResponse, pSw))) {
            return status;
        }
        //获取状态码
        int lSw = ApduUtil.twoBytesToInt(pSw.arrData);

        if (0x9000 != lSw) {
            this.status = 0xE0100000L | lSw;
            return this.status;
        }

        for (int i = 0; i < pResponse.arrData.length; i++) {
            chVerifyToken.add(pResponse.arrData[i]);
        }
        this.status = 0L;
        return this.status;
    }

    /**
     * Sends a public-key operation on chData using the key file uiPubKeyFileid, and appends the
     * card's reply to ptSignature. chData must exactly match the key size: 96 bytes for SM2, 128
     * for RSA1024, 160 for RSA1280 and 256 for RSA2048. The header is 80 4C 00 00 for SM2, or 80
     * 46 C0 with P2 00, 01 or 02 for the RSA sizes.
     */
    @Override
    public  long asymmetricVerify( Constants.TEID_ASYMMERTIC_ALG ulRsaAlg, int uiPubKeyFileid, ArrayList<Byte> chData,
                           ArrayList<Byte> ptSignature) {
        if( null == this.reader ) {
            this.status = 0xE0130019L;
            return this.status;
        }
        ApduBuilder sb = new ApduBuilder( bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD );

        this.status = 0xE0100001L;
        //检查公钥文件ID
        if(!this.checkKeyId(uiPubKeyFileid)) {
            return this.status;
        }
        byte[] chVariedSignAlg = {0x00,0x00,0x00,0x00};
        ArrayList<Byte> temp = new ArrayList<>();
        switch( ulRsaAlg ) {
        case TEID_ALG_SM2:
            if( 96 != chData.size() ) {
                this.status = 0xE0100006L;
                return this.status;
            }
            chVariedSignAlg[0] = (byte)0x80;
            chVariedSignAlg[1] = (byte)0x4C;
			// Data is a C0 TLV holding the two-byte public key file id, then a C1 header whose
			// length is in BER form. For SM2 this is 82 00 60, a two-byte length of 96. For
			// RSA1024 it is 81 80, a one-byte length of 128.
			temp.add((byte)0xC0);
            temp.add((byte)0x02);
            temp.add((byte)(uiPubKeyFileid >> 8));
            temp.add((byte)uiPubKeyFileid);
			temp.add((byte)0xC1);
			temp.add((byte) 0x82);
			temp.add((byte) 0x00);
			temp.add((byte) 0x60);
            break;
        case TEID_ALG_RSA2048:
            if( 256 != chData.size() ) {
                this.status = 0xE0100006L;
                return this.status;
            }
            chVariedSignAlg[0] = (byte)0x80;
            chVariedSignAlg[1] = (byte)0x46;
			chVariedSignAlg[2] = (byte)0xC0;
			chVariedSignAlg[3] = (byte)0x02;
            temp.add((byte)0xC0);
            temp.add((byte)0x02);
            temp.add((byte)(uiPubKeyFileid >> 8));
            temp.add((byte)uiPubKeyFileid);
			temp.add((byte)0xC1);
			temp.add((byte) 0x82);
			temp.add((byte) 0x01);
			temp.add((byte) 0x00);
        	break;
        case TEID_ALG_RSA1024:
            if( 128 != chData.size() ) {
                this.status = 0xE0100006L;
                return this.status;
            }
            chVariedSignAlg[0] = (byte)0x80;
            chVariedSignAlg[1] = (byte)0x46;
			chVariedSignAlg[2] = (byte)0xC0;
			chVariedSignAlg[3] = (byte)0x00;
            temp.add((byte)0xC0);
            temp.add((byte)0x02);
            temp.add((byte)(uiPubKeyFileid >> 8));
            temp.add((byte)uiPubKeyFileid);
			temp.add((byte)0xC1);
			temp.add((byte) 0x81);
			temp.add((byte) 0x80);
            break;
        case TEID_ALG_RSA1280:
            if( 160 != chData.size() ) {
                this.status = 0xE0100006L;
                return this.status;
            }
            chVariedSignAlg[0] = (byte)0x80;
            chVariedSignAlg[1] = (byte)0x46;
			chVariedSignAlg[2] = (byte)0xC0;
			chVariedSignAlg[3] = (byte)0x01;
            temp.add((byte)0xC0);
            temp.add((byte)0x02);
            temp.add((byte)(uiPubKeyFileid >> 8));
            temp.add((byte)uiPubKeyFileid);
			temp.add((byte)0xC1);
			temp.add((byte) 0x81);
			temp.add((byte) 0xA0);
            break;
        default:
            this.status = 0xE0100007L;
            return this.status;
        }
        temp.addAll(chData);
        // A data field longer than 255 bytes gets a three-byte length; otherwise the width is
        // lengthBytes (1). SM2 sends 8 + 96 = 104 bytes with a one-byte Lc, while RSA2048 sends 8
        // + 256 = 264 bytes and takes the three-byte form.
        sb.setCommand( chVariedSignAlg, ApduUtil.intToBytes(temp.size(), temp.size() > 0xFF ? 3 : lengthBytes), temp );
        ByteResult pResponse = new ByteResult();
        ByteResult pSw = new ByteResult();

        if( 0 != (status = this.reader.SendApdu( sb.getCommand(), pResponse, pSw ) ) ) {
            return status;
        }
        //获取状态码
        int lSw = ApduUtil.twoBytesToInt(pSw.arrData);

        if (0x9000 != lSw) {
            this.status = 0xE0100000L | lSw;
            return this.status;
        }
        if (null != pResponse.arrData) {
			for (int i=0; i<pResponse.arrData.length; i++) {
				ptSignature.add(pResponse.arrData[i]);
			}
		}
        this.status = 0L;
        return this.status;

    } 
	

	/**
	 * Mirrors asymmetricVerify for a private-key operation. The key file identifier sits in a C2
	 * TLV instead of C0, and the reply is appended to ptPlainText. SM2 uses 80 4E 00 00 and takes
	 * exactly 32 bytes (C1 82 00 20). The RSA sizes use 80 48 40 with P2 00, 01 or 02 and take
	 * 128, 160 or 256 bytes.
	 */
	@Override
	public  long asymmetricSign(Constants.TEID_ASYMMERTIC_ALG ulRsaAlg, int uiPrivKeyFileid, ArrayList<Byte> chData,
					 ArrayList<Byte> ptPlainText ){
        if( null == this.reader ) {
            this.status = 0xE0130019L;
            return this.status;
        }
		ApduBuilder sb = new ApduBuilder( bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD );
        this.status = 0xE0100001L;
        //检查私钥文件ID
        if(!this.checkKeyId(uiPrivKeyFileid)) {
            return this.status;
        }
		byte[] chVariedSignAlg = {0x00,0x00,0x00,0x00};
		ArrayList<Byte> temp = new ArrayList<>();	
		switch( ulRsaAlg ) {
			case TEID_ALG_SM2:
				if( 32 != chData.size() ) {
					this.status = 0xE0100006L;
					return this.status;
				}
				chVariedSignAlg[0] = (byte)0x80;
				chVariedSignAlg[1] = (byte)0x4E;
				temp.add((byte)0xC2);
				temp.add((byte)0x02);
				temp.add((byte)(uiPrivKeyFileid >> 8));
				temp.add((byte)uiPrivKeyFileid);
				temp.add((byte) 0xC1);
				temp.add((byte) 0x82);
				temp.add((byte) 0x00);
				temp.add((byte) 0x20);
				break;
			case TEID_ALG_RSA1280:
				if( 160 != chData.size() ) {
					this.status = 0xE0100006L;
					return this.status;
				}
				chVariedSignAlg[0] = (byte)0x80;
				chVariedSignAlg[1] = (byte)0x48;
				chVariedSignAlg[2] = (byte)0x40;
				chVariedSignAlg[3] = (byte)0x01;
				temp.add((byte)0xC2);
				temp.add((byte)0x02);
				temp.add((byte)(uiPrivKeyFileid >> 8));
				temp.add((byte)uiPrivKeyFileid);
				temp.add((byte) 0xC1);
				temp.add((byte) 0x81);
				temp.add((byte) 0xA0);
				break;
			case TEID_ALG_RSA2048:
				if( 256 != chData.size() ) {
					this.status = 0xE0100006L;
					return this.status;
				}
				chVariedSignAlg[0] = (byte)0x80;
				chVariedSignAlg[1] = (byte)0x48;
				chVariedSignAlg[2] = (byte)0x40;
				chVariedSignAlg[3] = (byte)0x02;
				temp.add((byte)0xC2);
				temp.add((byte)0x02);
				temp.add((byte)(uiPrivKeyFileid>> 8));
				temp.add((byte)uiPrivKeyFileid);
				temp.add((byte) 0xC1);
				temp.add((byte) 0x82);
				temp.add((byte) 0x01);
				temp.add((byte) 0x00);
				break;
			case TEID_ALG_RSA1024:
				if( 128 != chData.size() ) {
					this.status = 0xE0100006L;
					return this.status;
				}
				chVariedSignAlg[0] = (byte)0x80;
				chVariedSignAlg[1] = (byte)0x48;
				chVariedSignAlg[2] = (byte)0x40;
				chVariedSignAlg[3] = (byte)0x00;
				temp.add((byte)0xC2);
				temp.add((byte)0x02);
				temp.add((byte)(uiPrivKeyFileid >> 8));
				temp.add((byte)uiPrivKeyFileid);
				temp.add((byte) 0xC1);
				temp.add((byte) 0x81);
				temp.add((byte) 0x80);
				break;
			default:
				this.status = 0xE0100007L;
				return this.status;
		}
		temp.addAll(chData);
		// The same length rule as in asymmetricVerify: RSA2048's 264-byte field takes the
		// three-byte form, and the others fit in one byte.
		sb.setCommand( chVariedSignAlg, ApduUtil.intToBytes(temp.size(), temp.size() > 0xFF ? 3 : lengthBytes), temp );
		ByteResult pResponse = new ByteResult();
		ByteResult pSw = new ByteResult();

		if( 0 != (status = this.reader.SendApdu( sb.getCommand(), pResponse, pSw ) ) ) {
            return status;
        }
		//获取状态码
		int ulSw = ApduUtil.twoBytesToInt(pSw.arrData);

		if (0x9000 != ulSw) {
			this.status = 0xE0100000L | ulSw;
            return this.status;
		}
		if (null != pResponse.arrData) {
			for (int i=0; i<pResponse.arrData.length; i++) {
				ptPlainText.add(pResponse.arrData[i]);
			}
		}
		this.status = 0L;
		return this.status;
	}
	
	
	/**
	 * Reads the key file uiKeyId from offset 2 and copies its bytes into ptPublicKey. The read
	 * length depends on the key type: 132 for RSA1024, 164 for RSA1280, 260 for RSA2048 and 64 for
	 * SM2. The ptPublicKey arrays must be large enough for these counts.
	 */
	@Override	
	public  long exportPublicKey(Constants.TEID_ASYMMERTIC_ALG ulKeyUsage, int uiKeyId, Constants.TEID_PUBLIC_KEY ptPublicKey, int ulIdType,
							Constants.TEID_ASYMMERTIC_ALG  ulSignAlg, Constants.TEID_EXPORT_PUBLICKEY_TYPE ulExportType, Constants.TEID_HASH_ALG ulHashAlg, ArrayList<Byte> chSignature ){

		ArrayList<Byte> arryDFInfo = new ArrayList<>();
		int lSignDataLen = 0;
		if( null == this.reader ) {
			this.status = 0xE0130019L;
			return this.status;
		}
		this.status = 0xE0100001L;
		//检查密钥文件ID
		if(!this.checkKeyId(uiKeyId)) {
            return this.status;
        }

		switch (ulKeyUsage) {
		case TEID_ALG_RSA1024:
			lSignDataLen = 132;
			break;
		case TEID_ALG_RSA1280:
			lSignDataLen = 164;
			break;
		case TEID_ALG_RSA2048:
			lSignDataLen = 260;
			break;
		case TEID_ALG_SM2:
			lSignDataLen = 64;
			break;
		default:
			this.status = 0xE0100007L;
			return this.status;
		}
		//读取密钥数据
		if( 0L != this.readFileData(uiKeyId, 2, lSignDataLen, arryDFInfo) ) {
			return this.status;
		}
		//数据处理
		ptPublicKey.ulAlg = ulKeyUsage;//赋值算法标识符
		//根据算法进行数据处理
		switch (ulKeyUsage) {
		case TEID_ALG_RSA1024:
		case TEID_ALG_RSA1280:
		case TEID_ALG_RSA2048:
			// For RSA, all but the last four bytes are the modulus and the final four are the
			// exponent. For RSA1024, bytes 0 to 127 go to uchM and bytes 128 to 131 to uchE[0..3].
			for (int i = 0; i < lSignDataLen - 4; i++) {
				ptPublicKey.uchM[i] = arryDFInfo.get(i);
			}
			for (int i = lSignDataLen - 4; i < lSignDataLen; i++) {
				ptPublicKey.uchE[i + 4 - lSignDataLen] = arryDFInfo.get(i);
			}
			break;
		case TEID_ALG_SM2:	
			for (int i = 0; i < lSignDataLen; i++) {
				ptPublicKey.S[i] = arryDFInfo.get(i);
			}
			break;
		default:
			this.status = 0xE0100007L;
			return this.status;
		}
		this.status = 0L;
		return this.status;
	}

    /**
     * Imports a symmetric key with 80 4A. P1 is the algorithm identifier, and P2 is a flag byte
     * built up step by step. A nonzero ulEnDeCryptEnable marks the key as wrapped by an asymmetric
     * key and doubles as that key's file identifier. ptOutLength is both an input (padding bits in
     * 0XFF mode) and an output, and it is always written, so it must not be null.
     */
    @Override
    public  long importSymmetricKey(ArrayList<Byte> chInData, Constants.TEID_SYMMERTIC_ALG ulSymmericAlg, int ulEnDeCryptEnable, Constants.TEID_END_ORDER ulEOrder, UaiInfo.IntResult ptOutLength, Constants.TEID_ASYMMERTIC_ALG  ulProtAsymId) {
        
		if( null == this.reader ) {
			this.status = 0xE0130019L;
			return this.status;
		}
		ApduBuilder sb = new ApduBuilder( bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD );
		this.status = 0xE0100001L;
		
		int lAlgId;
		int lAlg;
		byte bP2 = 0;
		// bAsym follows ulEnDeCryptEnable, not ulProtAsymId; ulProtAsymId is only read when bAsym
		// is true.
		boolean bAsym = (0 == ulEnDeCryptEnable ? false : true);
		ArrayList<Byte> temp = new ArrayList<>();
		int inLen = 0; //输入数据长度
		
		if( bAsym ) {
			if( !this.checkKeyId(ulEnDeCryptEnable) ) {
				return this.status;
			}
			// P2 bits are OR-ed together: 0x80 for wrapped, 0x20 for SM2 or 0x60 for RSA2048
			// (RSA1024 adds none), 0x10 for big order, and the low bits for padding. For example,
			// a TDES key wrapped by SM2 in big order gives 0x80 | 0x20 | 0x10 | 0x01 = 0xB1.
			bP2 |= 0x80;
		}
		//设置对称算法
		switch( ulSymmericAlg ) {
		case TEID_ALG_0XFF:
			lAlgId = 0xFF;
			// lAlg is the expected clear key length in bytes. TEID_ALG_0XFF expects none, so with
			// no wrapping it needs an empty chInData.
			lAlg = 0;
			break;
		case TEID_ALG_SM1:
		case TEID_ALG_SM1_16:
			lAlgId = 0x01;
			lAlg = 16;
			break;
		case TEID_ALG_SSF33:
			lAlgId = 0x02;
			lAlg = 16;
			break;
		case TEID_ALG_DES:
			lAlgId = 0x04;
			lAlg = 8;
			break;
		case TEID_ALG_TDES:
			lAlgId = 0x05;
			lAlg = 16;
			break;
		case TEID_ALG_TDES_192:
			lAlgId = 0x06;
			lAlg = 24;
			break;
		case TEID_ALG_AES:
			lAlgId = 0x07;
			lAlg = 16;
			break;
		default:
			this.status = 0xE0100007L;
			return this.status;
		}
		if( bAsym ) {
			switch( ulProtAsymId ) {
			case TEID_ALG_SM2:
				bP2 |= 0x20;
				break;
			case TEID_ALG_RSA2048:
				bP2 |= 0x60;
				break;
			case TEID_ALG_RSA1024:
				break;
			default:
				this.status = 0xE0100007L;
				return this.status;
			}
		}
		
		if( null == ulEOrder ) { 
			this.status = 0xE0100005L;
			return this.status;
		}
		
		switch( ulEOrder ) {
		case TEID_BIG_ORDER:
			bP2 |= 0x10;
			break;
		case TEID_SMALL_ORDER:
			break;
		default:
			this.status = 0xE0100005L;
			return this.status;
		}

		//填充模式
		switch (ulSymmericAlg) {
		case TEID_ALG_0XFF:
			// In 0XFF mode the low three bits of the caller's ptOutLength value become P2's low
			// bits, instead of the fixed 0x01.
			bP2 |= (ptOutLength.iResult & 0x7);
			break;
		default:
			bP2 |= 0x01;
		}

		//数据格式 C2|C1
		if( bAsym ) {
			switch( ulProtAsymId ) {
			case TEID_ALG_SM2:
				// For SM2, the C1 length comes from the actual input size, split into two bytes,
				// rather than a fixed value.
				inLen = (byte)(lAlg + 104);
				temp.add((byte)0xC2);
				temp.add((byte)0x02);
				temp.add((byte)(ulEnDeCryptEnable >> 8));
				temp.add((byte)ulEnDeCryptEnable);
				temp.add((byte)0xC1);
				temp.add((byte)0x82);
				temp.add((byte)(chInData.size()>>8));
				temp.add((byte)chInData.size());
				temp.addAll(chInData);
				break;
			case TEID_ALG_RSA2048:
				inLen = 0x108;
				temp.add((byte)0xC2);
				temp.add((byte)0x02);
				temp.add((byte)(ulEnDeCryptEnable>> 8));
				temp.add((byte)ulEnDeCryptEnable);
				
				temp.add((byte)0xC1);
				temp.add((byte)0x82);
				temp.add((byte)0x01);
				temp.add((byte)0x00);
				temp.addAll(chInData);
				break;
			case TEID_ALG_RSA1024:
				inLen = (byte)0x87;
				temp.add((byte)0xC2);
				temp.add((byte)0x02);
				temp.add((byte)(ulEnDeCryptEnable >> 8));
				temp.add((byte)ulEnDeCryptEnable);
				
				temp.add((byte)0xC1);
				temp.add((byte)0x81);
				temp.add((byte)0x80);
				temp.addAll(chInData);
				break;
			default:
				this.status = 0xE0100007L;
				return this.status;
			}
		} else {
			//无非对称保护时，输入数据长度须等于分组长度
			if( lAlg != chInData.size() ) {
				this.status = 0xE0100006L;
				return this.status;
			}
			// In 0XFF mode with no wrapping, the data field stays empty and inLen stays 0.
			if (ulSymmericAlg != Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
				temp.add((byte) 0xC1);
				temp.add((byte) lAlg);// Len
				inLen = (byte)(lAlg + 2);
				temp.addAll(chInData);
			}
		}
		// inLen is sent as Lc, in three bytes above 255 (RSA2048's 0x108 = 264) and in lengthBytes
		// bytes otherwise.
		sb.setCommand((byte)0x80, (byte)0x4A, (byte)lAlgId, bP2, ApduUtil.intToBytes(inLen, inLen > 0xFF ? 3 : lengthBytes), temp );
		ByteResult pResponse = new ByteResult();
		ByteResult pSw = new ByteResult();

		if( 0 != (status = this.reader.SendApdu( sb.getCommand(), pResponse, pSw ) ) ) {
            return status;
        }
		//获取状态码
		int ulSw = ApduUtil.twoBytesToInt(pSw.arrData);
		if (0x9000 != ulSw) {
			this.status = 0xE0100000L | ulSw;
            return this.status;
		}
		// The caller's input value is cleared first, so in 0XFF mode the result is always 0. For
		// other algorithms, the reply is read as an integer through bytesToInt and then 1 is
		// added.
		ptOutLength.iResult = 0;
		if(ulSymmericAlg != Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
            if (null != pResponse.arrData) {
                int iAlgLength = ApduUtil.bytesToInt(pResponse.arrData);
                ptOutLength.iResult = iAlgLength;
            }
            ptOutLength.iResult ++;
        }
		this.status = 0L;
		return this.status;
    }

    /**
     * Reads a stored symmetric key with 80 D8. The clear key length is set by the algorithm: 16
     * bytes, 8 for DES or 24 for TDES_192. Le asks for two more bytes than the key, and those two
     * leading bytes are dropped from the reply. Any existing content of ptKeyInfo is cleared
     * first.
     */
    @Override
    public  long readSymmetricKey(int nKeyId, Constants.TEID_SYMMERTIC_ALG nAlgo,ArrayList<Byte> ptKeyInfo){
        if( null == this.reader ) {
            this.status = 0xE0130019L;
            return this.status;
        }

        this.status = 0xE0100001L;
        if(null == ptKeyInfo || null==nAlgo){
            this.status = 0xE0100005L;
            return this.status;
        }
        if(ptKeyInfo.size() >0){
            ptKeyInfo.clear();
        }
        // Only the low three bits of nKeyId are checked here, and checkIndex decides whether they
        // are accepted.
        if(false == this.checkIndex(nKeyId & 0x07)){
            return this.status;
        }
        int lAlgo = 0;
        int nReadLen = 0;
        switch(nAlgo){
            case TEID_ALG_SSF33:
                lAlgo = 0x02;
                nReadLen = 16;
                break;  
            case TEID_ALG_SM1:
            case TEID_ALG_SM1_16:
                lAlgo = 0x01;
                nReadLen = 16;
                break;
            case TEID_ALG_DES:
                lAlgo = 0x04;
                nReadLen = 8;
                break;
            case TEID_ALG_TDES:
                lAlgo = 0x05;
                nReadLen = 16;
                break;
            case TEID_ALG_TDES_192:
                lAlgo = 0x06;
                nReadLen = 24;
                break;
            case TEID_ALG_AES:
                lAlgo = 0x07;
                nReadLen = 16;
                break;
            default:
                this.status = 0xE0100007L;
                return this.status;
        }
        // Key numbers start at 1 while P1 starts at 0, so nKeyId 1 gives P1 0 and nKeyId 8 gives
        // P1 7.
        byte bP1 = (byte)((nKeyId - 1) & 0x07);

        ArrayList<Byte> arryCmd = new ArrayList<Byte>();
        arryCmd.add((byte)0x80);
        arryCmd.add((byte)0xD8);
        arryCmd.add((byte)lAlgo);
        arryCmd.add((byte)bP1);
        arryCmd.add((byte)(nReadLen+2));
        ApduBuilder sb = new ApduBuilder( bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD );
        sb.setRawCommand( arryCmd );
        ByteResult pResponse = new ByteResult();
        ByteResult pSw = new ByteResult();

        if( 0 != (status = this.reader.SendApdu( sb.getCommand(), pResponse, pSw ) ) ) {
            return status;
        }
        //获取状态码
        int ulSw = ApduUtil.twoBytesToInt(pSw.arrData);

        if (0x9000 != ulSw) {
            this.status = 0xE0100000L | ulSw;
            return this.status;
        }

        // The reply must hold at least the two leading bytes, or copyOfRange throws. A DES read
        // gets Le 10 and keeps the last 8 bytes.
        byte[] chkey = Arrays.copyOfRange(pResponse.arrData,2, pResponse.arrData.length);
        for (int i=0; i<chkey.length; i++) {
            ptKeyInfo.add(chkey[i]);
        }
        return 0L;
    }

    /**
     * Encrypts or decrypts plnBuffer on the card in ECB or CBC mode and appends the results to
     * outBuffer in order. No padding is added. Block size is 16 for SM1_16 and SSF33 and 8 for the
     * DES family, and other algorithms return 0xE0100007L. nKeyID is lowered by one before it is
     * sent, so key numbers start at 1.
     */
    @Override
    public  long encryptData(boolean bEncrypt, Constants.TEID_SYMMERTIC_ALG alg,int nKeyID, Constants.TEID_SYMMERTIC_MODE ulMode, ArrayList<Byte> chIV, ArrayList<Byte> plnBuffer,ArrayList<Byte> outBuffer){    
        ArrayList<Byte> encryBuffer  = new  ArrayList<Byte>();
        ArrayList<Byte> iv  = null;
        this.status = 0xE0100001L;
        int nBlockLen = 0;
        switch (alg) {
            case TEID_ALG_SM1_16:
            case TEID_ALG_SSF33:
                nBlockLen = 16;
                break;
            case TEID_ALG_DES:
            case TEID_ALG_TDES:
            case TEID_ALG_TDES_192:
                nBlockLen = 8;
                break;
            default:
                this.status = 0xE0100007L;
                return this.status;

        }
        switch (ulMode) {
			case TEID_MODE_CBC:
			case TEID_MODE_ECB:
				// An empty IV list is treated like none, but this only matters on the multi-block
				// path, because the single-block call passes chIV directly.
				if(chIV != null && chIV.size() > 0){
					iv = chIV;
                }
				nKeyID--;
				int nPlainBufferLen = plnBuffer.size();
				// Input no longer than one block goes out as a single order-0x00 command, which
				// both starts and ends the operation.
				if(nPlainBufferLen <= nBlockLen){
					return sendCipherBlock(bEncrypt,nKeyID,ulMode,0x00,plnBuffer,outBuffer,chIV);
				}
				else{
					int nDataPosition = 0;
					ArrayList<Byte> arryData = new ArrayList<Byte>();
					// Longer input is split into an opening block (order 0x01, which carries key
					// and IV), full middle blocks (0x02) and a final remainder (0x03). For 8-byte
					// blocks, 20 bytes go out as 8, 8 and 4, while exactly 16 bytes go out as 8
					// (01) and 8 (03).
					for(int i = 0 ; i < nBlockLen ; i++){
						arryData.add(plnBuffer.get(i));
					}
					status = sendCipherBlock(bEncrypt,nKeyID,ulMode,0x01,arryData,encryBuffer,iv);
					if( status != 0) {
                        return status;
					}
                    outBuffer.addAll(encryBuffer);
					encryBuffer.clear();
					nDataPosition++;
					nPlainBufferLen = nPlainBufferLen - nBlockLen;
					// The strict test keeps at least one byte, up to a full block, for the
					// order-0x03 command that closes the sequence.
					while(nPlainBufferLen > nBlockLen){
                        arryData.clear();
						for(int i = nDataPosition * nBlockLen ; i < nDataPosition * nBlockLen + nBlockLen; i++){
							arryData.add(plnBuffer.get(i));
						}
						status = sendCipherBlock(bEncrypt,nKeyID,ulMode,0x02,arryData,encryBuffer,null);
						if( status != 0) {
                            return status;
						}
						nDataPosition++;
						nPlainBufferLen = nPlainBufferLen - nBlockLen;
                        outBuffer.addAll(encryBuffer);
						encryBuffer.clear();
					}
                    arryData.clear();
                    for(int i = nDataPosition * nBlockLen ; i < nDataPosition * nBlockLen + nPlainBufferLen; i++){
						arryData.add(plnBuffer.get(i));
					}
					status = sendCipherBlock(bEncrypt,nKeyID,ulMode,0x03,arryData,encryBuffer,null);
					if( status != 0) {
                        return status;
					}
                    outBuffer.addAll(encryBuffer);
				}
				break;
			default:
				this.status = 0xE0100005L;
				return this.status;
        }
        this.status = 0L;
        return this.status;
    }
	 
	/**
	 * Sends one 80 FA block with P1 equal to nOrder, and appends the card's reply to out. Starting
	 * blocks (0x00, 0x01) carry 00 00, the two-byte key number, then the IV if one is given, then
	 * the data. Continuation blocks carry data only, since the card keeps the key and chaining
	 * from the start block. For example, a CBC decrypt start gets P2 0x80 | 0x40 | 0x01 = 0xC1.
	 */
	@Override
    public  long sendCipherBlock(boolean bEncrypt,int nKeyID,Constants.TEID_SYMMERTIC_MODE ulMode,int nOrder, ArrayList<Byte> arryData, ArrayList<Byte> out, ArrayList<Byte> iv){
        
        if( null == this.reader ) {
			this.status = 0xE0130019L;
			return this.status;
		}
		ApduBuilder sb = new ApduBuilder( bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD );
        this.status = 0xE0100001L;
		
		int direction;
        byte bP2 = 0x00;
		if(bEncrypt){
			direction = 0x00;
		}
		else{
			direction = 0x80;
		}
		// Orders 0x00 and 0x01 start an operation. Their P2 takes the direction bit (0x00 encrypt,
		// 0x80 decrypt) plus 0x40. Continuation blocks use P2 0.
		switch(nOrder){
			case 0x00:
			case 0x01:
				bP2 = (byte) (direction | 0x40);
				break;
			case 0x02:
			case 0x03:
				bP2 = (byte) 0x00;
				break;
			default:
				this.status = 0xE0100005L;
				return this.status;
				
		}
		switch (ulMode) {
			case TEID_MODE_ECB:
				// ECB never sends an IV. CBC sets bit 0x01 in P2 on the starting block only.
				iv = null;
				break;
			case TEID_MODE_CBC:
			{
				if(nOrder == 0x00 || nOrder == 0x01){
					bP2 |= 0x01;
				}
			}
			break;
			default:
			this.status = 0xE0100005L;
			return this.status;
		}
		
		ArrayList<Byte> data = new ArrayList<Byte>();
		switch(nOrder){
			case 0x00:
			case 0x01:
				data.add((byte) 0x00);
				data.add((byte) 0x00);
				data.add((byte) (nKeyID>>8));
				data.add((byte) nKeyID);
				
				//iv
				if (iv != null) {
                    data.addAll(iv);
				}
				data.addAll(arryData);
				break;
			case 0x02:
			case 0x03:
				data.addAll(arryData);
				break;
            default:
				this.status = 0xE0100005L;
				return this.status;
		}
		// Lc is always written with lengthBytes width here, unlike the key commands that switch to
		// three bytes above 255.
		sb.setCommand((byte)0x80, (byte)0xFA, (byte)nOrder, bP2, ApduUtil.intToBytes(data.size(),lengthBytes), data );
		ByteResult pResponse = new ByteResult();
		ByteResult pSw = new ByteResult();

		if( 0 != (status = this.reader.SendApdu( sb.getCommand(), pResponse, pSw ) ) ) {
            return status;
        }
		//获取状态码
		int ulSw = ApduUtil.twoBytesToInt(pSw.arrData);
		if (0x9000 != ulSw) {
			this.status = 0xE0100000L | ulSw;
            return this.status;
		}
		
		for (int i=0; i<pResponse.arrData.length; i++) {
			out.add(pResponse.arrData[i]);
		}
		this.status = 0L;
		return this.status;
    }

    /**
     * Encrypts by calling encryptData with bEncrypt true, passing the arguments in its own order.
     */
    @Override
    public  long encrypt(int nKeyID,Constants.TEID_SYMMERTIC_MODE ulMode, ArrayList<Byte> iv, Constants.TEID_SYMMERTIC_ALG alg, ArrayList<Byte> data, ArrayList<Byte> out) {
        return this.encryptData(true,alg,nKeyID,ulMode,iv,data,out);
    }
    
    /**
     * Decrypts through the same path as encrypt, with bEncrypt false, which sets P2's 0x80
     * direction bit on the starting block.
     */
    @Override
    public  long decrypt(int nKeyID,Constants.TEID_SYMMERTIC_MODE ulMode, ArrayList<Byte> iv, Constants.TEID_SYMMERTIC_ALG alg, ArrayList<Byte> data, ArrayList<Byte> out) {
        return this.encryptData(false,alg,nKeyID,ulMode,iv,data,out);
    }

}
