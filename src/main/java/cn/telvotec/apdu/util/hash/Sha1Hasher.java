/*
 * Wraps a JDK SHA-1 MessageDigest. init must succeed before update or digest, since both use the
 * instance it creates; digest also resets that instance for the next message.
 */
package cn.telvotec.apdu.util.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-1 摘要 */
public class Sha1Hasher {
	private MessageDigest md;

	/** @return 成功为true */
	public boolean init() {
		try {
			md = MessageDigest.getInstance("SHA-1");
			return true;
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

	/**
	 * Obtains a new MessageDigest rather than resetting the existing one.
	 */
	public void reset() { init(); }

	public void update(byte[] data) {
		md.update(data);
	}

	public byte[] digest() {
		return md.digest();
	}
}
