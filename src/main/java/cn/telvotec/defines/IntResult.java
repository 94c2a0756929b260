/*
 * Mutable box through which a method returns an int to its caller.
 */
package cn.telvotec.defines;

/** 整型结果 */
public class IntResult {
    public int result;
}
