/*
 * Turns eID card operations (PIN verify and change, file selection and reads, hashing, challenge,
 * asymmetric sign and verify, public key export, symmetric key import and read, block cipher) into
 * APDUs with ApduBuilder and sends them through the inherited reader. Most methods check reader,
 * preset the shared status field to 0xE0100001 for early rejections, send one or more commands,
 * and map the two-byte status word into a long. Zero means success, a non-zero SendApdu result is
 * passed back unchanged, and a card status word is ORed into 0xE0100000. Hashing and ciphering
 * split data into first, middle and last chunks that are sent in that order.
 */
package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.util.ApduBuilder;
import cn.telvotec.apdu.util.ApduBuilder.ChannelType;
import cn.telvotec.apdu.util.ApduUtil;

import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * eID卡命令实现类，继承自卡基类
 * 实现eID卡的核心APDU命令
 */
public final class EidCardCommands extends CardBase {


	/**
	 * 构造函数，初始化eID卡的基本参数
	 */
	public EidCardCommands()
	{
		// eID卡特有的参数设置
		minPinLength = 4;
		// PIN lengths are counted in characters of the PIN string before packing, so 4 to 12
		// digits become 2 to 6 bytes of command data.
		maxPinLength = 12;
		// Equals 32767.
		maxShortLength = 32*1024-1;
		maxLength=0xFFFF;
		retryLimit=5;
		// One-byte Lc is the default length field; the sign, verify and import commands switch to
		// a three-byte Lc only when the body exceeds 0xFF bytes.
		lengthBytes = 1;
		bufferSize = 4 * 1024;
		// Upper bound on the Le of each READ BINARY in readFileData, so reads are split into
		// 240-byte pieces; 240 still fits in one Le byte.
		chunkSize=240;

	}
	/**
	 * 查询PIN码长度限制
	 * @param limits 输出参数，PIN码长度限制信息
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long queryPinLengthLimits(UaiInfo.PinMinMaxLen limits) {
		// Answers from the constructor's fields without talking to the card.
		limits.ulMin = minPinLength;
		limits.ulMax = maxPinLength;
		status=0;
		return status;

	}
	/**
	 * 验证PIN码
	 * @param pin PIN码
	 * @param pinResult 输出参数，PIN码验证结果
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long verifyPin(String pin, UaiInfo.PinResult pinResult) {
		// Checked before anything else so a missing reader yields 0xE0130019 and no command is
		// built.
		if (null == reader) {
			status = 0xE0130019L;
			return status;
		}
		ApduBuilder apduBuilder = new ApduBuilder(bufferSize, ChannelType.EID_SMART_CARD);
		// Preset so that a rejected length at the checkLength call below returns 0xE0100001.
		status = 0xE0100001L;

		final String realPin = new String(pin);

		// Outputs start as not locked with zero retries and change only when the final status word
		// says otherwise.
		if (null != pinResult)
		{
			pinResult.bIsLock = false;
			pinResult.iRetryNum = 0;
		}

		long ret = 0;

		// When checkLength rejects the length, the method returns with the preset 0xE0100001 and
		// no APDU is sent.
		if (! checkLength(pin.length()))
			return status;

		String tmpPin = realPin;
		byte[] arrPin = null;
		// Pads an odd digit count with F so toHex always gets whole character pairs; for example
		// "12345" becomes "12345F", three pairs.
		if (tmpPin.length() % 2 == 1)
			tmpPin += "F";
		arrPin = ApduUtil.toHex(tmpPin);
		
		// An empty conversion result is reported as 0xE0100005 instead of sending an empty VERIFY.
		if (arrPin.length == 0) {
			status = 0xE0100005L;
			return status;
		}

		// Lc is the packed PIN byte count, at most 6 for a 12-digit PIN, so one byte is enough.
		byte[] pinLen = { (byte)arrPin.length };
		// ISO 7816 VERIFY (CLA 00, INS 20) with P2 00 for the first attempt.
		apduBuilder.setCommand((byte) 0x00,
				(byte) 0x20,
				(byte) 0x00,
				(byte) 0x00,
				pinLen,
				arrPin);
		ByteResult resData = new ByteResult();
		ByteResult resCode = new ByteResult();
		// A non-zero result here is a transport failure and is returned as is, without the
		// 0xE0100000 mask.
		ret = reader.SendApdu(apduBuilder.build(), resData, resCode);
		
		if (ret != 0)
		{
			status = ret;
			return status;
		}
		
		// From here ret holds the card status word rather than a transport result.
		ret = ApduUtil.toWord(resCode.arrData);

		if (ret == 0x9000)
		{
			status = 0x0;
			return status;

		}
		else if ((ret & 0xFFFF) == 0x6A86) // 参考信息错误，尝试使用不同的P2参数再发一次校验PIN码
		{
			// Same command and PIN bytes resent with P2 81; resData and resCode are reused and the
			// second status word replaces the first.
			apduBuilder.setCommand((byte) 0x00,
					(byte) 0x20,
					(byte) 0x00,
					(byte) 0x81,
					pinLen,
					arrPin);
			ret = reader.SendApdu(apduBuilder.build(), resData, resCode);
			
			if (ret != 0)
			{
				status = ret;
				return status;
			}
			
			ret = ApduUtil.toWord(resCode.arrData);
		}

		// Reached for any non-9000 word, from the first attempt or the P2 81 retry.
		if ((ret & 0xFFFF) != 0x9000)
		{
			// 如果校验PIN码结果为错误，那么判断返回的状态字中是否有重试次数的信息
			if (null != pinResult)
			{
				// 6983 and 6984 are treated as a locked PIN.
				if ((ret & 0xFFFF) == 0x6983 || (ret & 0xFFFF) == 0x6984)
				{
					pinResult.bIsLock = true;
				}
				else if ((ret & 0xFFF0) == 0x63C0) // 返回码为0x63CX时表示还剩X次重试次数
				{
					// The low nibble is the remaining retry count; 0x63C2 gives 2, and 0x63C0
					// gives 0 and also marks the PIN locked.
					pinResult.iRetryNum = (int) (ret & 0x0F);
					if (pinResult.iRetryNum == 0)
						pinResult.bIsLock = true;
				}
			}
			// For example 0x63C2 becomes 0xE01063C2, so callers can recover the status word from
			// the low 16 bits.
			status = (ret | 0xE0100000L);
			return status;

		}
		status = 0x0;
		return status;
		
	}
	/**
	 * 修改PIN码
	 * @param oldPin 旧PIN码
	 * @param newPin 新PIN码
	 * @param pinResult 输出参数，PIN码修改结果
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long changePin(String oldPin, String newPin, UaiInfo.PinResult pinResult) {
		if (null == reader) {
			status = 0xE0130019L;
			return status;
		}
		ApduBuilder apduBuilder = new ApduBuilder(bufferSize, ChannelType.EID_SMART_CARD);
		status = 0xE0100001L;
		// Both lengths are checked before pinResult is reset, so a rejected length leaves the
		// caller's pinResult untouched, unlike verifyPin.
		if ( ! (checkLength(oldPin.length()) && checkLength(newPin.length()) ))
			return status;

		if (null != pinResult)
		{
			pinResult.bIsLock = false;
			pinResult.iRetryNum = 0;
		}
		final String realOldPin = new String(oldPin);
		final String realNewPin = new String(newPin);

		long ret = 0;

		String tmpOldPin = realOldPin;
		String tmpNewPin = realNewPin;

		byte[] arrOldPin = null;
		byte[] arrNewPin = null;

		// Each PIN is padded to an even digit count separately, so each part packs into whole
		// bytes on its own.
		if (tmpOldPin.length() % 2 == 1)
			tmpOldPin += "F";

		if (tmpNewPin.length() % 2 == 1)
			tmpNewPin += "F";

		arrOldPin = ApduUtil.toHex(tmpOldPin);
		arrNewPin = ApduUtil.toHex(tmpNewPin);

		if (arrOldPin.length == 0 || arrNewPin.length == 0) {
			status = 0xE0100005L;
			return status;
		}

		// Old bytes plus one separator plus new bytes; "1234" and "123456" give 2 + 1 + 3 = 6.
		byte[] pinDataLen = { (byte) (arrOldPin.length + 1 + arrNewPin.length) };

		ArrayList<Byte> pinData = ApduUtil.toByteList(arrOldPin);
		pinData.add((byte)0xFF); // PIN码分隔符
		pinData.addAll(ApduUtil.toByteList(arrNewPin));
		// Proprietary change command (CLA 80, INS 5E, P1 01), first tried with P2 00.
		apduBuilder.setCommand((byte) 0x80,
				(byte) 0x5E,
				(byte) 0x01,
				(byte) 0x00,
				pinDataLen,
				pinData);
		ByteResult resData = new ByteResult();
		ByteResult resCode = new ByteResult();
		ret = reader.SendApdu(apduBuilder.build(), resData, resCode);
		
		if (ret != 0)
		{
			status = ret;
			return status;
		}
		
		ret = ApduUtil.toWord(resCode.arrData);

		if (ret == 0x9000)
		{
			status = 0x0;
			return status;
		}
		else if ((ret & 0xFFFF) == 0x6A86) // 参考信息错误，尝试使用不同的P2参数再发一次修改PIN码
		{
			// Resent with P2 81 when the card answers 6A86, mirroring verifyPin.
			apduBuilder.setCommand((byte) 0x80,
					(byte) 0x5E,
					(byte) 0x01,
					(byte) 0x81,
					pinDataLen,
					pinData);
			ret = reader.SendApdu(apduBuilder.build(), resData, resCode);
			
			if (ret != 0)
			{
				status = ret;
				return status;
			}
			
			ret = ApduUtil.toWord(resCode.arrData);
		}
		// Same lock and retry-count decoding as verifyPin, applied to the change command's final
		// status word.
		if ((ret & 0xFFFF) != 0x9000)
		{
			if (null != pinResult)
			{
				if ((ret & 0xFFFF) == 0x6983 || (ret & 0xFFFF) == 0x6984)
				{
					pinResult.bIsLock = true;
				}
				else if ((ret & 0xFFF0) == 0x63C0)
				{
					pinResult.iRetryNum = (int) (ret & 0x0F);
					if (pinResult.iRetryNum == 0)
						pinResult.bIsLock = true;
				}
			}
			status = (ret | 0xE0100000L);
			return status;
		}
		status = 0x0;
		return status;
	}

	/**
	 * 读取所有文件
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long readAllFiles() {
		// readAll true skips the 0x4000 probe and goes straight to selecting every entry of the
		// file index.
		return syncFiles(true);
	}

	/**
	 * 读取文件数据
	 * @param fileId 文件ID
	 * @param offset 偏移量
	 * @param needReadCount 需要读取的字节数，为0时读取到文件末尾
	 * @param fileData 输出参数，读取到的文件数据
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long readFileData(int fileId, int offset, int needReadCount, ArrayList<Byte> fileData) {
		if (null == reader) {
			status = 0xE0130019L;
			return status;
		}
		long ret = 0;
		// A rejected offset returns 0xE010001E directly without updating the status field.
		if ( ! checkOffset(offset))
			return 0xE010001EL;

		// The file must be selected first because READ BINARY below carries only an offset, not a
		// file identifier.
		if ((ret = selectFile(fileId)) != 0)
			return ret;

		int remainCount = needReadCount; //非零表示需要读取指定数量，否则一直读完

		// A zero count hands over to readFile, which reads from offset to the end of the file.
		if (remainCount == 0)
		{
			return readFile(fileId, offset, fileData);
		}

		while (remainCount > 0)
		{
			byte P1, P2;
			// The offset is sent big-endian in P1 and P2; offset 0x0123 gives P1 0x01 and P2 0x23.
			P1 = (byte) (offset >> 8);
			P2 = (byte) offset;

			// Le is the smaller of chunkSize and what is left; a 300-byte request reads 240 and
			// then 60.
			byte Le = (chunkSize < remainCount) ? (byte)chunkSize : (byte)remainCount;

			byte[] pLe = {Le};

			ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize, ChannelType.EID_SMART_CARD);
			// READ BINARY, CLA 00 INS B0, with Le as the only trailing byte.
			apduBuilder.setCommand((byte) 0x00,
					(byte) 0xB0,
					P1,
					P2,
					pLe);

			ByteResult recvData = new ByteResult();
			ByteResult recvCode = new ByteResult();

			if ((ret = reader.SendApdu(apduBuilder.build(), recvData, recvCode)) != 0)
			{
				status = ret;
				return status;
			}
			
			if ((ret = ApduUtil.toWord(recvCode.arrData)) != 0x9000)
			{
				status = ret | 0xE0100000L;
				return status;
			}

			// An empty response ends the read with 0xE0100006 and keeps the bytes already
			// appended.
			if (null == recvData.arrData || 0 == recvData.arrData.length)
			{
				status = 0xE0100006L;
				return status;
			}

			if (null != recvData.arrData)
			{
				for (int i=0; i<recvData.arrData.length; i++)
					fileData.add(recvData.arrData[i]);

				// Le is a signed byte, so 240 is stored as -16 and the 0xFF mask turns it back
				// into 240. Offset and count advance by the requested Le, not by the number of
				// bytes actually returned.
				offset += (Le & 0xFF);
				remainCount -= (Le & 0xFF);
			}
		}

		// Success is returned without resetting the status field.
		return 0;
	}
	/**
	 * 发送文件选择命令
	 * @param byteType 选择方式（P1），0x00按文件标识符选择，0x04按DF名称选择
	 * @param fileId 文件ID，按文件标识符选择时使用
	 * @param recvData DF名称，按DF名称选择时使用
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	private long sendSelectFile(byte byteType, int fileId, ArrayList<Byte> recvData) {
		long     ret      = 0;

		ArrayList<Byte> sendData;
		ArrayList<Byte> P3       = new ArrayList<Byte>();

		if (null == reader) {
			status = 0xE0130019L;
			return status;
		}

		byte Lc;
		// P1 00 sends the identifier as two bytes with Lc 2; P1 04 sends the given name bytes with
		// Lc equal to their count; any other P1 returns 0xE0100005 before any command is built.
		switch (byteType)
		{
			case 0x00:
				Lc = 0x02;
				sendData = ApduUtil.toBytes(fileId, 2);
				break;
			case 0x04:
				Lc = (byte) recvData.size();
				sendData = new ArrayList<Byte>(recvData);
				break;
			default:
				return 0xE0100005L;
		}
		// Lc is wrapped in a list because this setCommand form takes list arguments for both Lc
		// and data.
		P3.add(Lc);

		ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize, ChannelType.EID_SMART_CARD);
		// SELECT (CLA 00, INS A4) with P2 00 and no Le, so only the status word is examined.
		apduBuilder.setCommand((byte) 0x00,
				(byte) 0xA4,
				byteType,
				(byte) 0x00,
				P3,
				sendData);
		ByteResult resData = new ByteResult();
		ByteResult resCode = new ByteResult();

		if ((ret = reader.SendApdu(apduBuilder.build(), resData, resCode)) != 0)
		{
			status = ret;
			return status;
		}
		
		if ((ret = ApduUtil.toWord(resCode.arrData)) != 0x9000)
		{
			status = (ret | 0xE0100000L);
			return status;
		}

		return 0;
	}

	/**
	 * 选择文件
	 * @param fileId 文件ID
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long selectFile(int fileId) {
		// The empty list is required by the signature but not read on the by-identifier path.
		return sendSelectFile((byte) 0x00, fileId, new ArrayList<Byte>());
	}

	/**
	 * 发送哈希数据块
	 * @param hashType 运算方式，0x80为带数据的HMAC，0x40为不带数据的HMAC，0x00为普通哈希
	 * @param position 数据块位置，0x00首块，0x01单块，0x02中间块，0x03末块
	 * @param alg 哈希算法标识（P2）
	 * @param fHMAC HMAC密钥标识
	 * @param block 待运算的数据
	 * @param pOut 输出参数，哈希结果
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	private long sendHashChunk(byte hashType,
							   byte position,
							   byte alg,
							   int fHMAC,
							   byte[] block,
							   ByteResult pOut) {
		byte Lc = 0x00;
		// Default P1 combines the operation bits with the chunk position; keyed-data first and
		// middle chunks override it with the position alone.
		byte p1 = (byte) (hashType | position);
		ArrayList<Byte> sendData = new ArrayList<Byte>();
		// Keyed hashing with data: first and middle chunks send only the C1 data element, while
		// single and last chunks also send the C0 element with the two-byte key id. A 64-byte last
		// chunk gives Lc 4 + 2 + 64 = 70.
		if (hashType == (byte) 0x80) {
			if (position != (byte) 0x03
					&& position != (byte) 0x01) {
				p1 = position;
				Lc = (byte) (2 + block.length);
				sendData.add((byte) 0xC1);
				sendData.add((byte) block.length);
				sendData.addAll(ApduUtil.toByteList(block));
			} else {
				Lc = (byte) (4 + (2 + block.length));
				sendData.add((byte) 0xC0);
				sendData.add((byte) 0x02);
				sendData.addAll(ApduUtil.toBytes(fHMAC, 2));
				sendData.add((byte) 0xC1);
				sendData.add((byte) block.length);
				sendData.addAll(ApduUtil.toByteList(block));
			}
		} else if (hashType == 0x00) {
			Lc = (byte) (2 + block.length);
			sendData.add((byte) 0xC1);
			sendData.add((byte) block.length);
			sendData.addAll(ApduUtil.toByteList(block));
		} else if (hashType == 0x40) {
			Lc = 0x04;
			sendData.add((byte) 0xC0);
			sendData.add((byte) 0x02);
			sendData.addAll(ApduUtil.toBytes(fHMAC, 2));
		}
		byte[] lcBytes = { Lc };
		ByteResult recvData = new ByteResult();
		ByteResult recvCode = new ByteResult();

		ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize, ChannelType.EID_SMART_CARD);

		// 单块或末块时带Le
		if (position != (byte) 0x03 && position != (byte) 0x01) {
			apduBuilder.setCommand((byte) 0x80,
					(byte) 0xC4,
					p1,
					alg,
					lcBytes,
					sendData);
		} else {
			apduBuilder.setCommand((byte) 0x80,
					(byte) 0xC4,
					p1,
					alg,
					lcBytes,
					sendData,
					(byte) 0);
		}

		/* 发送APDU指令 */
		long ret;
		// reader is not checked here; hashData checks it before calling.
		if ((ret = reader.SendApdu(apduBuilder.build(), recvData, recvCode)) != 0) {
			status = ret;
			return status;
		}

		// 校验是否满足正常返回码
		if ((ret = ApduUtil.toWord(recvCode.arrData)) != 0x9000) {
			// 将APDU响应码的结果转化为错误信息返回
			status = (ret | 0xE0100000L);
			return status;
		}
		// When pOut already holds an array it is reused and overwritten from index 0; otherwise
		// one of the response length is allocated. Chunks with no response data leave pOut as it
		// was.
		if (null != recvData.arrData && recvData.arrData.length > 0) {
			if (null == pOut.arrData)
				pOut.arrData = new byte[recvData.arrData.length];
			System.arraycopy(recvData.arrData, 0, pOut.arrData, 0,
					recvData.arrData.length);
		}
		return 0;
	}

	/**
	 * HASH运算
	 * @param hashAlgType hash的算法
	 * @param fHMAC  HMAC密钥标识，非0时采用秘钥hash方式
	 * @param infoList 	明文数据
	 * @param hashResult hash结果
	 * @return 操作结果，0表示成功，其他值表示失败

	 */
	@Override
	public final long hashData(Constants.TEID_HASH_ALG hashAlgType,
						 int fHMAC,
						 ArrayList<Byte> infoList,
						 ByteResult hashResult) {
		if (null == reader) {
			status = 0xE0130019L;
			return status;
		}
		byte[] bOriginalText = null;
		int originalTextLen = 0;
		byte hashType = 0;
		// Checked before the input is converted so nothing is sent without a place for the result.
		if (hashResult == null) {
			return 0xE0100005L;
		}
		if (infoList != null) {
			bOriginalText = ApduUtil.toByteArray(infoList);
			originalTextLen = infoList.size();
		}

		// Mode choice: key and data give 0x80, key only gives 0x40, data only gives 0x00, and
		// neither key nor data returns 0xE0100005.
		if (fHMAC != 0 && originalTextLen > 0) {
			hashType = (byte) 0x80;
		} else if (fHMAC != 0 && originalTextLen == 0) {
			hashType = (byte) 0x40;
		} else if (fHMAC == 0 && originalTextLen > 0) {
			hashType = 0;
		} else {
			return 0xE0100005L;
		}
		byte alg = 0;
		// The algorithm becomes P2: SM3 03, SHA1 01, SHA256 02; others return 0xE0100007.
		switch (hashAlgType) {
			case TEID_ALG_SM3:
				alg = 0x03;
				break;
			case TEID_ALG_SHA1:
				alg = 0x01;
				break;
			case TEID_ALG_SHA256:
				alg = 0x02;
				break;
			default:
				return 0xE0100007L;
		}

		// hashType is 0x80, 0x40 or 0x00 at this point, so only the key-only mode takes this
		// branch and sends one single-position chunk with null data.
		if (hashType != (byte) 0x80 && hashType != 0x00) {
			return sendHashChunk(hashType, (byte) 0x01, alg, fHMAC, bOriginalText,
					hashResult);
		}
		byte[] data = null;
		// Data modes reach here only with a non-empty list because of the mode choice above.
		if (infoList.size() == 0) {
			return 0xE0100005L;
		}

		// Up to 64 bytes go as one single-position chunk (position 01).
		if (infoList.size() <= 0x40) {
			data = ApduUtil.toByteArray(infoList);
			return sendHashChunk(hashType, (byte) 0x01, alg, fHMAC, data, hashResult);
		}
		// 数据超过64字节时分块发送
		int remainLen = infoList.size();
		int blockLen = 0;
		byte position = 0;
		long ret;
		do {
			// Chunks are 64 bytes; 150 bytes go as 64 at position 0, 64 at position 2 and 22 at
			// position 3, while exactly 128 go as 64 at position 0 and 64 at position 3.
			if (0x40 < remainLen) {
				blockLen = 0x40;
				position = 2;
			} else {
				blockLen = remainLen;
				position = 3;
			}
			// Must follow the block above so the first chunk is marked first even when it is also
			// full-sized.
			if (remainLen == infoList.size())
				position = 0;
			data = new byte[blockLen];
			Arrays.fill(data, (byte) 0x00);
			// The source offset is the number of bytes already sent, size minus remainLen.
			System.arraycopy(bOriginalText, infoList.size() - remainLen, data, 0,
					blockLen);
			ret = sendHashChunk(hashType, position, alg, fHMAC, data,
					hashResult);
			// The first failing chunk stops the sequence and its code is returned; later chunks
			// are not sent.
			if (ret != 0)
				return ret;
			remainLen -= blockLen;
		} while (remainLen > 0);
		return 0;
	}
	/**
	 * 读取卡片能力信息文件，解析版本号、算法能力、发卡机构等字段
	 * @param stAbilityInfo 输出参数，卡片能力信息
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long getCardInfo(UaiInfo.ABILITY_INFO stAbilityInfo) {
		long     ret      = 0;
		ArrayList<Byte> fileData = new ArrayList<Byte>();
		// Reads the 64-byte ability file 0x4000 from offset 0; the parsing below indexes up to
		// byte 63, so the read must have returned all 64 bytes.
		ret = readFileData(0x4000, 0, 64, fileData);
		if (ret != 0)
			return ret;
		// Layout used below: 0-1 symmetric items, 2-3 asymmetric items, 4-5 hash items, 6-7
		// issuer, 8-15 carrier id, 16 DLL version, 17-18 COS version, 19-20 chip version, 21-22
		// Java version, 23 offline flag, 24-25 file system version, 26 user asymmetric algorithm,
		// 28-63 reserved; byte 27 is not read.
		byte[] data = ApduUtil.toByteArray(fileData);
		byte[] byteResult = new byte[1];
		Arrays.fill(byteResult, (byte) 0x00);
		System.arraycopy(data, 16, byteResult, 0, 1);
		stAbilityInfo.shDllVer = byteResult[0];
		byteResult = new byte[2];
		Arrays.fill(byteResult, (byte) 0x00);
		System.arraycopy(data, 19, byteResult, 0, 2);
		// The two bytes go through toHexString, toHex and then toShort before being stored.
		stAbilityInfo.shChipVer = ApduUtil.toShort(ApduUtil.toHex(ApduUtil.toHexString(byteResult, 2)));

		byteResult = new byte[2];
		Arrays.fill(byteResult, (byte) 0x00);
		System.arraycopy(data, 21, byteResult, 0, 2);
		stAbilityInfo.shJavaVer = ApduUtil.toShort(ApduUtil.toHex(ApduUtil.toHexString(byteResult, 2)));
		byteResult = new byte[1];
		Arrays.fill(byteResult, (byte) 0x00);
		System.arraycopy(data, 23, byteResult, 0, 1);
		stAbilityInfo.shOfflineFlag = byteResult[0];
		byteResult = new byte[2];
		Arrays.fill(byteResult, (byte) 0x00);
		System.arraycopy(data, 17, byteResult, 0, 2);
		stAbilityInfo.shCosVer = ApduUtil.toShort(ApduUtil.toHex(ApduUtil.toHexString(byteResult, 2)));
		byteResult = new byte[2];
		Arrays.fill(byteResult, (byte) 0x00);
		System.arraycopy(data, 0, byteResult, 0, 2);
		stAbilityInfo.symmetricItems = ApduUtil.toWord(byteResult);
		byteResult = new byte[2];
		Arrays.fill(byteResult, (byte) 0x00);
		System.arraycopy(data, 2, byteResult, 0, 2);
		stAbilityInfo.asymmetricItems = ApduUtil.toWord(byteResult);
		byteResult = new byte[2];
		Arrays.fill(byteResult, (byte) 0x00);
		System.arraycopy(data, 4, byteResult, 0, 2);
		stAbilityInfo.hashItems = ApduUtil.toWord(byteResult);
		byteResult = new byte[2];
		Arrays.fill(byteResult, (byte) 0x00);
		System.arraycopy(data, 24, byteResult, 0, 2);
		// Unlike the chip, Java and COS versions, the file system version is passed to toShort
		// directly without the hex round trip.
		stAbilityInfo.shFileSystemVer = ApduUtil.toShort(byteResult);
		stAbilityInfo.shUserAsymAlgType=data[26];
		// Copies into arrays owned by stAbilityInfo, which must hold at least 2, 8 and 36 bytes
		// respectively.
		System.arraycopy(data, 6, stAbilityInfo.issuerOrg, 0, 2);
		System.arraycopy(data, 8, stAbilityInfo.idCarrier, 0, 8);
		System.arraycopy(data, 28, stAbilityInfo.reserved, 0, 36);
		return ret;
	}

	/**
	 * 读取文件，调用syncFiles(false)
	 * @param readAll 未使用
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long readFiles(boolean readAll) {
		// The argument is ignored; this always performs the probing variant, syncFiles(false).
		return syncFiles(false);
	}


	/**
	 * 同步文件
	 * 依次按DF名称选择文件索引中的各应用
	 * @param readAll 是否不经检查直接选择全部
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long syncFiles(boolean readAll) {
		// The file index list comes from FileIndex and is read here, not changed.
		ArrayList<FileTable.FileEntry> fileIndex = FileIndex.entries;
		boolean readSpecialFiles = true;
		long    ret              = 0;

		// 读取文件目录入口文件
		if (! readAll)
		{
			// With readAll false, a successful select of 0x4000 ends the method at once with 0;
			// only a failed select goes on to the per-entry selection.
			if (selectFile(0x4000) != 0)
				readSpecialFiles = false;
		}

		if (readSpecialFiles && !readAll)
			return 0;

		// 读取所有文件
		boolean readOneByOne = true;
		// First pass selects each entry's name by DF name in order and stops at the first failure.
		for (int i=0; i<fileIndex.size(); i++)
		{
			if ((ret = sendSelectFile((byte) 0x04,
					0, // ignored
					fileIndex.get(i).data)) != 0)
			{
				readOneByOne = false;
				break;
			}
		}

		// After a failure, a second pass skips entries with null or empty names and returns the
		// first failure's code.
		if (! readOneByOne)
		{
			boolean anyFileReaded = false;
			for (int i=0; i<fileIndex.size(); i++)
			{
				if (null != fileIndex.get(i).data)
				{
					if (fileIndex.get(i).data.size() != 0)
					{
						anyFileReaded = true;
						if ((ret = sendSelectFile((byte) 0x04,
								0, // ignored
								fileIndex.get(i).data)) != 0)
						{
							return ret;
						}
					}
				}
			}
			// When no entry had a name, the code from the failing first pass is returned.
			if (! anyFileReaded)
				return ret;
		}
		return 0;
	}

	/**
	 * 获取挑战码
	 * @param needChallengeLen 未使用，固定获取8字节
	 * @param pChallenge 输出参数，获取到的挑战码
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long getChallenge(int needChallengeLen, ArrayList<Byte> pChallenge) {
		if (null == reader) {
			status = 0xE0130019L;
			return status;
		}
		ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize, ChannelType.EID_SMART_CARD);
		status = 0xE0100001L;

		/*生成与主控芯片基础应用交互数据*/
		byte GET_CHALLENGE_APDU[] =
				/*CLA*/ { 0x00,
				/*INS*/ (byte) 0x84,
				/*P1*/ 0x00,
				/*P2*/ 0x00,
				/*Le*/ 0x08 };
		ByteResult recvData = new ByteResult();
		ByteResult recvCode = new ByteResult();

		/*发送APDU指令，获取SE的挑战码*/
		GET_CHALLENGE_APDU[4] = 0x08;
		// setRaw sends the five header bytes as given, without building Lc or data.
		apduBuilder.setRaw(GET_CHALLENGE_APDU);

		// The status field holds the transport result directly, so a reader failure is returned
		// unchanged.
		status = reader.SendApdu(apduBuilder.build(), recvData, recvCode);

		/*判断APDU是否发送成功*/
		if (status != 0)
			return status;

		/*判断APDU响应是否失败*/
		if (ApduUtil.toWord(recvCode.arrData) == 0x9000) {

			// Challenge bytes are appended; pChallenge is not cleared first.
			for (int i = 0; i < recvData.arrData.length; i++)
				pChallenge.add(recvData.arrData[i]);
			status = 0;
		} else
			status = (ApduUtil.toWord(recvCode.arrData) | 0xE0100000L);

		return status;
	}

	/**
	 * 非对称验签
	 * @param alg 非对称算法
	 * @param keyId 公钥标识
	 * @param dataIn 输入数据，长度须与算法匹配
	 * @param dataOut 输出参数，卡片返回的数据
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long asymmetricVerify(Constants.TEID_ASYMMERTIC_ALG alg, int keyId,
									   ArrayList<Byte> dataIn, ArrayList<Byte> dataOut) {
		if (null == reader) {
			status = 0xE0130019L;
			return status;
		}
		ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize, ChannelType.EID_SMART_CARD);
		status = 0xE0100001L;
		// A key id rejected by checkKeyId returns the preset 0xE0100001.
		if (!checkKeyId(keyId))
			return status;

		ArrayList<Byte> sendData = new ArrayList<Byte>();
		byte[] header = { 0x00, 0x00, 0x00, 0x00 };
		// Each algorithm fixes the required input length, the header and the C1 length bytes in
		// BER form: 81 80 for 128, 81 A0 for 160, 82 01 00 for 256, and 82 00 60 for SM2's 96. RSA
		// uses INS 46 with P1 C0 and P2 00, 01 or 02 by key size; SM2 uses INS 4C.
		switch (alg)
		{
			case TEID_ALG_RSA1024:
				if (dataIn.size() != 128) {
					status = 0xE0100006L;
					return status;
				}
				header[0] = (byte) 0x80;
				header[1] = 0x46;
				header[2] = (byte) 0xC0;
				header[3] = 0x00;
				sendData.add((byte) 0xC0);
				sendData.add((byte) 0x02);
				sendData.add((byte) (keyId >> 8));
				sendData.add((byte) keyId);
				sendData.add((byte) 0xC1);
				sendData.add((byte) 0x81);
				sendData.add((byte) 0x80);
				break;
			case TEID_ALG_RSA1280:
				if (dataIn.size() != 160) {
					status = 0xE0100006L;
					return status;
				}
				header[0] = (byte) 0x80;
				header[1] = 0x46;
				header[2] = (byte) 0xC0;
				header[3] = 0x01;
				sendData.add((byte) 0xC0);
				sendData.add((byte) 0x02);
				sendData.add((byte) (keyId >> 8));
				sendData.add((byte) keyId);
				sendData.add((byte) 0xC1);
				sendData.add((byte) 0x81);
				sendData.add((byte) 0xA0);
				break;
			case TEID_ALG_RSA2048:
				if (dataIn.size() != 256) {
					status = 0xE0100006L;
					return status;
				}
				header[0] = (byte) 0x80;
				header[1] = 0x46;
				header[2] = (byte) 0xC0;
				header[3] = 0x02;
				sendData.add((byte) 0xC0);
				sendData.add((byte) 0x02);
				sendData.add((byte) (keyId >> 8));
				sendData.add((byte) keyId);
				sendData.add((byte) 0xC1);
				sendData.add((byte) 0x82);
				sendData.add((byte) 0x01);
				sendData.add((byte) 0x00);
				break;
			case TEID_ALG_SM2:
				if (dataIn.size() != 96) {
					status = 0xE0100006L;
					return status;
				}
				header[0] = (byte) 0x80;
				header[1] = 0x4C;
				header[2] = 0x00;
				header[3] = 0x00;
				sendData.add((byte) 0xC0);
				sendData.add((byte) 0x02);
				sendData.add((byte) (keyId >> 8));
				sendData.add((byte) keyId);
				sendData.add((byte) 0xC1);
				sendData.add((byte) 0x82);
				sendData.add((byte) 0x00);
				sendData.add((byte) 0x60);
				break;
			default:
				status = 0xE0100007L;
				return status;
		}
		sendData.addAll(dataIn);
		// Bodies over 0xFF use a three-byte Lc and a two-byte zero Le; RSA1024 is 4 + 3 + 128 =
		// 135 bytes with one-byte Lc and Le, while RSA2048 is 4 + 4 + 256 = 264 bytes with the
		// long forms.
		apduBuilder.setCommand(header, ApduUtil.toBytes(sendData.size(), sendData.size() > 0xFF ? 3 : lengthBytes), sendData, new byte[sendData.size() > 0xFF ? 2 : 1]);
		ByteResult pResponse = new ByteResult();
		ByteResult pResponseCode = new ByteResult();
		long ret;
		if ((ret = reader.SendApdu(apduBuilder.build(), pResponse, pResponseCode)) != 0) {
			status = ret;
			return status;
		}
		if ((ret = ApduUtil.toWord(pResponseCode.arrData)) != 0x9000) {
			status = ret | 0xE0100000L;
			return status;
		}
		// Response bytes are appended to dataOut when the card returns any.
		if (null != pResponse.arrData) {
			for (int i = 0; i < pResponse.arrData.length; ++i)
				dataOut.add(pResponse.arrData[i]);
		}
		status = 0x0;
		return status;
	}

	/**
	 * 非对称签名
	 * @param alg 非对称算法
	 * @param keyId 私钥标识
	 * @param dataIn 输入数据，长度须与算法匹配
	 * @param dataOut 输出参数，签名结果
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long asymmetricSign(Constants.TEID_ASYMMERTIC_ALG alg, int keyId,
									 ArrayList<Byte> dataIn, ArrayList<Byte> dataOut) {
		if (null == reader) {
			status = 0xE0130019L;
			return status;
		}
		ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize, ChannelType.EID_SMART_CARD);
		status = 0xE0100001L;
		// Same key id check as asymmetricVerify, preset to 0xE0100001.
		if (!checkKeyId(keyId))
			return status;

		ArrayList<Byte> sendData = new ArrayList<Byte>();
		byte[] header = { 0x00, 0x00, 0x00, 0x00 };
		// The key reference uses tag C2 instead of C0; RSA uses INS 48 with P1 40 and P2 by key
		// size, and SM2 uses INS 4E over a 32-byte input, giving a 4 + 4 + 32 = 40-byte body.
		switch (alg)
		{
			case TEID_ALG_RSA1024:
				if (dataIn.size() != 128) {
					status = 0xE0100006L;
					return status;
				}
				header[0] = (byte) 0x80;
				header[1] = 0x48;
				header[2] = 0x40;
				header[3] = 0x00;
				sendData.add((byte) 0xC2);
				sendData.add((byte) 0x02);
				sendData.add((byte) (keyId >> 8));
				sendData.add((byte) keyId);
				sendData.add((byte) 0xC1);
				sendData.add((byte) 0x81);
				sendData.add((byte) 0x80);
				break;
			case TEID_ALG_RSA1280:
				if (dataIn.size() != 160) {
					status = 0xE0100006L;
					return status;
				}
				header[0] = (byte) 0x80;
				header[1] = 0x48;
				header[2] = 0x40;
				header[3] = 0x01;
				sendData.add((byte) 0xC2);
				sendData.add((byte) 0x02);
				sendData.add((byte) (keyId >> 8));
				sendData.add((byte) keyId);
				sendData.add((byte) 0xC1);
				sendData.add((byte) 0x81);
				sendData.add((byte) 0xA0);
				break;
			case TEID_ALG_RSA2048:
				if (dataIn.size() != 256) {
					status = 0xE0100006L;
					return status;
				}
				header[0] = (byte) 0x80;
				header[1] = 0x48;
				header[2] = 0x40;
				header[3] = 0x02;
				sendData.add((byte) 0xC2);
				sendData.add((byte) 0x02);
				sendData.add((byte) (keyId >> 8));
				sendData.add((byte) keyId);
				sendData.add((byte) 0xC1);
				sendData.add((byte) 0x82);
				sendData.add((byte) 0x01);
				sendData.add((byte) 0x00);
				break;
			case TEID_ALG_SM2:
				if (dataIn.size() != 32) {
					status = 0xE0100006L;
					return status;
				}
				header[0] = (byte) 0x80;
				header[1] = 0x4E;
				header[2] = 0x00;
				header[3] = 0x00;
				sendData.add((byte) 0xC2);
				sendData.add((byte) 0x02);
				sendData.add((byte) (keyId >> 8));
				sendData.add((byte) keyId);
				sendData.add((byte) 0xC1);
				sendData.add((byte) 0x82);
				sendData.add((byte) 0x00);
				sendData.add((byte) 0x20);
				break;
			default:
				status = 0xE0100007L;
				return status;
		}
		sendData.addAll(dataIn);
		// Same length-field choice as asymmetricVerify; only the 264-byte RSA2048 body needs the
		// long forms.
		apduBuilder.setCommand(header, ApduUtil.toBytes(sendData.size(), sendData.size() > 0xFF ? 3 : lengthBytes), sendData, new byte[sendData.size() > 0xFF ? 2 : 1]);
		ByteResult pResponse = new ByteResult();
		ByteResult pResponseCode = new ByteResult();
		long ret;
		if ((ret = reader.SendApdu(apduBuilder.build(), pResponse, pResponseCode)) != 0) {
			status = ret;
			return status;
		}
		if ((ret = ApduUtil.toWord(pResponseCode.arrData)) != 0x9000) {
			status = ret | 0xE0100000L;
			return status;
		}
		// The signature bytes are appended to dataOut.
		for (int i = 0; i < pResponse.arrData.length; ++i)
			dataOut.add(pResponse.arrData[i]);
		status = 0x0;
		return status;
	}

	/**
	 * 导出公钥，从密钥标识对应的文件读取公钥数据
	 * @param ulAlg 公钥算法
	 * @param keyId 密钥标识
	 * @param key 输出参数，公钥
	 * @param option 未使用
	 * @param asymAlg 未使用
	 * @param exportType 未使用
	 * @param hashAlg 未使用
	 * @param output 未使用
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long exportPublicKey(Constants.TEID_ASYMMERTIC_ALG ulAlg, int keyId, Constants.TEID_PUBLIC_KEY key,
									  int option, Constants.TEID_ASYMMERTIC_ALG asymAlg,
									  Constants.TEID_EXPORT_PUBLICKEY_TYPE exportType, Constants.TEID_HASH_ALG hashAlg,
									  ArrayList<Byte> output) {
		ArrayList<Byte> keyData = new ArrayList<Byte>();
		if (null == reader) {
			status = 0xE0130019L;
			return status;
		}
		status = 0xE0100001L;
		// Returns the preset 0xE0100001 for a key id rejected by checkKeyId.
		if (!checkKeyId(keyId))
			return status;

		int keyLen;
		switch (ulAlg)
		{
			case TEID_ALG_RSA1024:
				// Bytes to read are modulus plus a 4-byte exponent for RSA (128 + 4, 160 + 4, 256
				// + 4) and 66 for SM2.
				keyLen = 132;
				break;
			case TEID_ALG_RSA1280:
				keyLen = 164;
				break;
			case TEID_ALG_RSA2048:
				keyLen = 260;
				break;
			case TEID_ALG_SM2:
				keyLen = 66;
				break;
			default:
				status = 0xE0100007L;
				return status;
		}
		// keyId is used as the file identifier and reading starts at offset 2; on failure the
		// shared status field is returned, not readFileData's return value.
		if (readFileData(keyId, 2, keyLen, keyData) != 0)
			return status;

		key.ulAlg = ulAlg;
		switch (ulAlg)
		{
			case TEID_ALG_RSA1024:
			case TEID_ALG_RSA1280:
			case TEID_ALG_RSA2048:
				// RSA公钥：模数在前，最后4字节为公钥指数
				for (int i = 0; i < keyLen - 4; i++)
					key.uchM[i] = keyData.get(i);
				for (int i = keyLen - 4; i < keyLen; i++)
					key.uchE[i + 4 - keyLen] = keyData.get(i);
				break;
			case TEID_ALG_SM2:
				// SM2 copies all 66 bytes into S.
				for (int i = 0; i < keyLen; i++)
					key.S[i] = keyData.get(i);
				break;
			default:
				status = 0xE0100007L;
				return status;
		}
		status = 0x0;
		return status;
	}

	/**
	 * 导入对称密钥
	 * @param keyData 密钥数据，keyId非0时为经非对称密钥加密的密文
	 * @param alg 对称算法
	 * @param keyId 用于解密密钥数据的非对称密钥标识，0表示明文导入
	 * @param order 字节序
	 * @param keyIndex 输入输出参数，TEID_ALG_0XFF时输入索引，否则输出卡片返回的密钥索引
	 * @param asymAlg 非对称算法
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long importSymmetricKey(ArrayList<Byte> keyData, Constants.TEID_SYMMERTIC_ALG alg, int keyId,
										 Constants.TEID_END_ORDER order, UaiInfo.IntResult keyIndex,
										 Constants.TEID_ASYMMERTIC_ALG asymAlg) {
		if (null == reader) {
			status = 0xE0130019L;
			return status;
		}
		ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize, ChannelType.EID_SMART_CARD);
		status = 0xE0100001L;
		int Lc = 0;
		ArrayList<Byte> sendData = new ArrayList<Byte>();
		// A non-zero keyId means keyData is wrapped by that asymmetric key; zero means plaintext.
		boolean encrypted = keyId != 0;
		if (encrypted && !checkKeyId(keyId))
			return status;

		int algId;
		int keyLen;
		// algId becomes P1 and keyLen is the expected plaintext size; TEID_ALG_0XFF uses P1 0xFF
		// and an empty key.
		switch (alg)
		{
			case TEID_ALG_0XFF:
				algId = -1;
				keyLen = 0;
				break;
			case TEID_ALG_SM1:
			case TEID_ALG_SM1_16:
				algId = 1;
				keyLen = 16;
				break;
			case TEID_ALG_SSF33:
				algId = 2;
				keyLen = 16;
				break;
			case TEID_ALG_DES:
				algId = 4;
				keyLen = 8;
				break;
			case TEID_ALG_TDES:
				algId = 5;
				keyLen = 16;
				break;
			case TEID_ALG_TDES_192:
				algId = 6;
				keyLen = 24;
				break;
			case TEID_ALG_AES:
				algId = 7;
				keyLen = 16;
				break;
			default:
				status = 0xE0100007L;
				return status;
		}

		// P2 bits: 0x80 wrapped, 0x60 RSA2048 or 0x20 SM2 wrapping (RSA1024 adds none), 0x10 big
		// order, and the low bits 01 or an index. Wrapped SM2, big order, AES gives 0x80 | 0x20 |
		// 0x10 | 0x01 = 0xB1.
		byte P2 = encrypted ? (byte) 0x80 : 0;
		if (encrypted) {
			switch (asymAlg)
			{
				case TEID_ALG_RSA1024:
					break;
				case TEID_ALG_RSA2048:
					P2 |= 0x60;
					break;
				case TEID_ALG_SM2:
					P2 |= 0x20;
					break;
				default:
					status = 0xE0100007L;
					return status;
			}
		}
		if (null == order) {
			status = 0xE0100005L;
			return status;
		}
		switch (order)
		{
			case TEID_BIG_ORDER:
				P2 |= 0x10;
				break;
			case TEID_SMALL_ORDER:
				break;
			default:
				status = 0xE0100005L;
				return status;
		}
		switch (alg)
		{
			case TEID_ALG_0XFF:
				// & binds tighter than |, so only the low three bits of the given index are added
				// to P2.
				P2 = (byte) (P2 | keyIndex.iResult & 7);
				break;
			default:
				P2 |= 0x01;
				break;
		}

		if (encrypted) {
			switch (asymAlg)
			{
				case TEID_ALG_RSA1024:
					// 0x87 is 7 TLV header bytes plus a 128-byte wrapped block.
					Lc = (byte) 0x87;
					sendData.add((byte) 0xC2);
					sendData.add((byte) 0x02);
					sendData.add((byte) (keyId >> 8));
					sendData.add((byte) keyId);
					sendData.add((byte) 0xC1);
					sendData.add((byte) 0x81);
					sendData.add((byte) 0x80);
					sendData.addAll(keyData);
					break;
				case TEID_ALG_RSA2048:
					// 0x108 is 264, 8 header bytes plus 256, which is above 0xFF and selects the
					// three-byte Lc and two-byte Le.
					Lc = 0x108;
					sendData.add((byte) 0xC2);
					sendData.add((byte) 0x02);
					sendData.add((byte) (keyId >> 8));
					sendData.add((byte) keyId);
					sendData.add((byte) 0xC1);
					sendData.add((byte) 0x82);
					sendData.add((byte) 0x01);
					sendData.add((byte) 0x00);
					sendData.addAll(keyData);
					break;
				case TEID_ALG_SM2:
					// Lc comes from keyLen, 16 + 104 = 120 for AES, while the C1 length carries
					// keyData.size(); the two match when keyData holds keyLen + 96 bytes.
					Lc = (byte) (keyLen + 104);
					sendData.add((byte) 0xC2);
					sendData.add((byte) 0x02);
					sendData.add((byte) (keyId >> 8));
					sendData.add((byte) keyId);
					sendData.add((byte) 0xC1);
					sendData.add((byte) 0x82);
					sendData.add((byte) (keyData.size() >> 8));
					sendData.add((byte) keyData.size());
					sendData.addAll(keyData);
					break;
				default:
					status = 0xE0100007L;
					return status;
			}
		} else {
			// A plaintext key must be exactly keyLen bytes; for TEID_ALG_0XFF that means empty,
			// and no body is added so Lc stays 0.
			if (keyLen != keyData.size()) {
				status = 0xE0100006L;
				return status;
			}
			if (alg != Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
				sendData.add((byte) 0xC1);
				sendData.add((byte) keyLen);
				Lc = (byte) (keyLen + 2);
				sendData.addAll(keyData);
			}
		}

		apduBuilder.setCommand((byte) 0x80,
				(byte) 0x4A,
				(byte) algId,
				P2,
				ApduUtil.toBytes(Lc, Lc > 0xFF ? 3 : lengthBytes),
				sendData,
				new byte[Lc > 0xFF ? 2 : 1]);
		ByteResult pResponse = new ByteResult();
		ByteResult pResponseCode = new ByteResult();
		long ret;
		if ((ret = reader.SendApdu(apduBuilder.build(), pResponse, pResponseCode)) != 0) {
			status = ret;
			return status;
		}
		int sw;
		if ((sw = ApduUtil.toWord(pResponseCode.arrData)) != 0x9000) {
			// TEID_ALG_0XFF时以单字节数据重发一次
			if (alg.equals(Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF)) {
				ApduBuilder retryBuilder = new ApduBuilder(this.bufferSize, ChannelType.EID_SMART_CARD);
				retryBuilder.setCommand((byte) 0x80,
						(byte) 0x4A,
						(byte) algId,
						P2,
						new byte[] { 0x00 });
				if ((ret = reader.SendApdu(retryBuilder.build(), pResponse, pResponseCode)) != 0) {
					status = ret;
					return status;
				}
				sw = ApduUtil.toWord(pResponseCode.arrData);
			}
			if (sw != 0x9000) {
				status = 0xE0100000L | sw;
				return status;
			}
		}
		// For TEID_ALG_0XFF the output index stays 0; otherwise the card's index is parsed and
		// incremented, so card index 0 is reported as 1, matching the minus one in
		// readSymmetricKey and encryptData. With no response data the result is 1.
		keyIndex.iResult = 0;
		if (alg != Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
			if (null != pResponse.arrData) {
				try {
					keyIndex.iResult = ApduUtil.toInt(pResponse.arrData);
				} catch (IllegalArgumentException e) {
					// A response that toInt cannot parse ends with 0xE010001F even though the key
					// command itself succeeded.
					status = 0xE010001FL;
					return status;
				}
			}
			keyIndex.iResult++;
		}
		status = 0x0;
		return status;
	}

	/**
	 * 获取对称密钥
	 * @param keyFlag 密钥索引
	 * @param alg 算法
	 * @param key 输出参数，密钥
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long readSymmetricKey(int keyFlag,
								 Constants.TEID_SYMMERTIC_ALG alg, ArrayList<Byte> key) {
		if (null == reader) {
			status = 0xE0130019L;
			return status;
		}
		status = 0xE0100001L;
		if (null == key || null == alg) {
			status = 0xE0100005L;
			return status;
		}
		// The output list is cleared so only this read's key bytes are returned.
		if (key.size() > 0)
			key.clear();

		// Only the low three bits are checked, the same bits used to build P2 below.
		if(!checkIndex(keyFlag & 0x7))
			return status;

		int algId;
		int keyBlock;
		switch (alg)
		{
			case TEID_ALG_SM1:
			case TEID_ALG_SM1_16:
				algId = 1;
				keyBlock = 16;
				break;
			case TEID_ALG_SSF33:
				algId = 2;
				keyBlock = 16;
				break;
			case TEID_ALG_DES:
				algId = 4;
				keyBlock = 8;
				break;
			case TEID_ALG_TDES:
				algId = 5;
				keyBlock = 16;
				break;
			case TEID_ALG_TDES_192:
				algId = 6;
				keyBlock = 24;
				break;
			case TEID_ALG_AES:
				algId = 7;
				keyBlock = 16;
				break;
			default:
				status = 0xE0100007L;
				return status;
		}
		// Turns the 1-based index into the card's 0-based one; keyFlag 1 gives 0, and keyFlag 0
		// wraps to 7.
		int finKeyFlag = (keyFlag - 1) & 0x7;

		// Raw READ command 80 D8 with P1 algId, P2 index and Le of 2 + keyBlock; TDES_192 asks for
		// 26 bytes.
		ArrayList<Byte> frameA = new ArrayList<Byte>();
		frameA.add((byte) 0x80);
		frameA.add((byte) 0xD8);
		frameA.add((byte) algId);
		frameA.add((byte) finKeyFlag);
		frameA.add((byte) (2 + keyBlock));
		ApduBuilder apduBuilder = new ApduBuilder(bufferSize, ChannelType.EID_SMART_CARD);
		apduBuilder.setRaw(frameA);
		ByteResult pResponseData = new ByteResult();
		ByteResult pResponseCode = new ByteResult();

		long ret;
		if ((ret = reader.SendApdu(apduBuilder.build(), pResponseData, pResponseCode)) != 0) {
			status = ret;
			return status;
		}

		if ((ret = ApduUtil.toWord(pResponseCode.arrData)) != 0x9000) {
			status = ret | 0xE0100000L;
			return status;
		}

		// 跳过响应数据的前2个字节
		byte[] temp = Arrays.copyOfRange(pResponseData.arrData, 2,
				pResponseData.arrData.length);
		for (int i = 0; i < temp.length; ++i) {
			key.add(temp[i]);
		}

		return 0;
	}

	/**
	 * 对称加解密数据
	 * 数据不超过一个分组时单次发送，否则按分组长度分块调用sendCipherBlock
	 * @param isEncrypt true-加密，false-解密
	 * @param alg 算法
	 * @param keyIndex  密钥索引
	 * @param modeType 加密方式
	 * @param iv 初始向量
	 * @param dataIn 输入数据
	 * @param dataOut 输出数据
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long encryptData(boolean isEncrypt,
							   Constants.TEID_SYMMERTIC_ALG alg,
							   int keyIndex,
							   Constants.TEID_SYMMERTIC_MODE modeType,
							   ArrayList<Byte> iv,
							   ArrayList<Byte> dataIn,
							   ArrayList<Byte> dataOut) {
		ArrayList<Byte> pEncryptedData =  new ArrayList<Byte>();
		ArrayList<Byte> IV =  null;
		long ret = 0;
		status = 0xE0100001L;
		int blockSize;

		// Only SM1_16 and SSF33 (16-byte blocks) and DES, TDES and TDES_192 (8-byte blocks) are
		// accepted; SM1, AES and others return 0xE0100007.
		switch (alg)
		{
			case TEID_ALG_SM1_16:
				blockSize = 16;
				break;
			case TEID_ALG_SSF33:
				blockSize = 16;
				break;
			case TEID_ALG_DES:
				blockSize = 8;
				break;
			case TEID_ALG_TDES:
				blockSize = 8;
				break;
			case TEID_ALG_TDES_192:
				blockSize = 8;
				break;
			default:
				status = 0xE0100007L;
				return status;
		}
		switch (modeType)
		{
			case TEID_MODE_CBC:
			case TEID_MODE_ECB:
			{
				// Only a non-empty iv is forwarded to the first of several blocks; the
				// single-block path below passes iv as given.
				if (null != iv && iv.size() > 0)
					IV = iv;
				// Converts the 1-based index to the card's 0-based index, matching the plus one in
				// importSymmetricKey.
				keyIndex -= 1;
				int dataInLen = dataIn.size();
				// Input of at most one block goes as one single-type command (bufferType 0).
				if (dataInLen <= blockSize)
				{
					return sendCipherBlock(isEncrypt, keyIndex, modeType, 0, dataIn, dataOut, iv);
				}
				ArrayList<Byte> pDataIn = new ArrayList<Byte>();
				// 发送第一个数据块
				for (int i = 0; i < blockSize; ++i)
					pDataIn.add(dataIn.get(i));
				// On failure status is returned, which sendCipherBlock has already set to its
				// failure code.
				ret = sendCipherBlock(isEncrypt, keyIndex, modeType, 1, pDataIn, pEncryptedData, IV);
				// 出错
				if (ret != 0)
					return status;

				dataOut.addAll(pEncryptedData);
				pEncryptedData.clear();

				// 继续处理后续的数据块
				int i = 1;
				// 40 bytes with 16-byte blocks: bytes 0-15 first, 16-31 middle, 32-39 last;
				// exactly 32 bytes gives a first and a last block with no middle.
				for (dataInLen -= blockSize; dataInLen > blockSize; dataInLen -= blockSize)
				{
					pDataIn.clear();
					for (int j = i * blockSize; j < i * blockSize + blockSize; ++j)
						pDataIn.add(dataIn.get(j));
					ret = sendCipherBlock(isEncrypt, keyIndex, modeType, 2, pDataIn, pEncryptedData, null);
					if (ret != 0)
						return status;
					dataOut.addAll(pEncryptedData);
					pEncryptedData.clear();

					++i;
				}
				// The last chunk holds whatever remains, from one byte up to a full block; no
				// padding is added here.
				pDataIn.clear();
				for (int j = i * blockSize; j < i * blockSize + dataInLen; ++j)
					pDataIn.add(dataIn.get(j));
				ret = sendCipherBlock(isEncrypt, keyIndex, modeType, 3, pDataIn, pEncryptedData, null);
				if (ret != 0)
					return status;
				dataOut.addAll(pEncryptedData);
				status = 0x0;
				return status;
			}
			default:
				// Modes other than CBC and ECB return 0xE0100005.
				status = 0xE0100005L;
				return status;
		}
	}


	/**
	 * 发送指令加解密数据（对称算法）
	 * @param isEncrypt true-加密，false-解密
	 * @param keyIndex 密钥索引
	 * @param modeType 模式类型
	 * @param bufferType 数据块类型：0x00单块，0x01首块，0x02中间块，0x03末块
	 * @param dataIn 输入数据
	 * @param dataOut 输出数据
	 * @param iv 初始向量
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long sendCipherBlock(boolean isEncrypt,
								   int keyIndex,
								   Constants.TEID_SYMMERTIC_MODE modeType,
								   int bufferType,
								   ArrayList<Byte> dataIn,
								   ArrayList<Byte> dataOut,
								   ArrayList<Byte> iv) {
		if (null == reader) {
			status = 0xE0130019L;
			return status;
		}
		ApduBuilder apduBuilder = new ApduBuilder(this.bufferSize, ChannelType.EID_SMART_CARD);
		status = 0xE0100001L;
		// Bit 0x80 of P2 selects decryption for first and single blocks; middle and last blocks
		// send P2 00.
		int direction = isEncrypt ? 0x00 : 0x80;
		byte P2;
		//P2设置
		switch (bufferType)
		{
			case 0:
			case 1:
				P2 = (byte) (direction | 0x40);
				break;
			case 2:
			case 3:
				P2 = 0x00;
				break;
			default:
				status = 0xE0100005L;
				return status;
		}
		// CBC first or single gives, for decryption, 0x80 | 0x40 | 0x01 = 0xC1; ECB encryption of
		// a single block gives 0x40.
		switch (modeType)
		{
			case TEID_MODE_CBC:
				if (bufferType == 0 || bufferType == 1)
					P2 |= 0x01;
				break;
			case TEID_MODE_ECB:
				// ECB drops the IV so it is never sent.
				iv = null;
				break;
			default:
				status = 0xE0100005L;
				return status;
		}

		// 组织后续传入的数据
		ArrayList<Byte> sendData = new ArrayList<Byte>();

		switch (bufferType)
		{
			case 0:
			case 1:
				// The key index and IV travel only in first or single blocks; middle and last
				// blocks carry data alone, so chunks must go in order.
				sendData.add((byte) 0x00); // 密钥标识符
				sendData.add((byte) 0x00);
				sendData.add((byte) (keyIndex >> 8)); // 密钥索引
				sendData.add((byte) (keyIndex));
				if (null != iv) {
					for (int i = 0; i < iv.size(); ++i)
						sendData.add(iv.get(i));
				}
				for (int i = 0; i < dataIn.size(); ++i)
					sendData.add(dataIn.get(i));
				break;
			case 2:
			case 3:
				for (int i = 0; i < dataIn.size(); ++i)
					sendData.add(dataIn.get(i));
				break;
			default:
				status = 0xE0100005L;
				return status;
		}

		// INS FA with P1 set to the block type and a one-byte Lc from lengthBytes, followed by Le
		// 00.
		apduBuilder.setCommand((byte) 0x80,
				(byte) 0xFA,
				(byte)bufferType,
				P2,
				ApduUtil.toBytes(sendData.size(), lengthBytes),
				sendData,
				(byte) 0);

		ByteResult pResponse = new ByteResult();
		ByteResult pResponseCode = new ByteResult();
		// 发送APDU
		long ret = reader.SendApdu(apduBuilder.build(), pResponse, pResponseCode);
		if (ret != 0) {
			status = ret;
			return status;
		}
		ret = ApduUtil.toWord(pResponseCode.arrData);

		// 失败且状态字不为0x6985时，去掉Le重发一次
		if (ret != 0x9000 && ret != 0x6985)
		{
			// The retry reuses sendData and P2; only its status word decides the result.
			apduBuilder.setCommand((byte) 0x80,
					(byte) 0xFA,
					(byte)bufferType,
					P2,
					ApduUtil.toBytes(sendData.size(), lengthBytes),
					sendData);
			ret = reader.SendApdu(apduBuilder.build(), pResponse, pResponseCode);
			if (ret != 0) {
				status = ret;
				return status;
			}

			ret = ApduUtil.toWord(pResponseCode.arrData);
		}

		if (ret == 0x9000)
		{
			// Response bytes are appended, so the callers' outputs grow chunk by chunk.
			for (int i = 0; i < pResponse.arrData.length; ++i)
				dataOut.add(pResponse.arrData[i]);
			status = 0;
			return status;
		}
		else
		{
			status = (ret | 0xE0100000L);
			return status;
		}
	}
	/**
	 * 加密操作接口
	 * @param keyIndex 密钥索引
	 * @param modeType 模式类型
	 * @param IV 初始向量
	 * @param encryptAlg 算法ID
	 * @param PlainText 明文数据
	 * @param CipherText 加密后数据
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long encrypt(int keyIndex, Constants.TEID_SYMMERTIC_MODE modeType,
						ArrayList<Byte> IV, Constants.TEID_SYMMERTIC_ALG encryptAlg, ArrayList<Byte> PlainText,
						ArrayList<Byte> CipherText) {
		// Same arguments reordered for encryptData, with plaintext in and ciphertext out.
		return encryptData(true, encryptAlg, keyIndex, modeType, IV, PlainText, CipherText);

	}
	/**
	 * 解密操作接口
	 * @param keyIndex 密钥索引
	 * @param modeType 模式类型
	 * @param IV 初始向量
	 * @param encryptAlg 算法ID
	 * @param CipherText 密文数据
	 * @param PlainText 明文数据
	 * @return 操作结果，0表示成功，其他值表示失败
	 */
	@Override
	public final long decrypt(int keyIndex, Constants.TEID_SYMMERTIC_MODE modeType,
						ArrayList<Byte> IV, Constants.TEID_SYMMERTIC_ALG encryptAlg, ArrayList<Byte> CipherText,
						ArrayList<Byte> PlainText) {
		// Decryption direction, with ciphertext as input and plaintext as output.
		return encryptData(false, encryptAlg, keyIndex, modeType, IV, CipherText, PlainText);
	}
}
