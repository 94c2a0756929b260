/*
 * Mutable box that hands a boolean back through a parameter.
 */
package cn.telvotec.defines;

/** 布尔型结果 */
public class BoolResult {
    public boolean result;
}
