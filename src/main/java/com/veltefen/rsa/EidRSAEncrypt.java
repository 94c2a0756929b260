package com.veltefen.rsa;

import android.util.Base64;

import com.veltefen.sdk.EidCardException;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

/**
 * RSA签名及P10证书请求工具
 */
public class EidRSAEncrypt {

	/**
	 * 用私钥对信息生成数字签名
	 * 
	 * @param content
	 *            十六进制编码的待签名数据
	 * @param prikey
	 *            PKCS8编码的私钥
	 * @return Base64编码的数字签名
	 * @throws EidCardException
	 */
	public static String sign(String content, byte[] prikey)
			throws EidCardException {
		// Every failure (bad key bytes, non-hex content) is reported as the same code 900 with an
		// empty message.
		try {
			// 取得私钥
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(prikey);
			KeyFactory keyf = KeyFactory.getInstance("RSA");
			// 生成私钥
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);

			// 用私钥对信息生成数字签名
			Signature signet = Signature.getInstance("SHA256WithRSA");
			signet.initSign(priKey);
			// Content must be hex; it is decoded to raw bytes before signing, not signed as text.
			signet.update(Hex.decode(content));
			byte[] signed = signet.sign(); // 对信息的数字签名
			return Base64.encodeToString(signed, Base64.NO_WRAP); // 签名

		} catch (Exception e) {
			throw new EidCardException(900, "");
		}
	}

	/**
	 * 对参数做不换行的Base64编码后，计算SHA-256并转为大写十六进制
	 * 
	 * @param para
	 * @return 大写十六进制的摘要
	 */
	private static String sha256HexOfBase64(String para) {
		String result = "";
		try {
			// The digest is taken over the Base64 text of the UTF-8 bytes, not over the input
			// itself.
			result = toHexString(sha256(Base64.encodeToString(
					para.getBytes("UTF-8"), Base64.NO_WRAP).getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 执行hash算法
	 * 
	 * @param data
	 * @return SHA-256摘要
	 */
	private static byte[] sha256(byte[] data) {
		String algorithm = "SHA-256";
		try {
			BouncyCastleProvider provider = new BouncyCastleProvider();
			MessageDigest md = MessageDigest.getInstance(algorithm, provider);
			return md.digest(data);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("不支持的算法:" + algorithm);
		}
	}

	/**
	 * byte转换成16进制
	 * 
	 * @param bytes
	 * @return 大写十六进制字符串
	 */
	private static String toHexString(byte[] bytes) {
		String result = "";
		for (int i = 0; i < bytes.length; i++) {
			String hex;
			// Masking with 0xFF keeps negative bytes from turning into long sign-extended hex;
			// one-digit values get a leading zero so each byte is two chars.
			if ((hex = Integer.toHexString(bytes[i] & 0xFF)).length() == 1) {
				result += "0" + hex;
			} else {
				result += hex;
			}
		}
		return result.toUpperCase();
	}

	/**
	 * 生成P10证书请求
	 * 
	 * @param eidResult
	 *            要放入结果中的JsonObject
	 * @param seid
	 *            用私钥签名的十六进制数据
	 * @param phone
	 *            证书subject中的cn字段的内容
	 * @param veltefenId
	 *            其摘要作为证书subject中的ou字段的内容
	 * @param keyPair
	 *            生成P10证书请求的密钥对
	 * @return 放入结果后的eidResult
	 * @throws EidCardException
	 */
	public static JSONObject eIDRSAForHK(JSONObject eidResult, String seid,
			String phone, String veltefenId, KeyPair keyPair)
			throws EidCardException {
		try {
			PKCS10CertificationRequest p10 = null;
			// Subject OU is the uppercase hex SHA-256 of the Base64 of veltefenId, so it is always
			// 64 chars.
			String subjectDN = "CN=" + phone + ",O=issuer.example,OU="
					+ sha256HexOfBase64(veltefenId) + ",C=CN";

			String csr_P10Sign = ""; // P10证书请求P10签名值
			String prikey_sign = "";// 私钥组成的签名

			// 生成P10
			Security.addProvider(new BouncyCastleProvider());
			p10 = new PKCS10CertificationRequest("SHA256WithRSA",
					new X500Principal(subjectDN), keyPair.getPublic(), null,
					keyPair.getPrivate());
			csr_P10Sign = Base64.encodeToString(p10.getEncoded(),
					Base64.NO_WRAP); // P10证书请求P10签名值
			// Signs the seid hex with the same private key used for the request.
			prikey_sign = sign(seid, keyPair.getPrivate().getEncoded());
			eidResult.put("prikey_sign", prikey_sign);// 私钥签名
			eidResult.put("p10", csr_P10Sign);// P10证书请求
			eidResult.put("pubkey_algorithm", 30);
		} catch (Exception e) {
			throw new EidCardException(900, "");
		}
		return eidResult;
	}
}
