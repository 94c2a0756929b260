/*
 * Encrypts with SM4 through the BouncyCastle provider. getInstance returns an object with no key,
 * and init stores the key. Each encrypt or cbcEncrypt call builds a new Cipher, so init must come
 * first, and no cipher state is carried between calls.
 */
package cn.telvotec.secure.apdu.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** SM4 加密（ECB，及CBC计算MAC），数据须按16字节对齐；失败时返回null */
public final class Sm4Cipher {
	/**
	 * One provider instance is shared by all objects and passed straight to Cipher.getInstance, so
	 * the provider need not be registered globally.
	 */
	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();
	private SecretKeySpec key;

	private Sm4Cipher() {
	}

	public static Sm4Cipher getInstance() {
		return new Sm4Cipher();
	}

	public void init(byte[] key) {
		this.key = new SecretKeySpec(key, "SM4");
	}

	public byte[] encrypt(byte[] data) {
		try {
			Cipher c = Cipher.getInstance("SM4/ECB/NoPadding", PROVIDER);
			c.init(Cipher.ENCRYPT_MODE, key);
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	public byte[] cbcEncrypt(byte[] iv, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("SM4/CBC/NoPadding", PROVIDER);
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			// The iv must be 16 bytes; in CBC each output block depends on all earlier input, so
			// the last block reflects the whole input.
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}
}
