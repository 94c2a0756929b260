/*
 * Wraps a CardSigner bound to the given CardReader and turns each card operation into one signer
 * call that returns a long status code, where 0 means success. openDevice and closeDevice each
 * chain two signer calls and stop at the first nonzero code. Hashing, signing and verifying are
 * exposed as separate init, update and final calls, so the signer carries the operation state
 * between them. The constructor also switches logging off.
 */
package cn.telvotec.api;

import cn.telvotec.apdu.CardSigner;
import cn.telvotec.apdu.util.Log2;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.HashAlgList;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.HashResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;
import cn.telvotec.defines.StringResult;
import cn.telvotec.reader.CardReader;

public class DeviceReader {
	
	/**
	 * Created once per DeviceReader and shared by every card operation method below, so any
	 * session, hash or sign state it keeps spans calls on this object.
	 */
	private CardSigner signer = null;
	private CardReader reader = null;
	
	public DeviceReader(CardReader reader) {
		signer = new CardSigner();
		this.reader = reader;
		
		// Runs on each construction, so building a DeviceReader always leaves Log2 disabled.
		Log2.setEnabled(false);																												// <<关闭日志>> 
	}

	public CardReader getCardReader() {
		return this.reader;
	}

	public static String getVersion() {
		return "3.0.11.15";																											// <<产品RELEASE版本信息>>
	}

	/**
	 * Binds the reader first and only then queries card status; a nonzero bind code is returned at
	 * once and the status query is skipped.
	 */
	public long openDevice() {
		
		long nRet;
		
		nRet = signer.bindReader(this.reader);
		if (0L != nRet) {
			return nRet;
		}
		
		nRet = signer.getCardStatus();
		if (0L != nRet) {
			return nRet;
		}
		
		return 0L;
	}

	public long closeDevice() {
		
		long nRet;
		
		// These two signer calls run in order. A nonzero code from the first stops the sequence
		// before close.
		nRet = signer.resetCard();
		if (0L != nRet) {
			return nRet;
		}
		
		nRet = signer.close();
		if (0L != nRet) {
			return nRet;
		}
		
		return 0L;
	}

	/**
	 * Forwards to closeSession, not resetCard; only closeDevice calls resetCard.
	 */
	public long reset() {
		return signer.closeSession();
	}

	public long lock() {
		return signer.lockCard();
	}
	
	public long unlock() {
		return signer.unlockCard();
	}

	public long getPinRange(PinLenRange pinLenRange) {
		return signer.getPinLenRange(pinLenRange);
	}
	
	public long changePin(String oldPin, String newPin, PinResult result) {
		return signer.changeUserPin(oldPin, newPin, result);
	}
		
	public long login(String pin, PinResult result) {
		return signer.verifyUserPin(pin, result);
	}

	/**
	 * Logout forwards to resetCache, not to a PIN-specific signer call.
	 */
	public long logout() {
		return signer.resetCache();	
	}

	public long iseIDCard(BoolResult result) {
		return signer.isEidCard(result);
	}

	public long getCardBankNO(StringResult result) {
		return signer.readCardNumber(result);
	}	
	
	public long getFinancialCardInfo(FinancialCardInfo info) {
		return signer.queryFinancialCardInfo(info);
	}

	public long getAbilityInfo(AbilityInfo abilityInfo) {
		return signer.queryAbility(abilityInfo);
	}

	public long getAppInfo(AppInfo appInfo) {
		return signer.queryAppInfo(appInfo);
	}

	public long getRandom(RandomLen len, ByteResult result) {
		return signer.generateRandom(len, result);
	}
	
	public long getCert(ByteResult result){
		return signer.readCert(result);
	}

	/**
	 * Same signer method name as the ByteResult overload, but fills a CertInfo instead of raw
	 * bytes.
	 */
	public long getCert(CertInfo certInfo){
		return signer.readCert(certInfo);
	}
	
	// 摘要接口
	public long getHashAlgs(HashAlgList algList) {
		return signer.listHashAlgs(algList);
	}

	// 摘要相关
	public long hashInit(HashAlg hashAlg, HashDataFrom dataLen) {
		return signer.initHash(hashAlg, dataLen);
	}

	public long hashUpdate(byte[] message) {
		return signer.updateHash(message);
	}

	public long hashFinal(HashResult result) {
		return signer.finishHash(result);
	}

	public long getSignAlgs(SignAlgList signAlgList){
		return signer.listSignAlgs(signAlgList);
	}
	
	// 签名接口
	public long signInit(SignAlg signMethod, HashDataFrom src_type) {
		// Always passes true as the third signer argument, so callers cannot choose another value
		// here.
		return signer.initSign(signMethod, src_type, true);
	}

	public long signUpdate(byte[] byData) {
		return signer.updateSignData(byData);
	}

	public long signFinal(SignResult result) {
		return signer.finishSign(result);
	}

	// 验证数字签字接口
	public long verifyInit(SignResult signResult, HashDataFrom src_type) {
		// Like signInit, always passes true as the third argument.
		return signer.initVerify(signResult, src_type, true);
	}

	public long verifyUpdate(byte[] message) {
		return signer.updateVerify(message);
	}

	public long verifyFinal(BoolResult result) {
		return signer.verifySign(result);
	}

}
