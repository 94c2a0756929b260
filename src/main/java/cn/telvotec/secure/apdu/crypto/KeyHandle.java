/*
 * Encrypts data under a 24-byte key by passing the key, the data and the DESede ECB NoPadding
 * settings to CertFields.encryptCipher.
 */
package cn.telvotec.secure.apdu.crypto;

import cn.telvotec.apdu.CertFields;

/** 以PIN派生的24字节密钥做3DES（ECB）加密 */
public final class KeyHandle {
	private KeyHandle() {
	}

	public static byte[] encrypt(byte[] data, byte[] key24) {
		return CertFields.encryptCipher(key24, data, "DESede", "/ECB/NoPadding");
	}
}
