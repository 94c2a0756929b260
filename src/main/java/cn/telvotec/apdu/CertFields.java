/*
 * Holds the text fields of a parsed certificate and offers static byte helpers: a 4-byte XOR,
 * block padding with 0x80 then zeros, a DES chain MAC with an optional two-key final step, DES/ECB
 * cipher wrappers, and a little-endian short builder. desMac chains the helpers, turning lists
 * into arrays and back and passing each block through encryptCipher or decryptCipher.
 */
package cn.telvotec.apdu;

import cn.telvotec.apdu.util.ApduUtil;
import cn.telvotec.apdu.util.Log2;

import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every field starts as an empty string, so unfilled values read as "" rather than null.
 */
public class CertFields {
	public String issuer = "";
	public String subject = "";

	public String serialNumber = "";
	public String version = "";
	public String notBefore = "";
	public String notAfter = "";

	public String sigAlgName = "";
	public String sigAlgOID = "";

	public String sigAlgParams = "";

	CertFields() {
	}

	/**
	 * 前4字节异或
	 *
	 * @param src
	 * @param key
	 */
	public static byte[] xorBlock(byte[] src, byte[] key) {

		// Only the first four bytes are combined, so src and key each need at least four.
		byte[] out = new byte[4];
		for (int i = 0; i < 4; i++) {
			out[i] = (byte) (src[i] ^ key[i]);
		}
		return out;
	}

	//对数据进行填充，按keyLen字节分组；长度已对齐且Flg为false时不填充
	public static byte[] padBlock(byte[] data, int keyLen, boolean Flg) {
		// keyLen must be nonzero. With keyLen 8, 5 bytes get 0x80 and two zeros to make 8; 8 bytes
		// with Flg true get 0x80 and seven zeros to make 16, and with Flg false the same array is
		// returned.
		int len = data.length;

		int pos = len % keyLen;
		int remain = keyLen - pos;

		if (pos != 0)
			remain = keyLen - pos;
		else if (!Flg)
			return data;

		ArrayList padded = new ArrayList();
		for (int i = 0; i < len; i++)
			padded.add(data[i]);

		if (remain != 0)
			padded.add(Byte.valueOf((byte) 0x80));

		for (int i = 0; i < remain - 1; i++)
			padded.add(Byte.valueOf((byte) 0x00));

		return ApduUtil.listToBytes(padded);
	}

	public static void desMac(byte[] pblIn, byte[] pbiIn, byte[] pbsK,
							  ArrayList<Byte> pblMac) {

		int iDataLength = pbiIn.length;
		int iKeyLength = pbsK.length;

		// pblIn also needs at least 8 bytes for the initial value; when a check fails, nothing is
		// added to pblMac.
		if (pblIn.length == 0 || iDataLength == 0
				|| iKeyLength == 0 || (iKeyLength % 8 != 0)) {
			Log2.log("perform - params are NOT valid!");
			return;
		}

		ArrayList<Byte> keyLeft = new ArrayList<Byte>();
		ArrayList<Byte> keyRight = new ArrayList<Byte>();

		// 分拣出左侧8字节密钥
		for (int i = 0; i < 8; i++) {
			keyLeft.add(pbsK[i]);
		}

		//如果大于16字节就取右侧的
		if (iKeyLength >= 16) {
			// 分拣出右侧8字节密钥
			for (int i = 8; i < 16; i++)
				keyRight.add(pbsK[i]);
		}

		String algorithm = "DES";
		String nopadding = "/ECB/NoPadding";

		// 初始向量取pblIn前8字节
		ArrayList<Byte> Og = new ArrayList<Byte>();
		byte[] currentData = null;
		for( int i = 0 ; i < 8 ; i++ )
		{
			Og.add( pblIn[i] );
		}

		byte[] left = ApduUtil.listToBytes(keyLeft);
		// Only whole 8-byte blocks enter the chain, so 20 bytes give two blocks and the last 4 are
		// not used. Each block is XORed with the previous result, starting from the first 8 bytes
		// of pblIn, then DES-encrypted with the left key.
		int len = pbiIn.length / 8;
		for (int i = 0; i < len; i++) {
			ArrayList<Byte> blockData = new ArrayList<Byte>();
			// 计算异或
			for (int j = 0; j < 8; j++) {
				blockData.add(Byte.valueOf( (byte) ( Og.get(j) ^ pbiIn[i * 8 + j])));
			}

			currentData = ApduUtil.listToBytes(blockData);
			currentData = encryptCipher(left, currentData, algorithm, nopadding);
			Og = ApduUtil.bytesToList(currentData);

		}
		// 如果是16字节密钥
		if (iKeyLength == 16) {
			// 用key2解密
			left = ApduUtil.listToBytes(keyRight);
			currentData = decryptCipher(left, ApduUtil.listToBytes(Og), algorithm, nopadding);
			Og = ApduUtil.bytesToList(currentData);
			left = ApduUtil.listToBytes(keyLeft);
			// 再用key1加密
			currentData = encryptCipher(left, ApduUtil.listToBytes(Og), algorithm, nopadding);
			Og = ApduUtil.bytesToList(currentData);
			//只保留4字节
			for (int i = 0; i < 4; i++)
				pblMac.add(Og.get(i));
		} else {
			//8字节密钥，则为单密钥DES加密
			for (int i = 0; i < 4; i++)
				pblMac.add(Og.get(i));
		}

	}

	/**
	 * alg and mode are joined into one transformation, e.g. "DES" + "/ECB/NoPadding"; any failure
	 * is logged and gives null.
	 */
	public static byte[] encryptCipher(byte[] key, byte[] data, String alg, String mode) {
		try {
			Cipher c = Cipher.getInstance(alg + mode);
			SecretKeySpec k = new SecretKeySpec(key, alg);
			c.init(Cipher.ENCRYPT_MODE, k);
			return c.doFinal(data);
		} catch (Exception ex) {
			Log2.log(ex.getMessage());
			return null;
		}
	}

	/**
	 * Same as encryptCipher but in decrypt mode, also returning null on failure.
	 */
	public static byte[] decryptCipher(byte[] key, byte[] data, String alg, String mode) {
		try {
			Cipher c = Cipher.getInstance(alg + mode);
			SecretKeySpec k = new SecretKeySpec(key, alg);
			c.init(Cipher.DECRYPT_MODE, k);
			return c.doFinal(data);
		} catch (Exception ex) {
			Log2.log(ex.getMessage());
			return null;
		}
	}

	/** 两字节（低位在前）组成short */
	static short toShortLe(Byte low, Byte high) {
		// The 0xFF masks stop sign extension: low 0x34 and high 0x12 give 0x1234, and low 0x80
		// with high 0x00 gives 0x0080 instead of filling the upper bits.
		return (short) ((low & 0xFF) | ((high & 0xFF) << 8));
	}
}
