package com.rensabex.tfsoft.secure;

/** 安全通道的结果回调，在socket线程或任务线程上调用 */
public interface ErrorCallback {
    /**
     * @param msg  说明
     * @param code 错误码（如 "401"、"504"）、卡片状态字，或服务器错误帧的hex
     */
    void onError(String msg, String code);

    /** 握手完成时以 "200" 回调 */
    void onSuccess(String code);

    /** 解密后的服务器数据 */
    void onData(byte[] data);
}
