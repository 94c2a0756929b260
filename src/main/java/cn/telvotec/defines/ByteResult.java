/*
 * Mutable box through which a method returns a byte array to its caller.
 */
package cn.telvotec.defines;

/** 字节型结果 */
public class ByteResult {
    public byte[] data;
}
