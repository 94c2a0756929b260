/*
 * Plain holder pairing a symmetric algorithm constant with a key index on the card.
 */
package com.cyletra.eid.sdk.data.eiduai;

/** 对称密钥句柄：算法与卡内索引 */
public class KEY_HANDLE_STRUCT {
    public Constants.TEID_SYMMERTIC_ALG ulKeyAlg;
    public long ulKeyIndex;
}
