/*
 * Base class for an eID card application that talks to the card through one CardReader; subclasses
 * supply PIN, file, key and mode operations as abstract methods. The concrete methods build an
 * APDU with ApduBuilder, send it through reader.sendApdu, return any nonzero reader result
 * unchanged, and turn a status word other than 0x9000 into 0xE0100000L OR the status word.
 * readAppInfo selects the application by its identifier and hands the response to parseAppInfo.
 * Hashing sends input to the card in blocks of at most 64 bytes. The limit fields start at zero
 * and are read by the check helpers.
 */
package cn.telvotec.secure.base;

import cn.telvotec.apdu.util.ApduBuilder;
import cn.telvotec.apdu.util.ApduUtil;
import cn.telvotec.apdu.types.ByteOrder;
import cn.telvotec.apdu.types.CipherAlg;
import cn.telvotec.apdu.types.CryptoInfo;
import cn.telvotec.apdu.types.FileInfo;
import cn.telvotec.apdu.types.KeyParams;
import cn.telvotec.apdu.types.PinRef;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.ApaInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.AppStandardVer;
import cn.telvotec.defines.AsymAlgTag;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.IntResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class EidAppBase {
	/**
	 * The numeric limits all start at zero, so until they are changed checkOffset rejects every
	 * positive offset and checkKeyId every positive key id; appInfo stays null until setAppInfo.
	 */
	public EidAppBase(CardReader reader) {
		this.pinLenRange = new PinLenRange();
		this.maxOffset = 0;
		this.maxKeyId = 0;
		this.lengthBytes = 0;
		this.bufferSize = 0;
		this.chunkSize = 0;
		this.appInfo = null;

		this.reader = reader;
	}

	public final CardReader getReader() {
		return this.reader;
	}

	public final void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	/**
	 * 获取pin长度范围
	 * @param [out] range
	 * @return 0为成功，其它为失败
	 */
	public abstract long getPinLenRange(PinLenRange range);

	/**
	 * 校验PIN码
	 * @param [in] ref：PIN码引用
	 * @param [in] pin：PIN码明文
	 * @param [out] result：校验结果
	 * @return 0为成功，非0为失败
	 */
	public abstract long verifyPin(PinRef ref, String pin, PinResult result);

	/**
	 * 更新PIN码
	 * @param [in] ref：PIN码引用
	 * @param [in] oldPin：旧PIN码明文
	 * @param [in] newPin：新PIN码明文
	 * @param [out] result：更新结果
	 * @return 0为成功，非0为失败
	 */
	public abstract long changePin(PinRef ref, String oldPin, String newPin, PinResult result);

	/**
	 * 选择应用
	 * @return 0为成功，非0为失败
	 */
	public abstract long selectApplet();

	/**
	 * 选择文件并读取数据
	 * @param [in] fid：文件标识
	 * @param [in] offset：偏移
	 * @param [in] length：长度，0为读到文件末尾
	 * @param [in, out] data：数据
	 * @return 0为成功，非0为失败
	 */
	public abstract long readFileData(int fid, int offset, int length, ArrayList<Byte> data);

	/**
	 * 选择文件
	 * @param [in] fid：文件标识
	 * @return 0为成功，非0为失败
	 */
	public abstract long selectFile(int fid);

	/**
	 * 读取应用能力信息
	 * @param [out] abilityInfo：应用能力信息
	 * @return 0为成功，非0为失败
	 */
	public abstract long readAbilityInfo(AbilityInfo abilityInfo);

	/**
	 * 设置安全通道模式
	 * @param enable：使能，true为开，false为关
	 * @return 0为成功，非0为失败
	 */
	public abstract long setSecureMode(boolean  enable);

	/**
	 * 设置严格模式
	 * @param enable：使能，true为开，false为关
	 * @return 0为成功，非0为失败
	 */
	public abstract long setStrictMode(boolean enable);

	/**
	 * 选择eID应用并读取应用信息
	 * @param appInfo
	 * @return
	 */
	public final long readAppInfo(AppInfo appInfo){

		ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize);
		byte[] tmpByte;
		ArrayList<Byte> pack = new ArrayList();
		String index = "A000000003454944";
		tmpByte = ApduUtil.hexToBytes(index);
		// pack holds the Lc byte, the length of the identifier in bytes: 16 hex characters give 8.
		pack.add((byte) tmpByte.length);
		// CLA 00, INS A4, P1 04, P2 00 is the ISO 7816-4 SELECT by name, with the identifier as
		// command data.
		apduBuilder.setListCommand((byte)0x00,(byte)0xA4,(byte)0x04,(byte)0x00, pack, ApduUtil.toByteList(tmpByte));

		ByteResult apduRet = new ByteResult();
		ByteResult swRet = new ByteResult();
		long ret = this.reader.sendApdu(apduBuilder.build(), apduRet, swRet);
		if (ret !=0 ){
			return ret;
		}

		int sw = ApduUtil.getStatusWord(swRet.data);
		if (sw != 0x9000) {
			// For example, a status word of 0x6A82 is returned as 0xE0106A82, so the card's status
			// word can be recovered from the low 16 bits.
			return 0xE0100000L | sw;
		}

		// parseAppInfo returns 0 on every path, so once the select succeeds readAppInfo reports
		// success even if the response could not be parsed; appInfo is then reset instead.
		ret = parseAppInfo(apduRet.data, appInfo);

		return ret;
	}

	/**
	 * 解析应用信息
	 * @param apduRet
	 * @return
	 */
	public static long parseAppInfo(byte[] apduRet, AppInfo appInfo){
		// Empty or missing response data is not an error: appInfo is reset and 0 returned, as on
		// every other parse miss below.
		if((apduRet == null) || (apduRet.length == 0)){
			appInfo.reset();
			return 0;
		}

		// Parsing is textual: each tag is located with indexOf on the hex string, where one byte
		// is two characters, and values are taken as substrings.
		String strApdu = ApduUtil.bytesToHex(apduRet);
		String newApp;

		int val = strApdu.indexOf("6F");
		if(-1 == val){
			appInfo.reset();
			return 0;
		}
		newApp = strApdu.substring(val+2);

		val = newApp.indexOf("84");
		if(-1 == val){
			appInfo.reset();
			return 0;
		}
		// Skips the two-character tag and a one-byte length, then reads 16 characters (8 bytes) to
		// compare with the same identifier used for SELECT.
		val += 4;
		String tmp = newApp.substring(val,val+16);
		if(!tmp.equals("A000000003454944")){
			appInfo.reset();
			return 0;
		}
		val += 16;
		newApp=newApp.substring(val);

		val = newApp.indexOf("73");
		if(-1 == val){
			appInfo.reset();
			return 0;
		}
		// Unlike the other tags, newApp is cut to start at "73" itself, so the following searches
		// run from that position.
		newApp = newApp.substring(val);

		val = newApp.indexOf("92");
		if(-1 == val){
			appInfo.reset();
			return 0;
		}
		// The value after tag 92 is two bytes (4 characters), passed to AppStandardVer as text.
		val += 4;
		tmp = newApp.substring(val,val+4);
		appInfo.version = new AppStandardVer(tmp);
		// Only a version-2.0 response is parsed further; any other version ends in
		// appInfo.reset().
		if(appInfo.version.isVer2_0()){
			val = newApp.indexOf("90");
			if(-1 == val){
				appInfo.reset();
				return 0;
			}
			val += 4;
			// The apa value is one byte (2 characters); val then moves past it so the next search
			// starts after this field.
			tmp = newApp.substring(val,val+2);
			appInfo.apa = new ApaInfo(tmp);
			val += 2;
			newApp=newApp.substring(val);

			val = newApp.indexOf("91");
			if(-1 == val){
				appInfo.reset();
				return 0;
			}
			val += 4;
			tmp = newApp.substring(val,val+4);
			appInfo.developer = tmp;
			// Advances past the 2-byte developer value (4 characters).
			val += 4;
			newApp=newApp.substring(val);

			val = newApp.indexOf("94");
			if(-1 == val){
				appInfo.reset();
				return 0;
			}
			val += 4;
			tmp = newApp.substring(val,val+2);
			// cosVer and appletVer are stored as their two-character hex text, not as numbers.
			appInfo.cosVer = tmp;
			val += 2;
			newApp=newApp.substring(val);

			val = newApp.indexOf("95");
			if(-1 == val){
				appInfo.reset();
				return 0;
			}
			val += 4;
			tmp = newApp.substring(val,val+2);
			appInfo.appletVer = tmp;
			val += 2;
			newApp=newApp.substring(val);

			val = newApp.indexOf("96");
			if(-1 == val){
				appInfo.reset();
				return 0;
			}
			val += 4;
			tmp = newApp.substring(val,val+2);
			// asymAlg is the last field read, so newApp is not cut further.
			appInfo.asymAlg = new AsymAlgTag(tmp);
		}else{
			appInfo.reset();
		}
		return 0;
	}

	/**
	 * 取随机数
	 * @param length：随机数长度
	 * @param data：随机数
	 * @return 0为成功，非0为失败
	 */
	public abstract long getChallenge(int length, ArrayList<Byte> data);

	/**
	 * The range is inclusive at both ends: with min 6 and max 8, a length of 5 fails and 8 passes.
	 */
	protected final long checkPinLength(long len)
	{
		if ((len < this.pinLenRange.min) || (len > this.pinLenRange.max))
		{
			return 3759144989L;
		}
		return 0;
	}

	/**
	 * Only an upper bound is checked; with the constructor's maxOffset of 0, any offset above 0
	 * returns the error code.
	 */
	protected final long checkOffset(long offset)
	{
		if (offset > this.maxOffset)
		{
			return 3759144990L;
		}
		return 0;
	}

	/**
	 * Same shape as checkOffset: only keyId above maxKeyId is rejected.
	 */
	protected final long checkKeyId(long keyId)
	{
		if (keyId > this.maxKeyId)
		{
			return 3759144973L;
		}
		return 0;
	}

	/**
	 * 设置算法，算法参与哈希计算
	 * @param [in] hashAlg：哈希算法
	 * @param hashLen
	 * @return 0为成功，非0为失败
	 */
	public final long setHashAlg(HashAlg hashAlg, int hashLen)
	{
		byte algFlag;

		// The same mapping is repeated in hashBlock and hashBlockInto: SM3 is 0x03, SHA1 0x01,
		// SHA256 0x02, sent as P2; any other algorithm returns an error before anything is sent.
		switch(hashAlg){
			case TEID_ALG_SM3:
				algFlag = 0x03;
				break;
			case TEID_ALG_SHA1:
				algFlag = 0x01;
				break;
			case TEID_ALG_SHA256:
				algFlag = 0x02;
				break;
			default:
				return 3759144967L;
		}

		ArrayList<Byte> cmdData = new ArrayList<>();
		// Command data is tag C0, length 2, then hashLen as two bytes, which is why Lc is 4.
		cmdData.add((byte)0xC0);
		cmdData.add((byte)2);
		cmdData.addAll(ApduUtil.intToBytes(hashLen,2));

		byte[] lc = {4};

		ByteResult apduRet = new ByteResult();
		ByteResult swRet = new ByteResult();

		ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
		// P1 0x40 is used here, while hashBlock uses 0x02 and hashBlockInto 0x03 with the same INS
		// C4.
		apduBuilder.setDataCommand((byte)0x80,(byte)0xC4,(byte)0x40, algFlag, lc, cmdData);

		long ret = this.reader.sendApdu(apduBuilder.build(), apduRet, swRet);
		if(ret != 0){
			return ret;
		}

		int sw = ApduUtil.getStatusWord(swRet.data);
		if (sw != 0x9000) {
			return 0xE0100000L | sw;
		}

		return 0;
	}

	/**
	 * Sends every block with hashBlock, so no digest is returned to the caller. For example, 150
	 * bytes go as blocks of 64, 64 and 22.
	 */
	public final long hashData(HashAlg hashAlg, byte[] dataToHash){
		long ret;
		if((dataToHash == null) || (dataToHash.length == 0)){
			return 3759144965L;
		}
		final int m_BlockSize = 64;

		if(dataToHash.length <= m_BlockSize){
			ret = hashBlock(hashAlg, dataToHash);
			if(ret != 0){
				return ret;
			}
		}else{
			int len = 0;
			int left = dataToHash.length;
			while (left > 0) {
				if (m_BlockSize < left) {
					len = m_BlockSize;
				} else {
					len = left;
				}

				byte[] block = new byte[len];
				Arrays.fill(block, (byte)0);
				// dataToHash.length - left is the index of the first byte not yet sent.
				System.arraycopy(dataToHash, dataToHash.length - left, block, 0, len);

				ret = hashBlock(hashAlg, block);
				if(ret != 0){
					return ret;
				}

				left = left - len;
			}
		}
		return 0;
	}

	/**
	 * 数据Hash接口（直接返回结果模式）
	 * @param hashAlg
	 * @param dataToHash
	 * @param dataHashed
	 * @return
	 */
	public final long hashDataInto(HashAlg hashAlg, byte[] dataToHash, ByteResult dataHashed){
		long ret;
		// dataHashed.data must already be a non-empty array; the digest from the last block is
		// copied into it.
		if ((dataToHash == null) || (dataToHash.length == 0) || (dataHashed == null) || (dataHashed.data == null) || (dataHashed.data.length == 0))
		{
			return 3759144965L;
		}

		final int m_BlockSize = 64;
		if(dataToHash.length <= m_BlockSize){
			ret = hashBlockInto(hashAlg, dataToHash, dataHashed);
			if(ret != 0){
				return ret;
			}
		}else{
			int len = 0;
			int left = dataToHash.length;
			while (left > 0) {
				// Every block except the last goes through hashBlock, and the final block of at
				// most 64 bytes goes through hashBlockInto so the card returns the digest. For
				// example, 128 bytes give one 64-byte hashBlock and one 64-byte hashBlockInto,
				// because left equals 64 on the second pass.
				if (m_BlockSize < left) {
					len = m_BlockSize;
					byte[] block = new byte[m_BlockSize];
					Arrays.fill(block, (byte)0);
					System.arraycopy(dataToHash, dataToHash.length - left, block, 0, m_BlockSize);

					ret = hashBlock(hashAlg, block);
					if(ret != 0){
						return ret;
					}
				} else {
					len = left;
					byte[] block = new byte[len];
					Arrays.fill(block, (byte)0);
					System.arraycopy(dataToHash, dataToHash.length - left, block, 0, len);

					ret = hashBlockInto(hashAlg, block, dataHashed);
					if(ret != 0){
						return ret;
					}
				}

				left = left - len;
			}
		}

		return 0;
	}

	/**
	 * 实现数据Hash计算
	 * @param hashAlg
	 * @param dataToHash
	 * @return
	 */
	private long hashBlock(HashAlg hashAlg, byte[] dataToHash){
		// 将HashAlg枚举转换为算法标志位
		byte algFlag;

		switch(hashAlg){
			case TEID_ALG_SM3:
				algFlag = 0x03;
				break;
			case TEID_ALG_SHA1:
				algFlag = 0x01;
				break;
			case TEID_ALG_SHA256:
				algFlag = 0x02;
				break;
			default:
				return 3759144967L;
		}

		ArrayList<Byte> cmdData = new ArrayList<>();
		// Lc covers the tag, the length byte and the data; with blocks of at most 64 bytes this is
		// at most 66, which fits in a signed byte.
		byte dataLen = (byte) (2 + dataToHash.length);
		// Command data is tag C1, one length byte, then the block itself.
		cmdData.add((byte)0xC1);
		cmdData.add((byte)dataToHash.length);
		cmdData.addAll(ApduUtil.toByteList(dataToHash));

		byte[] lc = {dataLen};

		ByteResult apduRet = new ByteResult();
		ByteResult swRet = new ByteResult();

		ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
		apduBuilder.setDataCommand((byte)0x80,(byte)0xC4,(byte)0x02, algFlag, lc, cmdData);

		final long ret = this.reader.sendApdu(apduBuilder.build(), apduRet, swRet);
		if(ret != 0){
			return ret;
		}

		int sw = ApduUtil.getStatusWord(swRet.data);
		if (sw != 0x9000) {
			return 0xE0100000L | sw;
		}
		return 0;
	}

	private long hashBlockInto(HashAlg hashAlg, byte[] dataToHash, ByteResult dataHashed){
		byte algFlag;

		switch(hashAlg){
			case TEID_ALG_SM3:
				algFlag = 0x03;
				break;
			case TEID_ALG_SHA1:
				algFlag =0x01;
				break;
			case TEID_ALG_SHA256:
				algFlag = 0x02;
				break;
			default:
				return 3759144967L;
		}

		ArrayList<Byte> cmdData= new ArrayList<>();
		byte dataLen = (byte) (2 + dataToHash.length);
		cmdData.add((byte)0xC1);
		cmdData.add((byte)dataToHash.length);
		cmdData.addAll(ApduUtil.toByteList(dataToHash));

		byte[] lc = {dataLen};

		ByteResult apduRet = new ByteResult();
		ByteResult swRet = new ByteResult();

		ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
		// Same command as hashBlock but with Le 0x00 and P1 0x03, so the card returns response
		// data that is copied into dataHashed below.
		apduBuilder.setDataLeCommand((byte)0x80,(byte)0xC4,(byte)0x03, algFlag, lc, cmdData, (byte)0x00);

		long ret = this.reader.sendApdu(apduBuilder.build(), apduRet, swRet);
		if(ret != 0){
			return ret;
		}

		int sw = ApduUtil.getStatusWord(swRet.data);
		if (sw != 0x9000) {
			return 0xE0100000L | sw;
		}

		if((apduRet.data != null) && (apduRet.data.length > 0)){
			// A new array is made only when data is null; otherwise the existing array receives
			// the copy from index 0 and must be at least as long as the response.
			if (dataHashed.data == null) {
				dataHashed.data = new byte[apduRet.data.length];
			}
			System.arraycopy(apduRet.data, 0, dataHashed.data, 0, apduRet.data.length);
		}
		return 0;
	}

	/**
	 * 读取二进制数据文件，基于选定文件
	 * @param fid
	 * @param offset
	 * @param data
	 * @return long
	 */
	protected final long readBinary(int fid,int offset,ArrayList<Byte> data){
		// The reader is checked before the offset and the file selection, so neither of them runs
		// without a reader.
		if(this.reader == null){
			return 3759341593L;
		}
		// offset is checked against maxOffset before the file is selected, so an oversized request
		// never reaches the card.
		long ret = checkOffset(offset);
		if(ret!=0){
			return ret;
		}
		ret = selectFile(fid);
		if(ret != 0){
			return ret;
		}

		// offset is split into P1 (high byte) and P2 (low byte) of READ BINARY. For example, 0x0123
		// gives P1 0x01 and P2 0x23.
		byte offsetHigh = (byte) (offset >> 8);
		byte offsetLow = (byte) (offset);
		// A single Le byte of 0x00 asks for up to 256 bytes in a short APDU.
		byte[] desByte = new byte[1];
		desByte[0] = 0x00;
		ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize, ApduBuilder.ChannelType.EID_SMART_CARD);
		apduBuilder.setLeCommand((byte)0x00,(byte)0xB0,offsetHigh,offsetLow,desByte);

		ByteResult apduRet = new ByteResult();
		ByteResult swRet = new ByteResult();
		ret = this.reader.sendApdu(apduBuilder.build(), apduRet, swRet);
		if(ret != 0){
			return ret;
		}
		int sw = ApduUtil.getStatusWord(swRet.data);
		if (sw != 0x9000) {
			return 0xE0100000L | sw;
		}
		// Bytes are appended without clearing data, so earlier contents of the caller's list are
		// kept in front.
		if(apduRet.data != null){
			for (int i=0; i<apduRet.data.length;i++){
				data.add(apduRet.data[i]);
			}
		}
		return 0;
	}

	/**
	 * 公钥运算与私钥运算
	 * @param rsaKey			RSA密钥信息
	 * @param keyId				密钥文件标识
	 * @param data 				数据信息
	 * @param signed    		运算后数据信息
	 * @return
	 */
	public abstract long asymmetricVerify(FileInfo rsaKey, int keyId, ArrayList<Byte> data, ArrayList<Byte> signed);
	public abstract long asymmetricSign(FileInfo rsaKey, int keyId, ArrayList<Byte> data, ArrayList<Byte> signed);

	/**
	 * 导出公钥
	 * @param rsaKey			RSA密钥信息
	 * @param keyId			公钥文件标识
	 * @param cryptoInfo		密码信息
	 * @param keyBitLen			密钥长度
	 * @param asymKey			非对称密钥信息
	 * @param keyParam			密钥参数
	 * @param hashAlg			哈希算法
	 * @param transUid			数据
	 * @return
	 */
	public abstract long exportPublicKey(FileInfo rsaKey, int keyId, CryptoInfo cryptoInfo, int keyBitLen, FileInfo asymKey, KeyParams keyParam, HashAlg hashAlg, ArrayList<Byte> transUid);

	/**
	 * 导入对称密钥，默认实现直接返回0
	 * @return 0为成功，非0为失败
	 */
	public long importSymmetricKey(ArrayList<Byte> data, CipherAlg cipher, int enable, ByteOrder encType, IntResult resultCode, FileInfo keyFile){
		// The default sends nothing and reports success; a subclass that supports symmetric key
		// import overrides it.
		return 0;
	}

	// 应用信息
	protected AppInfo appInfo;
	protected PinLenRange pinLenRange;         		// 应用PIN码长度
	protected long maxOffset;               	// 文件最大偏移
	protected long maxKeyId;             	// 最大密钥文件标识
	protected int lengthBytes;             		// Lc的字节数
	/**
	 * Passed to every ApduBuilder created in this class.
	 */
	protected long bufferSize;

	protected int chunkSize;                       		// 每次读取的字节数
	/**
	 * Set only by the constructor; every card command in this class goes through its sendApdu.
	 */
	protected CardReader reader;

}
