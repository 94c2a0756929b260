/*
 * Declares the reader operations a session needs. Each returns a long status, and SendApdu fills
 * two result holders, the response bytes and the status word, instead of returning them.
 */
package com.cyletra.eid.sdk.abstractReader;

import com.cyletra.eid.sdk.data.ByteResult;

/**
 * 读卡器接口，由调用方实现并交给 EidSdk.openSession。返回0为成功，非0为错误码。
 */
public interface CardReader {
    /** 设备状态，0为已打开 */
    long GetDeviceState();

    long OpenDevice();

    long CloseDevice();

    long Reset();

    long Lock();

    long Unlock();

    /** 发送APDU；data.arrData 为响应数据，sw.arrData 为2字节状态字 */
    long SendApdu(byte[] cmd, ByteResult data, ByteResult sw);
}
