/*
 * Groups plain result holders with public mutable fields and no logic, so a callee can fill them
 * in place; the private constructor only keeps the outer class from being instantiated.
 */
package com.cyletra.eid.sdk.data.eiduai;

/** 统一应用接口的结果结构 */
public final class UaiInfo {
    private UaiInfo() {
    }

    /** 应用能力信息（能力文件4000） */
    public static class ABILITY_INFO {
        public int symmetricItems;
        public int asymmetricItems;
        public int hashItems;
        /**
         * The byte arrays start at their fixed sizes of 2, 8 and 36 bytes, so none of them is null
         * before being filled.
         */
        public byte[] issuerOrg = new byte[2];
        public byte[] idCarrier = new byte[8];
        public short shDllVer;
        public short shCosVer;
        public short shChipVer;
        public short shJavaVer;
        public short shOfflineFlag;
        public short shFileSystemVer;
        public short shUserAsymAlgType;
        public byte[] reserved = new byte[36];
    }

    public static class IntResult {
        public int iResult;
    }

    public static class PinMinMaxLen {
        public long ulMin;
        public long ulMax;
    }

    public static class PinResult {
        public int iRetryNum;
        public boolean bIsLock;
    }

    public static class StringResult {
        public String strData;
    }
}
