/*
 * Holds a parsed code: the signature type, the HMAC source fields, and the HMAC and MAC strings.
 */
package cn.telvotec.defines;

/**
 * 解析后的二维码
 */
public class QRCode {
    public String signType;
    public HmacOriginal original;
    public String HMAC;
    public String MAC;
}
