/*
 * Holds a retry count and a lock flag, which default to 0 and false.
 */
package cn.telvotec.defines;

/** PIN码校验结果：剩余重试次数及是否锁定 */
public class PinResult {
    public int retryNum;
    public boolean isLock;
}
