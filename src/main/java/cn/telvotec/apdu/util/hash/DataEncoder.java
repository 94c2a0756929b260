/*
 * Returns the 32-byte SM3 digest of the given bytes, using a fresh Sm3Hasher on each call so calls
 * share no state.
 */
package cn.telvotec.apdu.util.hash;

/** 计算SM2签名预处理值Z（ENTL||ID||a||b||Gx||Gy||公钥 的SM3摘要） */
public final class DataEncoder {
	private DataEncoder() {
	}

	public static byte[] encode(byte[] data) {
		Sm3Hasher hasher = new Sm3Hasher();
		hasher.init();
		hasher.update(data);
		byte[] out = new byte[32];
		hasher.digest(out);
		return out;
	}
}
