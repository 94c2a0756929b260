/*
 * Holds the six source strings that go into the HMAC. The constructor sets them once, in parameter
 * order. The fields stay public and mutable, and null arguments are stored as given.
 */
package cn.telvotec.defines;

/**
 * 二维码中参与HMAC计算的原文字段
 */
public class HmacOriginal {
    public String scope;
    public String appid;
    public String username;
    public String snout;
    public String snin;
    public String verCode;

    public HmacOriginal(String scope, String appid, String username, String snout, String snin, String verCode) {
        this.scope = scope;
        this.appid = appid;
        this.username = username;
        this.snout = snout;
        this.snin = snin;
        this.verCode = verCode;
    }
}
