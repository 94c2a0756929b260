/*
 * Minimum and maximum PIN length as longs; reset() sets both to zero.
 */
package cn.telvotec.defines;

/** PIN码长度范围 */
public class PinLenRange {
    public long min;
    public long max;

    public void reset() {
        min = 0;
        max = 0;
    }
}
