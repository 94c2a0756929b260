/*
 * Wraps a BouncyCastle SM3 digest: init or reset clears it, update feeds whole arrays, and digest
 * writes the result into the caller's buffer and resets the state.
 */
package cn.telvotec.apdu.util.hash;

import org.bouncycastle.crypto.digests.SM3Digest;

/** SM3 摘要（32字节） */
public class Sm3Hasher {
	private final SM3Digest digest = new SM3Digest();

	public void init() {
		digest.reset();
	}

	public void reset() { init(); }

	public void update(byte[] data) {
		digest.update(data, 0, data.length);
	}

	/** 将摘要写入out的前32字节 */
	public void digest(byte[] out) {
		// out needs at least 32 bytes, because doFinal writes the digest starting at index 0.
		digest.doFinal(out, 0);
	}

	public void digestInto(byte[] out) { digest(out); }
}
