/*
 * Puts a card session behind methods that return long status codes, with 0 for success and results
 * written into caller-supplied holder objects. open builds the factory and session, and every
 * other method first checks that session, or also that the card application reports itself valid,
 * before checking arguments and passing the call on to EidCardSession. readData keeps a static
 * byte cache keyed by file id and key usage, and readCertificate reads through it before parsing
 * X.509 and splitting the issuer and subject names. readFinancialCardInfo and readCardNumber send
 * raw APDUs and parse the replies themselves. Until open succeeds, each call returns the
 * session-missing code.
 */
package cn.telvotec.apdu;

import cn.telvotec.apdu.types.CryptoInfo;
import cn.telvotec.apdu.types.KeyUsage;
import cn.telvotec.apdu.types.PinRef;
import cn.telvotec.apdu.util.ApduUtil;
import cn.telvotec.apdu.util.Log2;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.defines.StringResult;
import cn.telvotec.reader.CardReader;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.security.cert.X509Certificate;

public class CardFacade {
	private static final String TAG = CardFacade.class.getName();
	/**
	 * Created by open and dropped by close; while it is null, each public method except open
	 * returns an error code.
	 */
	private EidCardSession channel = null;
	private CardChannelFactory factory = null;

	/**
	 * Fails when open has not run, close has run, or the session has no reader; testing channel
	 * for null first keeps channel.reader from being read on a null session.
	 */
	private long checkSessionState() {
		if(factory == null || channel == null || null == channel.reader)
        {
			return 3759276053L;
        }
		
		return 0;
	}
	
	/**
	 * Gives the same code as checkSessionState; it gates calls that do not need the application to
	 * be valid, such as readFinancialCardInfo, readCardNumber and resetCache.
	 */
	private long checkSessionOk()
	{
		//判断读卡器句柄
		long result = checkSessionState();
		if(0 != result)
			return result;
		
		return 0;
	}

	/**
	 * Nonzero if the session is missing or the card application reports it is not valid.
	 */
	final long checkAppReady()
	{
		long result = 0;
		boolean bool = true;

		result = checkSessionOk();
		if(0 != result)
			return result;

		//判断应用状态是否正常
		BoolResult boolResult = new BoolResult();
		// A failing query returns its own code; only a query that succeeds but answers false gives
		// the not-valid code below.
		result = channel.checkAppValid(boolResult);
		if(0 != result)
			return result;

		bool = boolResult.result;
		if(!bool){
			return 3759276096L;
		}

		return result;
	}
	
	public final long checkAppValid(BoolResult result) {
		long errcode = checkSessionOk();
		if(0 != errcode)
			return errcode;
		
		if(null == result)
			return 3759276037L;
		
		return channel.checkAppValid(result);
	}

	public final long readFinancialCardInfo(FinancialCardInfo fininfo)
	{
		long errNo = checkSessionOk();
		if(0 != errNo)
			return errNo;

		if(null == fininfo)
			return 3759276037L;

		long result = 0;
		int i = 0, j = 0;
		byte[] cmdbuf = null;
		byte[] cmdbuf2 = null;
		ByteResult cmdOut = new ByteResult();
		ByteResult sw12Out = new ByteResult();
		boolean finish = false;

		String selpse_dftName_contact = "00A404000E315041592E5359532E4444463031";
		String selpse_dftName_contactless = "00A404000E325041592E5359532E4444463031";
		String[] selpse_dftName = {selpse_dftName_contact, selpse_dftName_contactless};

		String selaid_Debit_card = "00A4040008A000000333010101";
		String selaid_credit_card = "00A4040008A000000333010102";
		String selaid_semi_credit_card = "00A4040008A000000333010103";
		String selaid_cash_card = "00A4040008A000000333010106";

		String[] selaid = {selaid_Debit_card, selaid_credit_card, selaid_semi_credit_card, selaid_cash_card};

		// Reset first, so a run that selects no application leaves the holder in its reset state.
		fininfo.reset();
		// Tries the two selpse_dftName commands in order: a select that still fails after any 6700
		// retry moves on to the second, and a failure on the second returns that code. Once one
		// selects, the four selaid commands are tried and the outer loop ends whether or not one
		// matched.
		for (i = 0; i < 2; i++)
		{
			if (finish)
			{
				break;
			}
			cmdbuf = ApduUtil.hexToBytes(selpse_dftName[i]);
			if ((result = channel.sendApdu(cmdbuf, cmdOut, sw12Out)) != 0)
			{
				// SW 6700: wrong length, resend with Le appended
				if ((result & 0xFFFFL) == 0x6700)
				{
					// The retry is the same command with one extra 00 byte, and its result
					// replaces the first.
					cmdbuf = ApduUtil.hexToBytes(selpse_dftName[i] + "00");
					result = channel.sendApdu(cmdbuf, cmdOut, sw12Out);
				}

				if (result != 0)
				{
					if (i == 1)
					{
						return result;
					}

					continue;
				}
			}

			// The first of the four application selects that succeeds sets the card type by its
			// index, e.g. j == 1 gives TYPE_CREDIT_CARD. If all four fail, finish ends the outer
			// loop and the last failure code is returned.
			for (j = 0; j < 4; j++)
			{
				cmdbuf = ApduUtil.hexToBytes(selaid[j]);
				if ((result = channel.sendApdu(cmdbuf, cmdOut, sw12Out)) != 0)
				{
					if ((result & 0xFFFFL) == 0x6700)
					{
						cmdbuf2 = ApduUtil.hexToBytes(selaid[j] + "00");
						result = channel.sendApdu(cmdbuf2, cmdOut, sw12Out);
					}

					if (result != 0)
					{
						if (j == 3)
						{
							finish = true;
							break;
						}

						continue;
					}
				}

				fininfo.setIsOK(true);
				if(0 == j)
				{
					fininfo.setCardType(FinancialCardInfo.CardType.TYPE_DEBIT_CARD);
				}
				else if(1 == j)
				{
					fininfo.setCardType(FinancialCardInfo.CardType.TYPE_CREDIT_CARD);
				}
				else if(2 == j)
				{
					fininfo.setCardType(FinancialCardInfo.CardType.TYPE_SEMI_CREDIT_CARD);
				}
				else if(3 == j)
				{
					fininfo.setCardType(FinancialCardInfo.CardType.TYPE_CASH_CARD);
				}

				finish = true;
				break;
			}
		}

		// 0 after a match; otherwise the code of the last command sent.
		return result;
	}

	// 打开应用
	public final long open(CardReader reader) {
		if (null == reader) {
			return 3759276037L;
		}

		// Any earlier factory and session are replaced without calling closeApp on them.
		factory = new CardChannelFactory(reader);
		channel = factory.createChannel();
		// The static read cache is emptied before the null check, so it is cleared even when no
		// session results.
		buffer.clear();
		if (null == channel) {
			return 3759276035L;
		}
		
		return 0;
	}
	
	// 关闭应用
	public final long close(int param) {
		long errNo = checkSessionState();
		if (0 != errNo)
			return errNo;

		// The status from closeApp is not used; the session is dropped either way, and the static
		// cache stays until the next open clears it.
		channel.closeApp();
		channel = null;
		factory = null;
		
		return 0;
	}
	
	// 重置卡片
	public final long resetCard(int param) {
		long errNo = checkSessionState();
		if (0 != errNo)
			return errNo;

		return channel.resetCard();
	}
	
	/**
	 * 初始化HASH
	 *
	 * @param hashAlg
	 * @param param
	 */
	public final long initHash(HashAlg hashAlg, int param) {
		// check first
		long errNo = checkAppReady();
		if (0 != errNo)
			return errNo;
		
		if (null == hashAlg)
			return 3759276037L;

		// param is not passed on; the session always gets 0x3000.
		return channel.startHash(hashAlg, 0x3000);
	}
	
	/**
	 * 计算HASH
	 *
	 * @param hashAlg
	 * @param data
	 */
	public final long computeHash(HashAlg hashAlg, byte[] data) {
		// check first
		long errNo = checkAppReady();
		if (0 != errNo)
			return errNo;

		if( hashAlg == null || data == null )
			return 3759276037L;

		return channel.hashData(hashAlg, data);
	}
	
	/**
	 * 计算HASH结果
	 *
	 * @param hashAlg
	 * @param data
	 * @param oHashedData
	 */
	public final long computeHashResult(HashAlg hashAlg, byte[] data, ByteResult oHashedData) {
		//check first
		long errNo = checkAppReady();
		if(0 != errNo)
			return errNo;
		
		// oHashedData must arrive with a non-empty data array, because this method does not
		// allocate one, unlike readData and generateRandom, which replace data.
		if(null == hashAlg || null == data || null == oHashedData || null == oHashedData.data || oHashedData.data.length <= 0)
			return 3759276037L;
		
		return channel.hashDataOut(hashAlg, data, oHashedData);
	}
	
	public final long lockCard(int param) {
		long errNo = checkSessionState();
		if (0 != errNo)
			return errNo;
		
		return channel.lockCard();
	}
	
	public final long unlockCard(int param) {
		long errNo = checkSessionState();
		if (0 != errNo)
			return errNo;
		
		return channel.unlockCard();
	}
	
	/**
	 * 获取信息
	 *
	 * @param oAbilityInfo
	 */
	public final long getAbility(AbilityInfo oAbilityInfo) {
		// check first
		long errNo = checkAppReady();
		if (0 != errNo)
			return errNo;

		if (null == oAbilityInfo)
			return 3759276037L;
		
		return channel.getAbilityInfo(oAbilityInfo);
	}
	
	/**
	 * 信息
	 *
	 * @param pAppInfo
	 */
	public final long getAppInfo(AppInfo pAppInfo) {
		// check first
		long errNo = checkAppReady();
		if (0 != errNo)
			return errNo;

		if (null == pAppInfo)
			return 3759276037L;
		
		return channel.getAppInfo(pAppInfo);
	}

	/**
	 * Static cache shared by every instance: readData returns these bytes while fid and keyUsage
	 * match bufferKey, until resetCache or open clears it.
	 */
	private static ArrayList<Byte> buffer = new ArrayList<Byte>();
	/**
	 * Hex of the file id followed by the string form of keyUsage; empty until the first read.
	 */
	private static String bufferKey = "";
	/**
	 * 读取数据
	 *
	 * @param fid
	 * @param keyUsage
	 * @param oReadData
	 * @param param
	 */
	public final long readData(byte[] fid, KeyUsage keyUsage, ByteResult oReadData, int param) {
		// check first
		long errNo = checkAppReady();
		if (0 != errNo)
			return errNo;

		if (null == fid || 0 == fid.length || null == keyUsage || null == oReadData)
			return 3759276037L;
		
		// 缓存为空或缓存的不是这个文件时才从卡片读取
		if ( 0 == buffer.size() || !bufferKey.equals(ApduUtil.bytesToHex(fid) + keyUsage))
		{
			// readTlv fills the shared buffer directly; a read that fails part way is dropped.
			buffer.clear();
			bufferKey = ApduUtil.bytesToHex(fid) + keyUsage;
			errNo = channel.readTlv(fid , keyUsage , buffer);
			if (0 != errNo) {
				buffer.clear();
				return errNo;
			}
		}
		
		// Each call copies the cached bytes into a new array, so the caller never holds the shared
		// buffer; on a cache hit errNo is still 0 from checkAppReady and the card is not touched.
		oReadData.data = new byte[buffer.size()];
		for(int i = 0; i < buffer.size(); i++)
		{
			oReadData.data[i] = buffer.get(i);
		}
		return errNo;
	}

	/**
	 * 获取公钥信息
	 *
	 * @param containerName
	 * @param keyUsage
	 * @param pubkeyInfo
	 * @param param
	 */
	public final long getPublicKey(byte[] containerName, KeyUsage keyUsage, CryptoInfo pubkeyInfo, int param) {
		// check first
		long errNo = checkAppReady();
		if (0 != errNo)
			return errNo;

		if (null == pubkeyInfo)
			return 3759276037L;
		
		return channel.getPublicKey(containerName, keyUsage, pubkeyInfo);
	}
	
	/**
	 * 公钥运算
	 *
	 * @param containerName
	 * @param hasHashed
	 * @param keyUsage
	 * @param data
	 * @param oResult
	 * @param param
	 */
	public final long publicKeyCalc(byte[] containerName, boolean hasHashed, KeyUsage keyUsage, byte[] data, byte[] oResult, int param) {
		// check first
		long errNo = checkAppReady();
		if (0 != errNo)
			return errNo;
		// The hasHashed argument is not passed on.
		ArrayList<Byte> padding = ApduUtil.bytesToList(data);

		ArrayList<Byte> resultList = new ArrayList<Byte>();

		// The second argument is fixed at false.
		if ((errNo = channel.rsaEncrypt(containerName, false, keyUsage, padding, resultList)) != 0)
			return errNo;
		//将运算结果赋值给字节缓冲区
		if(oResult == null && resultList.size() > 0)
			return 3759276037L;
		else if(oResult != null && oResult.length < resultList.size())
			return 3759276037L;

		for(int i = 0; i < resultList.size(); i++)
			oResult[i] = resultList.get(i);
		return errNo;
	}
	
	/**
	 * @param containerName
	 * @param hasHashed
	 * @param keyUsage
	 * @param data
	 * @param oEncryptedData
	 * @param param
	 */
	public final long privateKeySign(byte[] containerName, boolean hasHashed, KeyUsage keyUsage, byte[] data, byte[] oEncryptedData, int param) {
		// check first
		long errNo = checkAppReady();
		if (0 != errNo)
			return errNo;

		if(null == containerName)
			return 3759276037L;

		ArrayList<Byte> padding = ApduUtil.bytesToList(data);

		ArrayList<Byte> oEncryptedData2 = new ArrayList<Byte>();

		// Signing goes through rsaDecrypt with the flag fixed at true.
		if((errNo = channel.rsaDecrypt(containerName, true, keyUsage, padding, oEncryptedData2)) != 0)
			return errNo;

		//将结果赋值给字节缓冲区
		if(oEncryptedData == null || (oEncryptedData.length < oEncryptedData2.size()))
			return 3759276037L;

		for(int i = 0; i < oEncryptedData2.size(); i++)
			oEncryptedData[i] = oEncryptedData2.get(i);

		return errNo;
	}
	
	/**
	 * 获取口令长度范围
	 *
	 * @param lenRange
	 * @param param
	 */
	public final long getPinLengthRange(PinLenRange lenRange, int param) {
		// check first
		long errNo = checkAppReady();
		if (0 != errNo)
			return errNo;

		if (null == lenRange)
			return 3759276037L;
		
		return channel.getPinLenRange(lenRange);
	}
	
	/**
	 * 口令验证
	 *
	 * @param pinRef
	 * @param pin
	 * @param oPinResult
	 * @param param
	 */
	public final long verifyPin(PinRef pinRef, String pin, PinResult oPinResult, int param) {
		// check first
		long errNo = checkAppReady();
		if (0 != errNo)
			return errNo;
		
		return channel.verifyPin(pinRef, pin, oPinResult);
	}
	
	/**
	 * @param param
	 */
	public final long getPinRetryCount(int param) {
		// check first
		long errNo = checkAppReady();
		if (0 != errNo)
			return errNo;
		
		// Returns the status code of getCardInfo as is; no count is written to any holder here.
		return channel.getCardInfo();
	}
	
	/**
	 * 修改口令
	 *
	 * @param pinRef
	 * @param oldPin
	 * @param newPin
	 * @param oPinResult
	 * @param param
	 */
	public final long changePin(PinRef pinRef, String oldPin, String newPin, PinResult oPinResult, int param) {
		// check first
		long errNo = checkAppReady();
		if (0 != errNo)
			return errNo;
		
		// A null holder is swapped for a local one so the session always gets an object; the
		// caller then does not see the PIN result.
		if( null == oPinResult )
			oPinResult = new PinResult();
		
		return channel.changePin(pinRef, oldPin, newPin, oPinResult);
	}
	
	/**
	 * 生成随机数
	 *
	 * @param lenType
	 * @param oData
	 * @param param
	 */
	public final long generateRandom(RandomLen lenType, ByteResult oData, int param) {
		// check first
		long errNo = checkAppReady();
		if(0 != errNo)
			return errNo;

		if( lenType == null || oData == null )
			return 3759276037L;

		ArrayList<Byte> data = new ArrayList<Byte>();

		errNo = channel.getRandom(lenType, data);

		if(0 != errNo)
			return errNo;
		//将随机数结果赋值给字节缓冲区
		oData.data = new byte[data.size()];
		for(int i = 0; i < data.size(); i++)
		{
			oData.data[i] = data.get(i);
		}
		return errNo ;
	}
	
	/**
	 * 重新打开应用并清空缓存
	 *
	 */
	public final long resetCache()
	{
		// The application is reopened first, and the static cache is cleared only if openApp
		// returns 0, so a failed reopen keeps the cached bytes.
		long result = 0;
		result = checkSessionOk();
		if(0 != result)
			return result;

		result = channel.openApp();
		if(0 != result)
			return result;

		if( null != buffer && buffer.size() > 0 )
		{
			buffer.clear();
		}
		return 0;
	}

	// 关闭应用
	public final long closeApp(int param) {
		long errNo = checkSessionOk();
		if (0 != errNo)
			return errNo;

		// Unlike close, this keeps the session and factory, so resetCache can reopen the
		// application afterwards.
		return channel.closeApp();
	}

	/**
	 * 读取卡号
	 * @param cardNumberResult
	 * @return
	 */
	public final long readCardNumber(StringResult cardNumberResult, int param) {
		//检查读卡器
		long result = checkSessionOk();
		if(0 != result)
			return result;

		if(null == cardNumberResult)
			return 3759276037L;

		// Starts empty so the checks below can tell whether a number has been found.
		cardNumberResult.data = "";

		ByteResult oReadData = new ByteResult();	//读卡结果
		ByteResult sw12 = new ByteResult();		//状态码

		byte[] cmdbuf_aid = null;
		byte[] cmdbuf_readfile = null;
		byte[] cmdbufCApby = null;
		String aid_ssq = "00A4040008A000000333010101";
		String[] recorder_id = {"01", "02", "06"};
		// For each of the three record ids, the last byte of aid_ssq is replaced, e.g.
		// Byte.decode("0x06") gives 6. A select that fails moves on to the next id.
		for(int i = 0; i < 3; i++) {
			cmdbuf_aid = ApduUtil.hexToBytes(aid_ssq);
			cmdbuf_aid[cmdbuf_aid.length - 1] = Byte.decode("0x" + recorder_id[i]);
			result = channel.sendApdu(cmdbuf_aid, oReadData, sw12);
			if (0 == result) {
				cmdbuf_readfile = ApduUtil.hexToBytes("00B2010C00");
				// The record is read only after the select succeeds; a failed read also moves on
				// to the next id.
				result = channel.sendApdu(cmdbuf_readfile, oReadData, sw12);
				if (0 == result) {
					String firstBytes = ApduUtil.bytesToHex(oReadData.data);
					//进行解析读取出来的一些记录信息;
					int index = 0;
					int length = 0;
					// Searches the hex text for tag 57, skipping matches at odd offsets (across byte
					// boundaries). Example: "5710..." gives a length of 0x10, which is 16 bytes or
					// 32 hex characters.
					index = firstBytes.indexOf("57");
					while (index % 2 == 1) index = firstBytes.indexOf("57", index + 1);
					// When the tag is absent, indexOf gives -1, and -1 % 2 is -1 in Java, so the
					// skip loop stops. This check then needs at least the tag and its length byte,
					// which is 4 hex characters.
					if (index != -1 && index + 4 <= firstBytes.length()) {
						//截取包含总长度的字节的长度
						String length_tmp = firstBytes.substring(index + 2, index + 4);
						length = Integer.valueOf(length_tmp, 16);
						// Goes straight to the next record id without trying the 5A fallback.
						if (length > 20) continue;    //长度过长，非正确解析
						//截取包含字符串长度的字节及数据
						String data_tmp = index + 4 + 2 * length <= firstBytes.length() ? firstBytes.substring(index + 4, index + 4 + 2 * length) : "";
						// The number is everything before the first D, e.g.
						// "1234567812345678D2512" gives "1234567812345678".
						index = data_tmp.indexOf("D");
						if ((index != -1)) {
							//取分隔符 D 之前的部分
							String room_tmp = data_tmp.substring(0, index);
							if (!room_tmp.equals("")) {
								cardNumberResult.data = room_tmp;    //　获取到有内容的数据，则直接返回
								return result;
							}
						}
					}
					if (cardNumberResult.data.equals("")) {
						// Reached when tag 57 is missing or malformed, or has nothing before its
						// D.
						cmdbufCApby = ApduUtil.hexToBytes("00b2011c00");
						result = channel.sendApdu(cmdbufCApby, oReadData, sw12);
						if (0 == result) {
							String firstBytes_secount = ApduUtil.bytesToHex(oReadData.data);
							//进行解析读取出来的一些记录信息;
							int index_cApby = 0;
							int length_cApby = 0;
							// Falls back to tag 5A in the next record, skipping matches at odd offsets;
							// the value is cut at F padding or used in full.
							index_cApby = firstBytes_secount.indexOf("5A");
							while (index_cApby % 2 == 1) index_cApby = firstBytes_secount.indexOf("5A", index_cApby + 1);
							if (index_cApby != -1 && index_cApby + 4 <= firstBytes_secount.length()) {
								//截取包含总长度的字节的长度
								String cApby_tmp_length = firstBytes_secount.substring(index_cApby + 2, index_cApby + 4);
								length_cApby = Integer.valueOf(cApby_tmp_length, 16);
								// As with tag 57, a length over 20 moves on to the next record id.
								if (length_cApby > 20) continue;    //长度过长，非正确解析
								//截取包含字符串长度的字节及数据
								String cApby_tmp_data = index_cApby + 4 + 2 * length_cApby <= firstBytes_secount.length() ? firstBytes_secount.substring(index_cApby + 4, index_cApby + 4 + 2 * length_cApby) : "";
								// E.g. "1234567812345678FF" gives "1234567812345678"; a value that
								// starts with F gives an empty string and no number.
								index_cApby = cApby_tmp_data.indexOf("F");
								// 没有填充字符 F 时取全部数据
								if (index_cApby == -1)
									index_cApby = cApby_tmp_data.length();
								//需要得到F前面的所有值;
								String room_cApby_tmp = cApby_tmp_data.substring(0, index_cApby);
								if (!room_cApby_tmp.equals("")) {
									cardNumberResult.data = room_cApby_tmp;
									return result;
								}
							}
						}
					}
				}
			}
		}
		// Every number found returns above, so a 0 here only means the last read went through.
		return 0 == result ? 3759276033L : result;
	}
	
	/**
	 * 读取证书
	 *
	 * @param fid
	 * @param keyUsage
	 * @param oCertInfo
	 */
	public final long readCertificate(byte[] fid, KeyUsage keyUsage, CertInfo oCertInfo) {
		// check first
		long errNo = checkAppReady();
		if (0 != errNo)
			return errNo;

		if ( null == fid || 0 == fid.length || null == oCertInfo)
		{
			return 3759276037L;
		}

		//存储证书数据
		ByteResult cert = new ByteResult();

		// Goes through readData, so a cached copy of the file is reused and a null keyUsage is
		// rejected there.
		errNo = readData( fid,  keyUsage,  cert, 0);
		if( 0 != errNo )
			return errNo;

		CertFields x509Cert = new CertFields();
		// Null or undecodable bytes give the parse-failure code.
		if (  !parseCertificate(cert.data, x509Cert) )
			return 3759276115L;

		oCertInfo.setSN( x509Cert.serialNumber );
		oCertInfo.setVersion( x509Cert.version );

		//开始时间
		oCertInfo.setNotBefore( x509Cert.notBefore );

		//结束时间
		oCertInfo.setNotAfter( x509Cert.notAfter );

		//签名算法名称
		oCertInfo.setSigAlgName(x509Cert.sigAlgName);

		//签名算法的OID
		oCertInfo.setSigAlgOID(x509Cert.sigAlgOID);

		//签名算法参数
		oCertInfo.setSigAlgParams( x509Cert.sigAlgParams);

		//提取颁发者的CN和serialNumber字段
		String issuer = x509Cert.issuer;
		String subject = x509Cert.subject;

		// Each part is split on "=" and its name is matched case-insensitively, with a later match
		// overwriting an earlier one. E.g. "CN=Test CA, OID.2.5.4.5=12345, C=CN" gives issuerCN
		// "Test CA" and issuerSN "12345".
		String[] issuerParts = issuer.split(",");
		// An issuer with no comma, and so only one part, is rejected.
		if (issuerParts.length < 2) {
			return 3759276116L;
		}

		String issuerCN = "";
		String issuerSN = "";

		for (int i = 0; i < issuerParts.length; i++) {
			String[] line = issuerParts[i].split("=");
			if (line[0].trim().equalsIgnoreCase("CN")) {
				issuerCN = line[1].trim();
			}

			if (line[0].trim().equalsIgnoreCase("OID.2.5.4.5"))	{
				issuerSN = line[1].trim();
			}
			else if (line[0].trim().equalsIgnoreCase("SERIALNUMBER")) {
				issuerSN = line[1].trim();
			}
		}

		if (issuerCN.length() <= 0) {
			//未找到CN字段，则将整个字符串作为issuer字段值
			issuerCN = issuer;
		}

		if (issuerSN.length() <= 0) {
			//未找到serialNumber字段，则将整个字符串作为issuerSN字段值
			issuerSN = issuer;
		}

		oCertInfo.setIssuer(issuerCN);
		oCertInfo.setIssuerSN(issuerSN);

		//提取subject信息
		String subjectCN = "";
		String[] subjectParts = subject.split(",");
		if (subjectParts.length <= 0) {
			return 3759276117L;
		}

		// Values take everything after the first "=", so a value that holds "=" stays whole. Names
		// are length-checked before trimming, and the last CN found wins.
		for (int i = 0; i < subjectParts.length; i++) {
			int pos = subjectParts[i].indexOf("=");
			// A part without "=" gives pos -1, and an empty name that is skipped.
			String partName = subjectParts[i].substring(0, Math.max(pos, 0));
			if (partName.length() < 2) {
				continue;
			}
			if (partName.trim().equalsIgnoreCase("CN")) {
				subjectCN = subjectParts[i].substring(pos + 1).trim();
			}
		}

		if (subjectCN.length() <= 0) {
			//未找到CN字段，则将整个字符串作为subject字段值
			subjectCN = subject;
		}

		oCertInfo.setSubject(subjectCN);

		return errNo;
	}

	/**
	 * Decodes with the X.509 factory of the "BC" provider, then re-reads the encoding as a
	 * javax.security.cert certificate and fills certInfo with text. Any exception, including a
	 * missing provider, is logged and gives false.
	 */
	private static boolean parseCertificate(byte[] cert, CertFields certInfo) {
		try {
			if (cert == null) {
				return false;
			}
			ByteArrayInputStream is1 = new ByteArrayInputStream(cert);
			CertificateFactory cf = CertificateFactory.getInstance("X.509" , "BC");
			java.security.cert.Certificate jcert = cf.generateCertificate(is1);

			X509Certificate cert2 = X509Certificate.getInstance(jcert.getEncoded());

			int ver = cert2.getVersion();
			String version = null;
			// Versions here are zero-based: 2 becomes "v3", and any value outside 0 to 2 is kept
			// as its number, e.g. "5".
			switch (ver) {
				case 0:
					version = "v1";
					break;
				case 1:
					version = "v2";
					break;
				case 2:
					version = "v3";
					break;
			}

			if (null == version) {
				version = String.valueOf(ver);
			}

			// Formatted in the default time zone, with the weekday name taken from Locale.CHINA.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E", Locale.CHINA);
			String notBefore = sdf.format(cert2.getNotBefore());
			String notAfter = sdf.format(cert2.getNotAfter());

			// Lowercase hex without leading zeros, e.g. 255 gives "ff".
			String serialNumber = cert2.getSerialNumber().toString(16);

			//签名算法名称
			String sigAlgName = cert2.getSigAlgName();
			//签名算法的OID
			String sigAlgOID = cert2.getSigAlgOID();
			//签名算法参数
			byte[] sigAlgParams = cert2.getSigAlgParams();

			String subject = cert2.getSubjectDN().toString();
			String issuer = cert2.getIssuerDN().toString();

			certInfo.version = version;
			certInfo.serialNumber = serialNumber;
			certInfo.notBefore = notBefore;
			certInfo.notAfter = notAfter;
			certInfo.sigAlgOID = sigAlgOID;
			// A null algorithm name or null parameters become empty strings, and the parameters
			// are stored as hex; the OID is kept as returned.
			certInfo.sigAlgName = (sigAlgName != null) ? sigAlgName : "";
			certInfo.sigAlgParams = (sigAlgParams != null) ? ApduUtil.bytesToHex(sigAlgParams) : "";
			certInfo.issuer = issuer;
			certInfo.subject = subject;

			return true;
		} catch (Exception ex) {
			Log2.log(ex.toString());
			return false;
		}
	}
}
