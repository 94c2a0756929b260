package cn.telvotec.reader;

import cn.telvotec.defines.ByteResult;

/**
 * 读卡器接口，由调用方实现并交给 DeviceReader / CardChannelFactory。
 * 除 getSelectResponse 外，返回0为成功，非0为错误码。
 */
public interface CardReader {
    /** 发送APDU；data 为响应数据，sw 为2字节状态字 */
    long sendApdu(byte[] apdu, ByteResult data, ByteResult sw);

    /** 设备状态，0为已打开 */
    long getDeviceState();

    /**
     * After this returns 0, getDeviceState() reports 0, meaning the device is open.
     */
    long openDevice();

    long closeDevice();

    /** 打开设备时选择eID应用所得的应答（FCI） */
    byte[] getSelectResponse();

    long reset();

    long lock();

    long unlock();
}
