/*
 * Runs an eID card session over a card reader, turning caller requests into card commands and
 * reporting every outcome as a long status code, with 0 meaning success. Nearly every method
 * writes its code into commands.status through SET_RESULT and returns that field, so each check
 * leaves the shared status set and a caller can stop at the first nonzero result. Card state is
 * loaded lazily in a fixed order: ability info, then a file-system layout chosen from its version,
 * then the container count, and container tables are read from the card again on each lookup.
 * Imported symmetric keys are tracked in a session list that close() releases.
 */
package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.util.ApduBuilder;
import cn.telvotec.apdu.util.ApduUtil;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_ASYMMERTIC_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_END_ORDER;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_HASH_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_PADDING_TYPE;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_PUBLIC_KEY;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_SYMMERTIC_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_SYMMERTIC_MODE;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo.ABILITY_INFO;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo.IntResult;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo.PinMinMaxLen;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo.PinResult;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

public class CardSession {
	
	/**
	 * Device the session opens, locks, resets and sends APDUs through; CHECK_READER_READY rejects
	 * every reader-level call with 0xE0110003 while it is null.
	 */
	protected CardReader reader = null;
	/**
	 * Command layer that does the card work and also holds the shared status field written by
	 * SET_RESULT, so almost every method here dereferences it.
	 */
	protected CardBase commands = null;
	/**
	 * Layout picked by selectFileSystem from the card's file-system version; it supplies the
	 * container file IDs and caches the container count, and close() clears it.
	 */
	private CardFileSystem fileSystem = null;
	public ArrayList<FileTable.FileEntry> entries;
	/**
	 * Cached card ability info; loadAbilityInfo fills it only while it is null, getAbilityInfo
	 * copies it out, and close() clears it.
	 */
	private ABILITY_INFO abilityInfo = null;
	/**
	 * Symmetric key handles imported or registered in this session; findKeyHandle checks handles
	 * against it and close() releases what is left.
	 */
	private ArrayList<KEY_HANDLE_STRUCT> keyHandles = new ArrayList<KEY_HANDLE_STRUCT>();
	/**
	 * Cached outcome of checkStatus, meaningful only once verifyAttempted is true; both are reset
	 * by close().
	 */
	private boolean verified = false;
	private boolean verifyAttempted = false;
	
	
	/**
	 * Maps the version number to a layout class: 257 (0x0101) picks CardFileSystem101 and 259
	 * (0x0103) picks CardFileSystem103. Any other version returns false and leaves the previous
	 * layout in place. abilityInfo must already be loaded or this throws.
	 */
	private boolean selectFileSystem() {
		
		switch(this.abilityInfo.shFileSystemVer){
		case 257: {
			this.fileSystem = new CardFileSystem101();
			break;
		}
		case 259: {
			this.fileSystem = new CardFileSystem103();
			break;
		}
		default: {
			return false;
		}
		}
		
		return true;
	}
	
    /**
     * Reads card info into a fresh object after syncing files; a failed read drops the cache, so
     * callers that test abilityInfo for null after this see the failure.
     */
    private long loadAbilityInfo() {
    	long ret;
    	ABILITY_INFO abilityInfo = new ABILITY_INFO();
    	
    	ret = CHECK_STATUS_READY();
    	if(ret != 0L) return this.commands.status;
    	
    	ret = this.commands.syncFiles(false);
    	if(0L != ret) return this.commands.status;
    	
    	ret = this.commands.getCardInfo(abilityInfo);
    	if(0L != ret) {
    		this.abilityInfo = null;
    		return this.commands.status;
    	}
    	
    	// A successful read is stored only when nothing is cached yet, so the first info read
    	// stays until close() sets the field back to null.
    	if(this.abilityInfo == null) this.abilityInfo = abilityInfo;
    	SET_RESULT(0L);
		return this.commands.status;
    }
    
    /**
     * Loads the number of container slots once per layout; fileSystem.containerCount of -1 marks
     * it unread. Needs selectFileSystem to have run first, otherwise CHECK_FILE_SYSTEM_READY fails
     * with 0xE0110025.
     */
    private long loadContainerCount() {
    	long ret;
    	ArrayList<Byte> countData = new ArrayList<Byte>();
    	
    	ret = CHECK_STATUS_READY();
    	if(ret != 0L) return this.commands.status;
    	
    	ret = this.commands.syncFiles(false);
    	if(0L != ret) return this.commands.status;
    	
    	ret = CHECK_FILE_SYSTEM_READY();
    	if(ret != 0L) return this.commands.status;
    	
    	if(this.fileSystem.containerCount == -1) {
    		
    		// on status 0x86 the read is retried with length 0
    		ret = this.commands.readFileData(this.fileSystem.containerCountFile.ulFileID, 0, 1, countData);
    		// Only the low byte of the code is compared, so any failure whose code ends in 0x86
    		// triggers the retry.
    		if(ret != 0L && ((byte)(ret & 0xFFFF) == (byte)0x86)) {
    			ret = this.commands.readFileData(this.fileSystem.containerCountFile.ulFileID, 0, 0, countData);
    		}
    		
    		if(ret != 0L) return this.commands.status;
    		
    		if(countData.size() > 0) {
    			// The first byte of the count file becomes the slot count; an empty read fails
    			// with 0xE0110001 instead of leaving the count unknown.
    			this.fileSystem.containerCount = countData.get(0);
    		}else {
    			SET_RESULT(0xE0110001L);
    			return this.commands.status;
    		}
    		
    	}
    	
    	SET_RESULT(0L);
    	return this.commands.status;
    }
	
	/**
	 * Opens the device only when GetDeviceState reports a nonzero state. On success it returns 0
	 * directly; the shared status is already 0 from CHECK_READER_READY. A thrown exception becomes
	 * 0xE011001A.
	 */
	public final long open() {
		long r;
		long r1;
		
		r = CHECK_READER_READY();
		if(r != 0L) return this.commands.status;
		
		try {
			r1 = this.reader.GetDeviceState();
			if(r1 != 0L) {
				r1 = this.reader.OpenDevice();				
			}
			if(r1 == 0L) return 0L;
			else {
				SET_RESULT(r1);
			}
		}catch(Exception e) {
			e.printStackTrace();
			SET_RESULT(0xE011001AL);
		}
		return this.commands.status;
		
	}
	
	/**
	 * Copies the cached ability info field by field into the caller's object and fails with
	 * 0xE0110023 if nothing is cached yet. The three arrays are copied into the caller's existing
	 * arrays, so those must be at least as long as the cached ones or arraycopy throws.
	 */
	public final long getAbilityInfo(ABILITY_INFO info){
		long result;
		ABILITY_INFO tmp;
		result = CHECK_READER_READY();
		if(result != 0L) return this.commands.status;
		
		result = CHECK_NOT_NULL(info);
		if(result != 0L) return this.commands.status;
		
		if(this.abilityInfo == null) {
			SET_RESULT(0xE0110023L);
		}else {
			SET_RESULT(0L);
		}
		
		if(0L != this.commands.status) return this.commands.status;
		
		tmp = this.abilityInfo;
		info.asymmetricItems = tmp.asymmetricItems;
		info.hashItems = tmp.hashItems;
		System.arraycopy(tmp.idCarrier, 0, info.idCarrier, 0, tmp.idCarrier.length);
		System.arraycopy(tmp.issuerOrg, 0, info.issuerOrg, 0, tmp.issuerOrg.length);
		System.arraycopy(tmp.reserved, 0, info.reserved, 0, tmp.reserved.length);
		info.shChipVer = tmp.shChipVer;
		info.shCosVer = tmp.shCosVer;
		info.shDllVer = tmp.shDllVer;
		info.shFileSystemVer = tmp.shFileSystemVer;
		info.shJavaVer = tmp.shJavaVer;
		info.symmetricItems = tmp.symmetricItems;
		info.shOfflineFlag = tmp.shOfflineFlag;
		info.shUserAsymAlgType = tmp.shUserAsymAlgType;
		
		return 0L;
	}
	
	/**
	 * Reports whether the card can be brought up and caches the answer. The first call runs sync,
	 * ability info, layout selection and container count in order and derives the answer from the
	 * resulting status. Later calls return the cached flag until close() clears it.
	 */
	public final long checkStatus(BoolResult boolResult){
		if(CHECK_READER_READY() != 0L) return this.commands.status;
		if(CHECK_NOT_NULL(boolResult) != 0L) return this.commands.status;
		
		if(this.verifyAttempted) {
			boolResult.data = this.verified;
			return 0L;
		}
		
		SET_RESULT(0L);
		
		// Each stage runs only if the previous one succeeded, so the status read afterwards is
		// that of the first stage that failed, or 0.
		if(this.commands.syncFiles(false) == 0L) {
			if(loadAbilityInfo() == 0L && this.abilityInfo != null) {
				if(selectFileSystem()) {
					loadContainerCount();
				}
			}
		}
		
		long result = this.commands.status;

		// Errors whose low 16 bits are 0x0001 or 0x0022, or whose high 16 bits are 0xE015, go back
		// to the caller uncached so the check runs again next time. Any other failure is reported
		// as success with data false and cached. For example, 0xE0110025 yields false and a return
		// of 0.
		if(0L == result) {
			boolResult.data = true;
			this.verified = true;
		}else if(0x0001 == (result & 0x0000ffff)
				||0x0022 == (result & 0x0000ffff)
				||0xE0150000L == (result & 0xffff0000)) {
			// these errors are returned without caching a verification state
			return result;
		}else{
			result = 0L;
			boolResult.data = false;
			this.verified = false;
		}
		
		this.verifyAttempted = true;
		SET_RESULT(result);
		
		return this.commands.status;
		
	}
	
	public final long getDeviceState() {
		return this.reader.GetDeviceState();
	}
	
	/**
	 * Drops the cached verification state even when the reader is missing, then releases tracked
	 * keys, closes the device and clears the cached info and layout.
	 */
	public final long close() {
		long r;
		
		this.verified = false;
		this.verifyAttempted = false;
		r = CHECK_READER_READY();
		if(r != 0L) return this.commands.status;
		
				
		// Releasing keys needs an open device, so the device is reopened when its state is
		// nonzero. If reopening fails, the keys stay in the list and the close goes ahead.
		if(this.keyHandles.size() != 0) {
			r = this.reader.GetDeviceState();
			if(r != 0L) {
				r = this.reader.OpenDevice();
			}
			
			if(r == 0L){
				
				// Each successful releaseKey removes the head of the list, so this frees at most
				// five handles. A release that fails leaves the same handle at index 0, and it is
				// tried again on the next pass.
				for(int i = 0; i < 5; i++) {
					if(this.keyHandles.size() == 0) break;
					this.releaseKey(this.keyHandles.get(0));
				}
				
			}
		}
		
		// A nonzero CloseDevice result is returned before the caches are cleared. An exception is
		// printed and the clearing still happens.
		try {
			r = this.reader.CloseDevice();
			if(r!= 0L) {
				SET_RESULT(r);
				return this.commands.status;
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		this.fileSystem = null;
		this.abilityInfo = null;
		
		SET_RESULT(0L);
		return this.commands.status;
		
	}
	
	/**
	 * The reset result becomes the status, but a later sync or reload overwrites it. After a reset
	 * the ability info, layout and container count are loaded again.
	 */
	public final long reset() {
		long r;
		
		r = CHECK_READER_READY();
		if(r != 0L) return this.commands.status;
		
		SET_RESULT(this.reader.Reset());
		
		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		// do/while(false) serves as a block that break can leave, so a failed ability load or an
		// unknown file-system version skips the remaining steps.
		do {
			loadAbilityInfo();
			if(0L != this.commands.status) break;
			
			if(!selectFileSystem()) break;
			
			
			loadContainerCount();
		} while(false);
		
		return this.commands.status;
	}
	
	/*
	 * 锁定读卡器。
	 * */
	public final long lock() {
		long r;
		
		r = CHECK_READER_READY();
		if(r != 0L) return this.commands.status;
		return (this.reader.Lock());
	}
	
	/**
	 * Returns the reader's own unlock code directly; the shared status only reflects the reader
	 * check.
	 */
	public final long unlock() {
		long r;
		
		r = CHECK_READER_READY();
		if(r != 0L) return this.commands.status;
		return this.reader.Unlock();
	}
	
	/**
	 * The single writer of the shared status; every CHECK_ helper and public method reports
	 * through it.
	 */
	private void SET_RESULT(long r) {
		this.commands.status = r;
	}
	
	/**
	 * Sends raw command bytes on the smart-card channel and reduces the outcome to one code. An
	 * empty request fails with 0xE0110006, a transport failure passes the reader's code through,
	 * and a card status word other than 0x9000 is ORed into 0xE0100000. For example, status word
	 * 0x6A82 becomes 0xE0106A82.
	 */
	public final long sendApdu(byte[] request, ByteResult response,
			  ByteResult resultCode) {
		if(0L != CHECK_NOT_NULL(request)) return this.commands.status;
		if(request.length == 0) {
			SET_RESULT(0xE0110006L);
			return this.commands.status;
		}
		
		if(0L != CHECK_READER_READY()) return this.commands.status;
		
		ApduBuilder builder = new ApduBuilder(request.length, ApduBuilder.ChannelType.EID_SMART_CARD);
		builder.setData(request);
		
		long ret = this.reader.SendApdu(builder.build(), response, resultCode);
		if(0L != ret) {
			SET_RESULT(ret);
			return this.commands.status;
		}
		
		int sw;
		sw = ApduUtil.getStatusWord(resultCode.arrData);
		if(sw != 0x9000) {
			SET_RESULT(0xE0100000L | sw);
			return this.commands.status;
		}
		
		SET_RESULT(0L);
		return this.commands.status;
	}
	
	/**
	 * Copies 40 name bytes from each of 8 container slots into the caller's [8][40] array. Any
	 * index that runs off either the caller's array or the table is reported as 0xE011001C. Bytes
	 * already copied before that point stay in the caller's array.
	 */
	public final long getContainerData(byte[][] containerContent) {
		ContainerTable containers = new ContainerTable();
		
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(containerContent)) return this.commands.status;
		
		if(0L != LOAD_CONTAINERS(containers)) return this.commands.status;
		
		try {
			for(int i = 0; i < 8; i++) {
				for(int j = 0; j < 40; j++) {
					containerContent[i][j] = containers.items[i].name[j];
				}
			}
		}catch(ArrayIndexOutOfBoundsException e) {
			SET_RESULT(0xE011001CL);
			return this.commands.status;
		}
		
		SET_RESULT(0L);
		return this.commands.status;
	}

	/**
	 * Looks up a container by name, where names are 1 to 40 bytes, and copies its key-exchange
	 * algorithm, signing algorithm and flags. An unknown name fails with 0xE0110013.
	 */
	public final long getContainerInfo(byte[] containerName, Constants.TEID_CONTAINER_INFO containerInfo) {
		
		ContainerTable containers = new ContainerTable();
		
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(containerName)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(containerInfo)) return this.commands.status;
		
		if(0L != CHECK_DATA_LENGTH(containerName.length)) return this.commands.status;
		
		if(0L != LOAD_CONTAINERS(containers)) return this.commands.status;
		
		long index;
		index = FIND_CONTAINER(containerName,containers);
		if(0L != CHECK_INDEX(index)) return this.commands.status;
		
		// The index is cast to int because the lookup result is held in a long for CHECK_INDEX.
		containerInfo.ulKeyExAlg = containers.items[(int)index].keyExAlg;
		containerInfo.ulSignAlg = containers.items[(int)index].signAlg;
		containerInfo.ulFlags = containers.items[(int)index].flags;
		
		SET_RESULT(0L);
		return this.commands.status;
	}
	
	/**
	 * Performs the public-key operation for a container key through asymmetricVerify. A null
	 * container name uses key index 0 with RSA1024. Otherwise the public key ID and algorithm come
	 * from the container's key-exchange or signing slot. Output bytes are appended to encData, and
	 * its existing contents are kept.
	 */
	public final long asymmetricEncrypt(byte[] containerName, boolean sign, Constants.TEID_KEY_TYPE keyType, ArrayList<Byte> srcData,
			ArrayList<Byte> encData) {
		ContainerTable containers = new ContainerTable();
		long retVal;
		short keyIndex = -1;
		
		
		TEID_ASYMMERTIC_ALG algType = TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024;
		ArrayList<Byte> data = new ArrayList<Byte>();
		ArrayList<Byte> outPut = new ArrayList<Byte>();
		ArrayList<Byte> padData= new ArrayList<Byte>();
		ArrayList<Byte> unpadData = new ArrayList<Byte>(); 
		
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(srcData)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(encData)) return this.commands.status;
		
		if(0L != LOAD_CONTAINERS(containers)) return this.commands.status;
		
		long index;
		if(containerName == null) {
			keyIndex = 0;
		}else {
			if(0L != CHECK_DATA_LENGTH(containerName.length)) return this.commands.status;
			
			index = FIND_CONTAINER(containerName, containers);
			if(0L != CHECK_INDEX(index)) return this.commands.status;
			
			if(0L != CHECK_KEY_TYPE(keyType)) return this.commands.status;
			
			if(0L != CHECK_ALG_TYPE(algType, keyType)) return this.commands.status;
			
			if(keyType == Constants.TEID_KEY_TYPE.TEID_KEYEX) {
				keyIndex = containers.items[(int)index].keyExPublicKeyId;
				algType = containers.items[(int)index].keyExAlg;
			}else if(keyType == Constants.TEID_KEY_TYPE.TEID_SIGN) {
				keyIndex = containers.items[(int)index].signPublicKeyId;
				algType = containers.items[(int)index].signAlg;
			}
			
		}
		
		if(algType == null) {
			SET_RESULT(0xE0110011L);
			return this.commands.status;
		}
		
		data.addAll(srcData);
		
		int keyLen;
		keyLen =GET_KEY_LENGTH(algType);
		byte[] input;
		// For RSA with sign set and input shorter than the modulus, the input is PKCS#1 v1.5 type
		// 2 padded to full length first. With a 1024-bit key, 20 input bytes become 128: 00 02,
		// 105 random nonzero bytes, 00, then the data.
		if((algType == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024
			|| algType == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280
			|| algType == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048)
			&& sign && srcData.size() < keyLen) {
			retVal = PAD_DATA(ApduUtil.toByteArray(srcData), keyLen, TEID_PADDING_TYPE.TEID_PADDING_TYPE_2, padData);
			if(0L != retVal) {
				SET_RESULT(retVal);
				return this.commands.status;
			}
			
			input = ApduUtil.toByteArray(padData);
			
		}else {
			
			input = ApduUtil.toByteArray(srcData);
			
		}
		
		if(0L != this.commands.asymmetricVerify(algType, keyIndex, ApduUtil.toByteList(input), outPut)) return this.commands.status;
		
		byte[] output;
		// With sign clear and a full-modulus-length input, the result is expected to carry type 1
		// padding, which is removed. A padding mismatch is reported as 0xE0110008.
		if((algType == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024
			|| algType == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280
			|| algType == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048)
			&& !sign && srcData.size() == keyLen) {
			
			retVal = UNPAD_DATA(ApduUtil.toByteArray(outPut), TEID_PADDING_TYPE.TEID_PADDING_TYPE_1, unpadData);
			if(retVal != 0L) {
				SET_RESULT(0xE0110008L);
				return this.commands.status;
			}
			
			output = ApduUtil.toByteArray(unpadData);
			
		}else {
			
			output = ApduUtil.toByteArray(outPut);
			
		}
		
		for(int i = 0; i < output.length; i++) {
			encData.add(output[i]);
		}
		
		SET_RESULT(0L);
		return this.commands.status;
		
	}
	
	/**
	 * Builds a PKCS#1 v1.5 block of exactly keyLen bytes into padData: 00, the block type, filler,
	 * 00, then the data. Type 1 filler is 0xFF and type 2 filler is random nonzero bytes. padData
	 * is appended to, so callers pass an empty list.
	 */
	private long PAD_DATA(byte[] srcData, int keyLen, TEID_PADDING_TYPE padType, ArrayList<Byte> padData) {
		byte[] padDataPtr = new byte[keyLen];
		
		if(padType != TEID_PADDING_TYPE.TEID_PADDING_TYPE_1 && padType != TEID_PADDING_TYPE.TEID_PADDING_TYPE_2) {
			SET_RESULT(0xE0110033L);
			return this.commands.status;
		}
		
		if(srcData == null) {
			SET_RESULT(0xE0110034L);
			return this.commands.status;
		}
		
		int srcDataLen;
		srcDataLen = srcData.length;
		// Needs at least 8 filler bytes plus 3 marker bytes. For keyLen 128 the most data accepted
		// is 117 bytes.
		if(srcDataLen > keyLen - 11) {
			SET_RESULT(0xE0110034L);
			return this.commands.status;
		}
		
		Arrays.fill(padDataPtr, (byte)0x00);
		
		// Filler length is whatever is left after the data and the three markers. For keyLen 256
		// and 32 data bytes that is 221.
		int randDataLen = keyLen - srcDataLen - 3;
		ArrayList<Byte> randData = new ArrayList<Byte>();
		if(padType == TEID_PADDING_TYPE.TEID_PADDING_TYPE_1) {
			for(int i = 0; i < randDataLen; i++) {
				randData.add((byte)0xFF);
			}
		}else {
			// type 2 padding bytes are random and non-zero
			SecureRandom rand = new SecureRandom();
			while(randData.size() < randDataLen) {
				byte b = (byte)rand.nextInt(256);
				if(b != 0x00) {
					randData.add(b);
				}
			}
		}
		
		padData.add((byte)0x00);
		if(padType == TEID_PADDING_TYPE.TEID_PADDING_TYPE_1) {
			padData.add((byte)0x01);
		}else {
			padData.add((byte)0x02);
		}
		padData.addAll(randData);
		padData.add((byte)0x00);
		padData.addAll(ApduUtil.toByteList(srcData));
		
		return 0L;
		
	}
	
	/**
	 * Checks the leading 00 and the block-type byte, then returns everything after the first zero
	 * byte that follows them. The filler itself is not checked. Output is appended to srcData.
	 */
	private long UNPAD_DATA(byte[] padData, TEID_PADDING_TYPE padType, ArrayList<Byte> srcData) {
		int index = 0;
		if(padType != TEID_PADDING_TYPE.TEID_PADDING_TYPE_1
				&& padType != TEID_PADDING_TYPE.TEID_PADDING_TYPE_2) {
			SET_RESULT(0xE0110033L);
			return this.commands.status;
		}
		
		if(padData == null) {
			SET_RESULT(0xE0110034L);
			return this.commands.status;
		}
		
		// A null block is rejected earlier, but an array shorter than 2 bytes would make the
		// checks here throw.
		if(padData[0] != 0x00) {
			SET_RESULT(0xE0110035L);
			return this.commands.status;
		}
		if((padType == TEID_PADDING_TYPE.TEID_PADDING_TYPE_1) && (padData[1] != 0x01)) {
			SET_RESULT(0xE0110035L);
			return this.commands.status;
		}
		if((padType == TEID_PADDING_TYPE.TEID_PADDING_TYPE_2) && (padData[1] != 0x02)) {
			SET_RESULT(0xE0110035L);
			return this.commands.status;
		}
		
		// Scans from offset 2 for the 00 separator. For 00 01 FF FF 00 AA BB, index stops at 4 and
		// AA BB is returned.
		for(index = 2; index < padData.length; index++) {
			if(padData[index] == 0x00) {
				break;
			}
		}
		
		if(index == padData.length) {
			SET_RESULT(0x00000035);
			return this.commands.status;
		}
		
		for(int i = index + 1; i < padData.length; i++) {
			srcData.add(padData[i]);
		}
		
		return 0L;
		
	}
	
	/**
	 * Performs the private-key operation for a named container through asymmetricSign. The private
	 * key ID and algorithm come from the container's key-exchange or signing slot. Here the
	 * padding types are swapped compared with asymmetricEncrypt: type 1 is added when signing, and
	 * type 2 is removed when decrypting.
	 */
	public final long asymmetricDecrypt(byte[] containerName, boolean sign, Constants.TEID_KEY_TYPE keyType, ArrayList<Byte> encData,
			ArrayList<Byte> srcData) {
		TEID_ASYMMERTIC_ALG algType = TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024;
		short keyIndex = 0;
		ContainerTable containers = new ContainerTable();
		int index;
		long retVal;
		ArrayList<Byte> padData = new ArrayList<Byte>();
		ArrayList<Byte> unpadData = new ArrayList<Byte>();
		
		if(0L != CHECK_STATUS_READY()) return this.commands.status;

		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(encData)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(srcData)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(containerName)) return this.commands.status;
		
		if(0L != CHECK_DATA_LENGTH(containerName.length)) return this.commands.status;
		
		if(0L != CHECK_KEY_TYPE(keyType)) return this.commands.status;
		
		if(0L != LOAD_CONTAINERS(containers)) return this.commands.status;
		
		index = FIND_CONTAINER(containerName, containers);
		if(0L != CHECK_INDEX(index)) return this.commands.status;
		
		if(keyType == Constants.TEID_KEY_TYPE.TEID_KEYEX) {
			keyIndex = containers.items[index].keyExPrivateKeyId;
			algType = containers.items[index].keyExAlg;
		}else if(keyType == Constants.TEID_KEY_TYPE.TEID_SIGN) {
			keyIndex = containers.items[index].signPrivateKeyId;
			algType = containers.items[index].signAlg;
		}
		
		if(algType == null) {
			SET_RESULT(0xE0110011L);
			return this.commands.status;
		}
		
		if(0L != CHECK_ALG_TYPE(algType, keyType)) return this.commands.status;
		
		int keyLen;
		keyLen = GET_KEY_LENGTH(algType);
		byte[] input;
		// Signing input shorter than the modulus is padded to full length with 0xFF filler. For a
		// 2048-bit key, 32 bytes become 256.
		if((algType == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024
				|| algType == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280
				|| algType == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048) 
				&& sign && encData.size() < keyLen) {
			retVal = PAD_DATA(ApduUtil.toByteArray(encData), keyLen, TEID_PADDING_TYPE.TEID_PADDING_TYPE_1, padData);
			if(0L != retVal) {
				SET_RESULT(retVal);
				return this.commands.status;
			}
			input = ApduUtil.toByteArray(padData);
		}else {
			input = ApduUtil.toByteArray(encData);
		}
		
		ArrayList<Byte> output = new ArrayList<Byte>();
		if(0L != this.commands.asymmetricSign(algType, keyIndex, ApduUtil.toByteList(input), output)) return this.commands.status;
		
		byte[] result;
		// Removing the padding applies only when the ciphertext is exactly one modulus long. Other
		// inputs return the raw card output unchanged.
		if((algType == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024
			|| algType == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280
			|| algType == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048) 
			&& !sign && encData.size() == keyLen) {
			retVal = UNPAD_DATA(ApduUtil.toByteArray(output), TEID_PADDING_TYPE.TEID_PADDING_TYPE_2, unpadData);
			if(0L != retVal) {
				SET_RESULT(retVal);
				return this.commands.status;
			}
			result = ApduUtil.toByteArray(unpadData);
		}else {
			result = ApduUtil.toByteArray(output);
		}
		
		for(int i = 0; i < result.length; i++) {
			srcData.add(result[i]);
		}
		
		SET_RESULT(0L);
		return this.commands.status;
		
	}
	
	/**
	 * Passes the caller's structure to the command layer, which fills in the card's minimum and
	 * maximum PIN lengths.
	 */
	public final long getPinLengthLimits(PinMinMaxLen pPinMinMaxLen) {
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(Long.valueOf(pPinMinMaxLen.ulMin))) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(Long.valueOf(pPinMinMaxLen.ulMax))) return this.commands.status;
		
		long ret = this.commands.queryPinLengthLimits(pPinMinMaxLen);
		if(0L != ret) return this.commands.status;
		
		SET_RESULT(0L);
		return this.commands.status;
		
	}
	
	/**
	 * Verifies the user PIN after reading the card files. On failure, result carries either the
	 * lock flag or the remaining retry count, not both, and the card's error code is returned.
	 */
	public final long verifyPin(Constants.TEID_ROLE role, String pin, PinResult result) {
		
		PinResult tempResult = new PinResult();
		long ret;
		ArrayList<Byte> randData = new ArrayList<Byte>();
		
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != CHECK_PIN_VALID(pin)) return this.commands.status;
		
		if(0L != CHECK_ROLE(role)) return this.commands.status;
		
		if(0L != this.commands.readFiles(false)) return this.commands.status;
		
		result.iRetryNum = 0;
		result.bIsLock = false;
		
		ret = this.commands.verifyPin(pin,tempResult);
		
		if(0L != ret) {
			
			if(tempResult.bIsLock) {
				result.bIsLock = tempResult.bIsLock;
			}else {
				result.iRetryNum = tempResult.iRetryNum;
			}
			SET_RESULT(ret);
			return this.commands.status;
		}
		
		// On success a 16-byte challenge is requested and then discarded. Its status is
		// overwritten by the success code set next.
		this.generateRandom(randData, 16);
		
		SET_RESULT(0L);
		return this.commands.status;
		
	}

	/**
	 * Rejects a null or empty PIN, and any PIN ApduUtil.isValidPin refuses, with 0xE0110005.
	 */
	private long CHECK_PIN_VALID(String pin) {
		
		if(pin == null || pin.length() == 0) {
			SET_RESULT(0xE0110005L);
			return this.commands.status;
		}
		SET_RESULT(ApduUtil.isValidPin(pin) ? 0L : 0xE0110005L);
		return this.commands.status;
		
	}
	
	/**
	 * Asks the command layer to read every card file and returns its failure code if any.
	 */
	public final long readAllFiles() {
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != this.commands.readAllFiles()) return this.commands.status;
		
		SET_RESULT(0L);
		return this.commands.status;
	}
	
	/**
	 * Changes the user PIN, with both values validated first, and fills result with retry
	 * information from the card. A 16-byte challenge is requested afterwards whether the change
	 * failed or succeeded.
	 */
	public final long changePin(Constants.TEID_ROLE role, String oldPinValue, String newPinValue,
			 PinResult result) {
		
		ArrayList<Byte> randData = new ArrayList<Byte>();
		
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		if(0L != CHECK_PIN_VALID(oldPinValue)) return this.commands.status;
		
		if(0L != CHECK_PIN_VALID(newPinValue)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(result)) return this.commands.status;
		
		if(0L != CHECK_ROLE(role)) return this.commands.status;
		
		long ret;
		
		// The retry count and lock flag are cleared first, so a caller never sees values left over
		// from an earlier call.
		result.iRetryNum = 0;
		result.bIsLock = false;
		ret = this.commands.changePin(oldPinValue, newPinValue, result);
		if(0L != ret) {
			// keep the error of the PIN change across the random request
			long lastError = this.commands.status;
			this.generateRandom(randData, 16);
			SET_RESULT(lastError);
			return this.commands.status;
		}
		
		this.generateRandom(randData, 16);
		
		SET_RESULT(0L);
		return ret;
		
	}
	
	/**
	 * Collects random bytes from the card in 8-byte challenges and appends exactly dataLen of them
	 * to outData. A dataLen of 0 sends no challenge and adds nothing.
	 */
	public final long generateRandom(ArrayList<Byte> outData, int dataLen) {
		
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		if(outData == null) {
			SET_RESULT(0xE0110005L);
			return this.commands.status;
		}
		
		int randDataLenRounded;
		// Rounds up to whole challenges. A dataLen of 20 gives 20/8 = 2 plus 1, so three
		// challenges (24 bytes), and the first 20 are copied.
		if(dataLen % 8 != 0) {
			randDataLenRounded = dataLen / 8 + 1;
		}else {
			randDataLenRounded = dataLen / 8;
		}
		
		// the card returns 8 random bytes per challenge
		ArrayList<Byte> randData = new ArrayList<Byte>();
		for(int i = 0; i < randDataLenRounded; i++) {
			if(0L != this.commands.getChallenge(8, randData)) return this.commands.status;
		}
		
		for(int i = 0; i < dataLen; i++) {
			outData.add(randData.get(i));
		}
		
		SET_RESULT(0L);
		return this.commands.status;
		
	}
	
	/**
	 * Hashes data on the card with the chosen algorithm and requested length, putting the digest
	 * in hashResult. The data list itself is not checked here.
	 */
	public final long hash(TEID_HASH_ALG hashAlg, ArrayList<Byte> data, ByteResult hashResult, int hashLen) {
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(hashResult)) return this.commands.status;
		
		long ret;
		ret = this.commands.hashData(hashAlg, hashLen, data, hashResult);
		if(0L != ret) {
			SET_RESULT(ret);
			return this.commands.status;
		}
		
		SET_RESULT(0L);
		return this.commands.status;
	}
	
	/**
	 * Returns the modulus or key size in bytes used for padding decisions: 128, 160 or 256 for the
	 * RSA sizes, and 64 for SM2. Any other algorithm gives 0.
	 */
	private static int GET_KEY_LENGTH(TEID_ASYMMERTIC_ALG algType) {
		int keyLen = 0;
		switch(algType) {
		case TEID_ALG_RSA1024:
			keyLen = 128;
			break;
		case TEID_ALG_RSA1280:
			keyLen = 160;
			break;
		case TEID_ALG_RSA2048:
			keyLen = 256;
			break;
		case TEID_ALG_SM2:
			keyLen = 64;
			break;
		default:
			break;
		}
		return keyLen;
	}
	
	/**
	 * Gate for reader calls; it also clears the status on success, so it resets any earlier error.
	 */
	private long CHECK_READER_READY() {
		if(this.reader == null) {
			SET_RESULT(0xE0110003L);
			return this.commands.status;
		}else {
			SET_RESULT(0L);
			return this.commands.status;
		}
	}
	
	private long CHECK_STATUS_READY() {
		if(this.commands == null) {
			SET_RESULT(0xE0110003L);
			// When commands is null, this line throws NullPointerException instead of returning the
			// error.
			return this.commands.status;
		}else {
			SET_RESULT(0L);
			return this.commands.status;
		}
	}
	
	/**
	 * Reports 0xE0110005 for null and resets the status to 0 otherwise.
	 */
	private long CHECK_NOT_NULL(Object obj){
		if(obj == null) {
			SET_RESULT(0xE0110005L);
			return this.commands.status;
		}else {
			SET_RESULT(0L);
			return this.commands.status;
		}
	}
	
	/**
	 * Fails with 0xE0110025 until selectFileSystem has chosen a layout; close() brings that back
	 * by setting the layout to null.
	 */
	private long CHECK_FILE_SYSTEM_READY() {
		if(this.fileSystem == null) {
			SET_RESULT(0xE0110025L);
			return this.commands.status;
		}else {
			SET_RESULT(0L);
			return this.commands.status;
		}
	}
	
	/**
	 * Container names must be 1 to 40 bytes, the size of a stored name field; 0 or 41 fails with
	 * 0xE0110006.
	 */
	private long CHECK_DATA_LENGTH(int dataLen) {
		if(dataLen == 0 || dataLen > 40) {
			SET_RESULT(0xE0110006L);
			return this.commands.status;
		}
		SET_RESULT(0L);
		return this.commands.status;
	}
	
	/**
	 * Only the key-exchange and signing key types pass; null or any other value gives 0xE0110011.
	 */
	private long CHECK_KEY_TYPE(Constants.TEID_KEY_TYPE keyType) {
		if(keyType == null) {
			SET_RESULT(0xE0110011L);
			return this.commands.status;
		}
		switch(keyType) {
		case TEID_KEYEX:
		case TEID_SIGN:
			SET_RESULT(0L);
			return this.commands.status;
		default:
			SET_RESULT(0xE0110011L);
			return this.commands.status;
		}
	}
	
	/**
	 * FIND_CONTAINER returns -1 when nothing matches, which maps to 0xE0110013.
	 */
	private long CHECK_INDEX(long aIndex) {
		if(aIndex == -1) {
			SET_RESULT(0xE0110013L);
			return this.commands.status;
		}
		SET_RESULT(0L);
		return this.commands.status;
	}
	
	/**
	 * Only the user role is accepted; null or any other role gives 0xE011000C.
	 */
	private long CHECK_ROLE(Constants.TEID_ROLE role) {
		if(role == null) {
			SET_RESULT(0xE011000CL);
			return this.commands.status;
		}
		switch(role) {
		case TEID_ROLE_USER:
			SET_RESULT(0L);
			return this.commands.status;
		default:
			SET_RESULT(0xE011000CL);
			return this.commands.status;
		}
	}
	
	/**
	 * SM2 keys are accepted only as signing keys; SM2 with any other key type fails with
	 * 0xE0110026.
	 */
	private long CHECK_ALG_TYPE(TEID_ASYMMERTIC_ALG algType, Constants.TEID_KEY_TYPE keyType) {
		if((algType == TEID_ASYMMERTIC_ALG.TEID_ALG_SM2) && (keyType != Constants.TEID_KEY_TYPE.TEID_SIGN)) {
			SET_RESULT(0xE0110026L);
			return this.commands.status;
		}
		SET_RESULT(0L);
		return this.commands.status;
	}
	
	/**
	 * Reads the container header, usage mask and records from the card into the table, in that
	 * order. Then it fills or clears each slot depending on whether its mask bit is set. Every
	 * read that ends in code 0x86 is retried once with length 0.
	 */
	private long LOAD_CONTAINERS(ContainerTable containers) {
		long ret;
		
		ArrayList<Byte> header = new ArrayList<Byte>();
		ArrayList<Byte> mask = new ArrayList<Byte>();
		ArrayList<Byte> containersContext = new ArrayList<Byte>();
		
		ret = CHECK_STATUS_READY();
		if(0L != ret) return this.commands.status;
		
		ret = CHECK_FILE_SYSTEM_READY();
		if(0L != ret) return this.commands.status;
		
		// on status 0x86 each read is retried with length 0
		ret = this.commands.readFileData(fileSystem.containerHeaderFile.ulFileID, 0, 24, header);
		if(ret != 0L && ((byte)(ret & 0x0000FFFF) == (byte)0x86)) {
			ret = this.commands.readFileData(fileSystem.containerHeaderFile.ulFileID, 0, 0, header);
		}
		if(ret != 0L) return this.commands.status;
		
		// the header is not parsed; the reads only require its 24 bytes to be present
		for(int i = 0; i < 24; i++) {
			header.get(i);
		}
		
		ret = this.commands.readFileData(fileSystem.containerMapFile.ulFileID, 0, 2, mask);
		if(ret != 0L && ((byte)(ret & 0x0000FFFF) == (byte)0x86)) {
			ret = this.commands.readFileData(fileSystem.containerMapFile.ulFileID, 0, 0, mask);
		}
		if(ret != 0L) return this.commands.status;
		
		// The two mask bytes form a little-endian short. Bytes 05 00 give 0x0005, which marks
		// slots 0 and 2 as used.
		containers.usageMap.mask = (short) ((mask.get(0) & 0x00FF) | (mask.get(1) & 0x00FF) << 8);
		
		// Records are 60 bytes each, so 8 slots means reading 480 bytes, and slot i starts at
		// offset i*60.
		ret = this.commands.readFileData(fileSystem.containerDataFile.ulFileID, 0, 60 * fileSystem.containerCount, containersContext);
		if(ret != 0L && ((byte)(ret & 0x0000FFFF) == (byte)0x86)) {
			ret = this.commands.readFileData(fileSystem.containerDataFile.ulFileID, 0, 0, containersContext);
		}
		if(ret != 0L) return this.commands.status;
		
		for(int i = 0; i < fileSystem.containerCount; i++) {
			
			byte[] maskBytes;
			byte[] mapBytes;
			maskBytes = ApduUtil.shortToBytes(containers.usageMap.mask);
			mapBytes = ApduUtil.intToBytes((int)Math.pow(2, i));
			
			// The slot test ANDs only byte 0 of the converted mask with byte 0 of the converted
			// 2^i value.
			if((byte)(maskBytes[0] & mapBytes[0]) != 0) {
				containers.items[i].load(containersContext, i * 60);
			}else {
				containers.items[i].clear();
			}
			
		}
		// 查找时按槽位下标扫描，所以记录读到的槽位数（未用的槽位已清空）
		containers.count = fileSystem.containerCount;
		SET_RESULT(0L);
		return this.commands.status;
	}
	
	/**
	 * Returns the first slot whose stored name matches, or -1. Names shorter than 40 bytes are
	 * compared as zero-padded fields, and 40-byte names are compared as they are.
	 */
	private int FIND_CONTAINER(byte[] containerName, ContainerTable containers) {
		int index = -1;
		int i;
		
		if(0L != CHECK_NOT_NULL(containerName)) return -1;
		
		if(0L != CHECK_DATA_LENGTH(containerName.length)) return -1;
		
		// names shorter than 40 bytes are compared zero-padded
		byte[] ptrName = null;
		// A 3-byte name "ABC" becomes A, B, C followed by 37 zero bytes. Against a stored 40-byte
		// name it matches on all 40 bytes, or on the first 4, which is the name plus its
		// terminating zero.
		if(containerName.length < 40) {
			ptrName = new byte[40];
			System.arraycopy(containerName, 0, ptrName, 0, containerName.length);
		}
		
		// A 40-byte name matches a stored name on all 40 bytes, or on its full length when the
		// stored name has the same length.
		if(ptrName == null) {
			for(i = 0; i < containers.count; i++) {
				if(containerName.length == 40
						&& ApduUtil.bytesEqual(containerName, containers.items[i].name, 40)
						|| containerName.length == containers.items[i].name.length
						&& ApduUtil.bytesEqual(containerName, containers.items[i].name, containerName.length)) {
					index = i;
					break;
				}
			}
		}else {
			for(i = 0; i < containers.count; i++) {
				if((ApduUtil.bytesEqual(ptrName, containers.items[i].name, 40))
						|| (40 == containers.items[i].name.length && ApduUtil.bytesEqual(ptrName, containers.items[i].name, containerName.length + 1))) {
					index = i;
					break;
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Exports the public key of a container's key-exchange or signing slot into pubKey and stamps
	 * it with the slot's algorithm. pubKey is reset before the name and key type are checked, so
	 * it is emptied even when the call later fails.
	 */
	public final long exportPublicKey(byte[] containerName, Constants.TEID_KEY_TYPE keyType, TEID_PUBLIC_KEY pubKey) {
		TEID_ASYMMERTIC_ALG algType;
		short keyIndex = -1;
		ContainerTable containers = new ContainerTable();
		long retVal;
		
		algType = null;
		
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(containerName)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(pubKey)) return this.commands.status;
		
		pubKey.reset();
		
		if(0L != CHECK_DATA_LENGTH(containerName.length)) return this.commands.status;
		
		if(0L != CHECK_KEY_TYPE(keyType)) return this.commands.status;
		
		if(0L != LOAD_CONTAINERS(containers)) return this.commands.status;
		
		long index = FIND_CONTAINER(containerName, containers);
		if(0L != CHECK_INDEX(index)) return this.commands.status;
		
		if(keyType == Constants.TEID_KEY_TYPE.TEID_KEYEX) {
			keyIndex = containers.items[(int)index].keyExPublicKeyId;
			algType = containers.items[(int)index].keyExAlg;
		}else if(keyType == Constants.TEID_KEY_TYPE.TEID_SIGN) {
			keyIndex = containers.items[(int)index].signPublicKeyId;
			algType = containers.items[(int)index].signAlg;
		}
		
		// A public key ID of 0 means the slot holds no key, reported as 0xE011000D.
		if(keyIndex == 0) {
			SET_RESULT(0xE011000DL);
			return this.commands.status;
		}
		
		ArrayList<Byte> pubKeyInfo = new ArrayList<Byte>();
		
		retVal = this.commands.exportPublicKey(algType, keyIndex, pubKey, 0, null, null, null, pubKeyInfo);
		if(0L != retVal) return this.commands.status;
		
		pubKey.ulAlg = algType;
		SET_RESULT(0L);
		return this.commands.status;
		
	}
	
	/**
	 * Reads the certificate file of a container slot. It first reads 8 bytes to learn the DER
	 * size, then reads exactly that many bytes into certData. A certificate file ID of 0 means no
	 * certificate and gives 0xE011000D.
	 */
	public final long readCertificate(byte[] containerName, Constants.TEID_KEY_TYPE keyType, ArrayList<Byte> certData){
		ContainerTable containers = new ContainerTable();
		short fileID = -1;
		int len = 0;
		ArrayList<Byte> header = new ArrayList<Byte>();
		long ret;
		
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(containerName)) return this.commands.status;
		
		if(0L != CHECK_DATA_LENGTH(containerName.length)) return this.commands.status;
		
		if(0L != CHECK_KEY_TYPE(keyType)) return this.commands.status;
		
		if(0L != LOAD_CONTAINERS (containers)) return this.commands.status;
		
		int index = FIND_CONTAINER(containerName, containers);
		if(0L != CHECK_INDEX (index)) return this.commands.status;
		
		if(keyType == Constants.TEID_KEY_TYPE.TEID_KEYEX) {
			fileID = containers.items[index].keyExCertFileId;
		}else if(keyType == Constants.TEID_KEY_TYPE.TEID_SIGN) {
			fileID = containers.items[index].signCertFileId;
		}
		
		if(fileID == 0) {
			SET_RESULT(0xE011000DL);
			return this.commands.status;
		}
		
		ret = this.commands.readFileData(fileID, 0, 8, header);
		if(ret != 0L && ((byte)(ret & 0x0000FFFF) == (byte)0x86)) {
			ret = this.commands.readFileData(fileID, 0, 8, header);
		}
		if(ret != 0L) return this.commands.status;
		
		// DER long-form length: total size is tag, length bytes and content
		if((header.get(1) & 0x00000080) != 0) {
			// With long-form length the low 7 bits give the count of length bytes. For header 30
			// 82 03 1A the count is 2, and len = 2 + 2 + (0x03 << 8) + 0x1A = 798.
			int temp;
			temp = (header.get(1) &  0x0000007F);
			temp = temp >= 0 ? temp : (temp + 0x00000100);
			
			// More than 8 length bytes, or a short-form length byte, leaves len at 0, and
			// CHECK_NON_ZERO then rejects the call with 0xE0110006.
			if(temp <= 8) {
				len = temp + 2;
				for(int i = 0; i < temp; i++) {
					len += (header.get(i + 2) < 0 ? header.get(i + 2) + 0x00000100 : header.get(i + 2)) << (8 * (temp - i - 1));
				}
			}
		}
		
		if(0L != CHECK_NON_ZERO(len)) return this.commands.status;
		
		// When the retry succeeds, certData is cleared first so it holds only the retried read.
		ret = this.commands.readFileData(fileID, 0, len, certData);
		if(ret != 0L && ((byte)(ret & 0x0000FFFF) == (byte)0x86)) {
			certData.clear();
			ret = this.commands.readFileData(fileID, 0, 0, certData);
		}
		if(ret != 0L) return this.commands.status;
		
		SET_RESULT(0L);
		return this.commands.status;
		
	}

	/**
	 * Sets 0xE0110006 only on zero. A nonzero value returns 0 without touching the status.
	 */
	private long CHECK_NON_ZERO(int len) {
		if(len == 0) {
			SET_RESULT(0xE0110006L);
			return this.commands.status;
		}
		return 0L;
	}
	
	/**
	 * Reads the value of a symmetric key at the handle's index. searchFlag 0 needs the handle to
	 * be tracked already. Bit 0 registers a copy of the handle in the session list.
	 */
	public final long readSymmetricKey(KEY_HANDLE_STRUCT keyHandle, ArrayList<Byte> outData, int searchFlag) {
		
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(keyHandle)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(outData)) return this.commands.status;
		
		// An untracked handle sets 0xE011000A here, but the read below still goes ahead and its
		// result decides the return.
		if(searchFlag == 0) {
			if(findKeyHandle(keyHandle) == null) {
				SET_RESULT(0xE011000AL);
			}
		}else if((searchFlag & 0x00000001) > 0) {
			KEY_HANDLE_STRUCT copy = new KEY_HANDLE_STRUCT();
			copy.ulKeyAlg = keyHandle.ulKeyAlg;
			copy.ulKeyIndex = keyHandle.ulKeyIndex;
			this.keyHandles.add(copy);
		}
		
		if(keyHandle.ulKeyAlg == null) {
			SET_RESULT(0xE0110007L);
			return this.commands.status;
		}
		
		long result = this.commands.readSymmetricKey((int)keyHandle.ulKeyIndex, keyHandle.ulKeyAlg, outData);
		if(0L != result) {
			SET_RESULT(result);
			return this.commands.status;
		}
		
		return 0L;
		
	}
	
	/**
	 * Imports symmetric key bytes and fills keyHandle with the algorithm and the index the card
	 * used. The key is imported in plain form when no container is named, and otherwise under that
	 * container's private key. The caller's handle object itself is added to the session list.
	 */
	public final long importKey(TEID_SYMMERTIC_ALG algType, byte[] keyData, byte[] encKeyContainerName, Constants.TEID_KEY_TYPE keyType,
			TEID_END_ORDER endOrder, KEY_HANDLE_STRUCT keyHandle) {
		ContainerTable containers = new ContainerTable();
		IntResult usedKeyIndex = new IntResult();
		TEID_ASYMMERTIC_ALG algType1;
		ArrayList<Byte> rawKeyData = new ArrayList<Byte>();
		short index = 0;
		algType1 = null;
		
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(keyHandle)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(keyData)) return this.commands.status;
		
		if(0L != CHECK_NOT_NULL(algType)) return this.commands.status;
		
		if(0L != CHECK_NON_ZERO(keyData.length)) return this.commands.status;
		
		for(int i = 0; i < keyData.length; i++) {
			rawKeyData.add(keyData[i]);
		}
		
		long ret;
		if(encKeyContainerName == null) {
			// Plain SM1 key data gets 16 zero bytes appended before import.
			if(algType == TEID_SYMMERTIC_ALG.TEID_ALG_SM1) {
				for(int i = 0; i < 16; i++) {
					rawKeyData.add((byte)0x00);
				}
			}
			ret = this.commands.importSymmetricKey(rawKeyData, algType, 0, endOrder, usedKeyIndex, TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024);
			if(0L != ret) {
				SET_RESULT(ret);
				return this.commands.status;
			}
		}else {
			if(0L != CHECK_DATA_LENGTH(encKeyContainerName.length)) return this.commands.status;
			
			if(0L != this.commands.syncFiles(false)) return this.commands.status;
			
			ret = LOAD_CONTAINERS(containers);
			if(0L != ret) return this.commands.status;
			
			int index1 = FIND_CONTAINER(encKeyContainerName, containers);
			if(0L != CHECK_INDEX(index1)) return this.commands.status;
			
			// The private key ID and algorithm come from the chosen container slot. A missing
			// algorithm gives 0xE0110007 and a key ID of 0 gives 0xE011000D.
			if(keyType == Constants.TEID_KEY_TYPE.TEID_KEYEX) {
				index = containers.items[index1].keyExPrivateKeyId;
				algType1 = containers.items[index1].keyExAlg;
			}else if(keyType == Constants.TEID_KEY_TYPE.TEID_SIGN) {
				index = containers.items[index1].signPrivateKeyId;
				algType1 = containers.items[index1].signAlg;
			}
			
			if(algType1 == null) {
				SET_RESULT(0xE0110007L);
				return this.commands.status;
			}
			
			if(index == 0) {
				SET_RESULT(0xE011000DL);
				return this.commands.status;
			}
			
			ret = this.commands.importSymmetricKey(rawKeyData, algType, index, endOrder, usedKeyIndex, algType1);
			if(0L != ret) {
				return this.commands.status;
			}
			
		}
		
		keyHandle.ulKeyAlg = algType;
		keyHandle.ulKeyIndex = usedKeyIndex.iResult;
		this.keyHandles.add(keyHandle);
		
		SET_RESULT(0L);
		return this.commands.status;
		
	}
	
	/**
	 * Frees a tracked key on the card by importing empty data with algorithm TEID_ALG_0XFF at the
	 * key's index, then drops the handle from the session list. An untracked handle returns the
	 * 0xE011000A set by findKeyHandle.
	 */
	public final long releaseKey(KEY_HANDLE_STRUCT keyHandle) {
		long ret;
		IntResult usedKeyIndex = new IntResult();
		
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		KEY_HANDLE_STRUCT existHandle = findKeyHandle(keyHandle);
		if(existHandle == null) {
			return this.commands.status;
		}
		usedKeyIndex.iResult = (int)existHandle.ulKeyIndex;
		
		ArrayList<Byte> emptyKeyData = new ArrayList<Byte>();
		ret = this.commands.importSymmetricKey(emptyKeyData, TEID_SYMMERTIC_ALG.TEID_ALG_0XFF, 0,
				TEID_END_ORDER.TEID_SMALL_ORDER, usedKeyIndex, TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024);
		if(0L != ret) {
			return this.commands.status;
		}
		
		// The handle is removed only after the card accepted the release, so a failed release
		// stays tracked for close() to try again.
		this.keyHandles.remove(keyHandle);
		
		SET_RESULT(0L);
		return this.commands.status;
	}
	
	/**
	 * Finds the tracked handle equal to the argument, or one with the same algorithm and index. It
	 * sets 0xE011000A when there is no match or the handle has no algorithm.
	 */
	private KEY_HANDLE_STRUCT findKeyHandle(KEY_HANDLE_STRUCT keyHandle) {
		
		if(keyHandle.ulKeyAlg == null) {
			SET_RESULT(0xE011000AL);
			return null;
		}
		
		for(int i = 0; i < keyHandles.size(); i++) {
			if(keyHandle.equals(keyHandles.get(i))) {
				SET_RESULT(0L);
				return keyHandles.get(i);
			}
			
			if(keyHandle.ulKeyAlg == keyHandles.get(i).ulKeyAlg 
					&& keyHandle.ulKeyIndex == keyHandles.get(i).ulKeyIndex) {
				SET_RESULT(0L);
				return keyHandles.get(i);
			}
		}
		
		SET_RESULT(0xE011000AL);
		return null;

	}
	
	/**
	 * Encrypts srcData on the card with a tracked symmetric key and appends the result to encData.
	 * Checks run in order: non-empty input, tracked handle, supported algorithm, then mode and IV.
	 */
	public final long symmetricEncrypt(KEY_HANDLE_STRUCT keyHandle, TEID_SYMMERTIC_MODE mode,
			byte[] iv, byte[] srcData, ArrayList<Byte> encData) {
		
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		if((srcData == null) || (encData == null)) {
			SET_RESULT(0xE0110005L);
			return this.commands.status;
		}
		
		if(srcData.length == 0) {
			SET_RESULT(0xE0110005L);
			return this.commands.status;
		}
		
		if(findKeyHandle(keyHandle) == null) {
			SET_RESULT(0xE011000AL);
			return this.commands.status;
		}
		
		// Sets the block size for the IV check. SM1, SSF33, SMS4 and AES use 16 bytes, the DES
		// family uses 8, and any other algorithm gives 0xE0110007.
		int blockLen;
		switch(keyHandle.ulKeyAlg) {
		case TEID_ALG_SM1:
		case TEID_ALG_SM1_16:
		case TEID_ALG_SSF33:
			blockLen = 16;
			break;
		case TEID_ALG_SMS4:
			blockLen = 16;
			break;
		case TEID_ALG_AES:
			blockLen = 16;
			break;
		case TEID_ALG_DES:
		case TEID_ALG_TDES:
		case TEID_ALG_TDES_192:
			blockLen = 8;
			break;
		default:
			SET_RESULT(0xE0110007L);
			return this.commands.status;
		}
		
		// CBC requires an IV of exactly one block, so AES CBC needs 16 bytes. ECB requires no IV.
		// Any other mode gives 0xE011000B.
		switch(mode) {
		case TEID_MODE_CBC:
			if(iv == null) {
				SET_RESULT(0xE0110009L);
				return this.commands.status;
			}
			if(iv.length != blockLen) {
				SET_RESULT(0xE0110009L);
				return this.commands.status;
			}
			break;
		case TEID_MODE_ECB:
			if(iv != null) {
				SET_RESULT(0xE0110009L);
				return this.commands.status;
			}
			break;
		default:
			SET_RESULT(0xE011000BL);
			return this.commands.status;
		}
		
		int keyIndex;
		// The top bit is set on the tracked index, computed in long and cast to int. Index 3
		// becomes 0x80000003, which is negative as an int.
		keyIndex = (int)(0x80000000L + keyHandle.ulKeyIndex);
		
		long ret;
		ret = this.commands.encrypt(keyIndex, mode, ApduUtil.toByteList(iv), keyHandle.ulKeyAlg, ApduUtil.toByteList(srcData), encData);
		if(0L != ret) {
			SET_RESULT(ret);
			return this.commands.status;
		}
		
		SET_RESULT(0L);
		return this.commands.status;
		
	}
	
	/**
	 * Decrypts encData with a tracked symmetric key, applying the same block-size, IV and
	 * key-index rules as symmetricEncrypt, and appends the plaintext to decData.
	 */
	public final long symmetricDecrypt(KEY_HANDLE_STRUCT keyHandle, TEID_SYMMERTIC_MODE mode,
			byte[] iv, byte[] encData, ArrayList<Byte> decData) {
		
		if(0L != CHECK_STATUS_READY()) return this.commands.status;
		
		if(0L != this.commands.syncFiles(false)) return this.commands.status;
		
		if((encData == null) || (decData == null)) {
			SET_RESULT(0xE0110005L);
			return this.commands.status;
		}
		
		if(encData.length == 0) {
			SET_RESULT(0xE0110005L);
			return this.commands.status;
		}
		
		if(findKeyHandle(keyHandle) == null) {
			SET_RESULT(0xE011000AL);
			return this.commands.status;
		}
		
		int blockLen;
		switch(keyHandle.ulKeyAlg) {
		case TEID_ALG_SM1:
		case TEID_ALG_SM1_16:
		case TEID_ALG_SSF33:
			blockLen = 16;
			break;
		case TEID_ALG_SMS4:
			blockLen = 16;
			break;
		case TEID_ALG_AES:
			blockLen = 16;
			break;
		case TEID_ALG_DES:
		case TEID_ALG_TDES:
		case TEID_ALG_TDES_192:
			blockLen = 8;
			break;
		default:
			SET_RESULT(0xE0110007L);
			return this.commands.status;
		}
		
		switch(mode) {
		case TEID_MODE_CBC:
			if(iv == null) {
				SET_RESULT(0xE0110009L);
				return this.commands.status;
			}
			if(iv.length != blockLen) {
				SET_RESULT(0xE0110009L);
				return this.commands.status;
			}
			break;
		case TEID_MODE_ECB:
			if(iv != null) {
				SET_RESULT(0xE0110009L);
				return this.commands.status;
			}
			break;
		default:
			SET_RESULT(0xE011000BL);
			return this.commands.status;
		}
		
		int keyIndex;
		keyIndex = (int)(0x80000000L + keyHandle.ulKeyIndex);
		
		long ret;
		ret = this.commands.decrypt(keyIndex, mode, ApduUtil.toByteList(iv), keyHandle.ulKeyAlg, ApduUtil.toByteList(encData), decData);
		if(0L != ret) {
			SET_RESULT(ret);
			return this.commands.status;
		}
		
		SET_RESULT(0L);
		return this.commands.status;
		
	}
	
	/**
	 * Tests whether the shorter array appears as a contiguous run inside the longer one. Null or
	 * empty arrays give false, and arrays of equal length must match exactly.
	 */
	public static boolean containsSequence(byte[] a, byte[] b) {
		
		if(a == null || b == null) {
			return false;
		}
		
		if(a.length == 0 || b.length == 0) {
			return false;
		}
		
		byte[] small;
		byte[] big;
		if(a.length <= b.length) {
			small = a;
			big = b;
		}else {
			small = b;
			big = a;
		}

		int smallLen = small.length;
		int bigLen = big.length;
		byte[] checkData = new byte[smallLen];
		// Slides a window the length of the short array over every start position. For {1,2}
		// inside {0,1,2,3}, it matches at i = 1.
		for(int i = 0; i <= bigLen - smallLen; i++) {
			System.arraycopy(big, i, checkData, 0, smallLen);
			if(Arrays.equals(small, checkData)) {
				return true;
			}
		}
		
		return false;
	}
	
}
