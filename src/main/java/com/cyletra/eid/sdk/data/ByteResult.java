/*
 * Mutable box for a byte array out-parameter; arrData stays null until filled.
 */
package com.cyletra.eid.sdk.data;

/** 字节型结果 */
public class ByteResult {
    public byte[] arrData;
}
