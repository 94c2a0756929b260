/*
 * Mutable box through which a method returns a string to its caller.
 */
package cn.telvotec.defines;

/** 字符串型结果 */
public class StringResult {
    public String data;
}
