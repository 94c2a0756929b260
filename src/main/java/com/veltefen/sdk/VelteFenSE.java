package com.veltefen.sdk;

import android.content.Intent;

/**
 * Call EnableSystemNFCMessage in onResume and DisableSystemNFCMessage in onPause; call setSEInfo
 * before NFCreadCard, and getSalt only after NFCreadCard.
 */
public interface VelteFenSE {

	/**
	 * 在onResume阶段设置读NFC卡初始化信息 onResume()中调用
	 * 
	 * @return true 启用NFC感应成功 ， false 启用NFC感应失败
	 */
	Boolean EnableSystemNFCMessage();

	/**
	 * 判断是否启用NFC感应模式
	 * 
	 * @return true 启用 ， false 未启用
	 */
	Boolean isNFC(Intent intent);

	/**
	 * 
	 * 使用NFC获取eID数字证书
	 * 
	 * @param intent
	 *            在onNewIntent中获取 NFC intent
	 * 
	 * 
	 */
	void NFCreadCard(Intent intent);

	/**
	 * 在onPause阶段禁用NFC功能，建议在onPause中调用
	 */
	void DisableSystemNFCMessage();

	/**
	 * 设置SE相关信息，请在NFCreadCard调用前调用
	 * 
	 * @param TerminalCert
	 *            终端证书
	 * @param TerminalPrikey
	 *            终端证书对应的私钥
	 */
	public void setSEInfo(byte[] TerminalCert, byte[] TerminalPrikey);

	/**
	 * 获取salt
	 * 
	 * @return salt
	 */
	public String getSalt();

}
