package cn.telvotec.apdu.util.key;

/** 会话密钥句柄 */
public class KeyHandle {
}
