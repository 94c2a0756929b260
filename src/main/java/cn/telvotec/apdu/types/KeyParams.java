package cn.telvotec.apdu.types;

/** 生成密钥时的密钥参数 */
public class KeyParams {
}
