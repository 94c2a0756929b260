/*
 * Wraps the native TFSC library for smart-card devices: each public method calls one private
 * native method, then reads the errno field and throws SDSCException when it is nonzero, otherwise
 * returning the native result. Java-side argument checks, such as a negative device handle or an
 * empty device name, throw SDSC_PARAM_ERROR before any native call. Most wrappers hold one static
 * lock shared by every instance, so their native calls and errno reads never interleave with each
 * other; the transaction, package-name, IO-file and big-file wrappers skip the lock and call
 * through a fresh SDSCObj instead. Device handles come from SDSCConnectDev and are passed back to
 * the per-device calls.
 */
package com.QUALARO.TFSCSD;

import java.util.Vector;

public class SDSCObj {

    /**
     * Never written in Java; every wrapper checks it right after a native call, so the native side
     * is expected to set it. Nonzero becomes an SDSCException. The wrappers that run without the
     * lock call the native side on an SDSCObj of their own, so each reads only its own error.
     */
    private int errno;

    static {
        // Runs once when the class is initialized; if the library is not on java.library.path this
        // throws UnsatisfiedLinkError and no wrapper can be used.
        System.loadLibrary("TFSC");

    }

    private native int JNISDSCInitParams(int taskCount, String params);

    private native int JNISDSCDestroyParams();

    private native String JNISDSCListDevs();

    private native int JNISDSCConnectDev(String devName);

    private native int JNISDSCDisconnectDev(int deviceHandle);

    private native void JNISDSCSetPackageName(String sdscPackageName);

    private native int JNISDSCGetFirmwareVer(int deviceHandle, byte[] firmwareVer, int firmwareVerLen);

    private native int JNISDSCGetFlashID(int deviceHandle, byte[] flashID, int flashIDLen);

    private native int JNISDSCResetCard(int deviceHandle, byte[] atr, int atrLen);

    private native int JNISDSCResetController(int deviceHandle, int powerMode);

    private native int JNISDSCTransmitEx(int deviceHandle, byte[] commandBuf, int commandBufLen, int timeOutMode, byte[] outBuf, int outBufLen);

    private native String JNISDSCGetSDKVersion();

    private native int JNISDSCBeginTransaction(int deviceHandle);

    private native int JNISDSCEndTransaction(int deviceHandle);

    private native int JNISDSCGetSCIOType(int deviceHandle);

    private native String JNISDSCGetDevs();

    private native void JNISDSCSetIOFilePath(String sdscIOFilePath);

    private native void JNISDSCCreateBigFile(String sdscTmpFilePath, int mbSize);

    private native int JNISDSCGetCreateProgress();

    public static final int SDSC_SCIO_UNKNOWN = 0x0000;
    public static final int SDSC_SCIO_7816 = 0x0001;
    public static final int SDSC_SCIO_SPI_V1 = 0x0002;
    public static final int SDSC_SCIO_SPI_V2 = 0x0003;
    public static final int SDSC_SCIO_SPI_V3 = 0x0004;

    public static final int SDSC_SC_POWER_SAVING_MODE = 0x0001;
    public static final int SDSC_SC_POWER_ON_MODE = 0x0002;

    public static final int SDSC_DEV_DEFAULT_TIME_OUT = 0x0000;
    public static final int SDSC_DEV_MAX_TIME_OUT = 0x0001;

    public static final int SDSC_MAX_DEV_NUM = 4;
    public static final int SDSC_MAX_DEV_NAME_LEN = 256;
    public static final int SDSC_FIRMWARE_VER_LEN = 8;
    public static final int SDSC_FLASH_ID_LEN = 16;
    public static final int SDSC_MAX_VERSION_LEN = 16;

    public static final int SDSC_DEVICE_PATH_NAME = 0x0001;

    /**
     * Error codes are this base plus a small offset, e.g. SDSC_PARAM_ERROR = 0x0F000000 + 0x0001 =
     * 0x0F000001, which SDSCException prints as "0xf000001".
     */
    public static final int SDSC_ERROR_BASE = 0x0F000000;

    public static final int SDSC_PARAM_ERROR = SDSC_ERROR_BASE + 0x0001;
    public static final int SDSC_UNKNOWN_ERROR = SDSC_ERROR_BASE + 0x0002;
    public static final int SDSC_NO_MEMORY_ERROR = SDSC_ERROR_BASE + 0x0003;
    public static final int SDSC_BUFFER_SMALL_ERROR = SDSC_ERROR_BASE + 0x0004;
    public static final int SDSC_DEV_OP_ERROR = SDSC_ERROR_BASE + 0x0005;
    public static final int SDSC_DEV_NOT_READY_ERROR = SDSC_ERROR_BASE + 0x0006;
    public static final int SDSC_DEV_HEADER_ERROR = SDSC_ERROR_BASE + 0x0007;
    public static final int SDSC_DEV_RUN_TIME_ERROR = SDSC_ERROR_BASE + 0x0008;
    public static final int SDSC_DATA_ERROR = SDSC_ERROR_BASE + 0x0009;
    public static final int SDSC_DATA_LEN_ERROR = SDSC_ERROR_BASE + 0x000A;
    public static final int SDSC_NOT_SUPPORT_FUN_ERROR = SDSC_ERROR_BASE + 0x000B;
    public static final int SDSC_DEV_STATE_ERROR = SDSC_ERROR_BASE + 0x000C;
    public static final int SDSC_DEV_WRITE_PROTECT_ERROR = SDSC_ERROR_BASE + 0x000D;
    public static final int SDSC_DEV_NOT_EXIST_ERROR = SDSC_ERROR_BASE + 0x000E;
    public static final int SDSC_IO_FILE_SMALL_ERROR = SDSC_ERROR_BASE + 0x000F;
    public static final int SDSC_NEED_IO_FILE_PATH_ERROR = SDSC_ERROR_BASE + 0x0010;

    /**
     * Not built from SDSC_ERROR_BASE, so it falls outside the offset sequence above.
     */
    public static final int SDSC_DEV_COMMUNICATION_ERROR = 0x0FF00000;


    /**
     * Returns the native string as is; unlike SDSCListDevs it does not split it into names.
     */
    public final String SDSCGetDevs() {
        synchronized (lock) {
            String devs = JNISDSCGetDevs();
            if (this.errno != 0) {
                throw new SDSCException("SDSCGetDevs error", this.errno);
            }
            return devs;
        }
    }

    /**
     * Static, so one monitor serializes the locking wrappers across all SDSCObj instances, keeping
     * each native call and its errno check together.
     */
    private static Object lock = new Object();


    /**
     * A null vector throws NullPointerException; the native return value is ignored and only errno
     * decides success.
     */
    public final void SDSCInitParams(int taskCount, Vector<String> param) {
        synchronized (lock) {
            // Each element is followed by ';' and one extra ';' ends the list: ["a","b"] becomes
            // "a;b;;" and an empty vector becomes ";".
            String params = new String();
            for (int i = 0; i < param.size(); i++) {
                params += param.get(i) + ";";
            }
            params += ";";
            JNISDSCInitParams(taskCount, params);
            if (this.errno != 0) {
                throw new SDSCException("SDSCInitParams error", this.errno);
            }
        }
    }

    public final void SDSCDestroyParams() {
        synchronized (lock) {
            JNISDSCDestroyParams();
            if (this.errno != 0) {
                throw new SDSCException("SDSCDestroyParams error", this.errno);
            }
        }
    }

    /**
     * Parses the native ';'-separated list into a vector of names.
     */
    public final Vector<String> SDSCListDevs() {
        synchronized (lock) {
            Vector<String> deviceVector = new Vector<String>();

            String devList = JNISDSCListDevs();

            if (this.errno != 0) {
                throw new SDSCException("SDSCListDevs error", this.errno);
            }

            // An empty list yields an empty vector; a null devList with errno 0 would throw
            // NullPointerException here.
            if (devList.length() == 0) {
                return deviceVector;
            }
            // device names are separated by ';'
            int iBeginPos = 0;
            int iEndPos = 0;
            String strTemp = devList;
            // Only text before a ';' is taken: empty segments are skipped and text after the last
            // ';' is dropped, so "dev0;;dev1;x" gives [dev0, dev1].
            iEndPos = strTemp.indexOf(';');
            while (iEndPos != -1) {
                String devName = strTemp.substring(0, iEndPos);

                if (devName.length() != 0) {
                    deviceVector.add(devName);
                }
                iBeginPos = iEndPos + 1;
                strTemp = strTemp.substring(iBeginPos);
                iEndPos = strTemp.indexOf(';');
            }


            return deviceVector;
        }
    }

    public final int SDSCConnectDev(String strDevName) {
        synchronized (lock) {
            // Rejects an empty name without calling native code; a null name throws
            // NullPointerException here.
            if (strDevName.length() == 0) {
                throw new SDSCException("SDSCConnectDev error", SDSC_PARAM_ERROR);
            }
            int deviceHandle = JNISDSCConnectDev(strDevName);
            if (this.errno != 0) {
                throw new SDSCException("SDSCConnectDev error", this.errno);
            }
            return deviceHandle;
        }
    }

    public final void SDSCDisconnectDev(int deviceHandle) {
        synchronized (lock) {
            // Negative handles are rejected in Java with SDSC_PARAM_ERROR; any other value goes to
            // the native side unchecked.
            if (deviceHandle < 0) {
                throw new SDSCException("SDSCDisconnectDev error", SDSC_PARAM_ERROR);
            }
            JNISDSCDisconnectDev(deviceHandle);
            if (this.errno != 0) {
                throw new SDSCException("SDSCDisconnectDev error", this.errno);
            }
        }
    }

    public final int SDSCGetFirmwareVer(int deviceHandle, byte[] firmwareVer) {
        synchronized (lock) {
            if (deviceHandle < 0) {
                throw new SDSCException("SDSCGetFirmwareVer error", SDSC_PARAM_ERROR);
            }
            // The array's own length is passed as its capacity, so a null array throws
            // NullPointerException; the native count is returned unchanged.
            int result = JNISDSCGetFirmwareVer(deviceHandle, firmwareVer, firmwareVer.length);
            if (this.errno != 0) {
                throw new SDSCException("SDSCGetFirmwareVer error", this.errno);
            }
            return result;
        }
    }

    public final int SDSCGetFlashID(int deviceHandle, byte[] flashID) {
        synchronized (lock) {
            if (deviceHandle < 0) {
                throw new SDSCException("SDSCGetFlashID error", SDSC_PARAM_ERROR);
            }
            int result = JNISDSCGetFlashID(deviceHandle, flashID, flashID.length);
            if (this.errno != 0) {
                throw new SDSCException("SDSCGetFlashID error", this.errno);
            }
            return result;
        }
    }

    public final int SDSCResetCard(int deviceHandle, byte[] atr) {
        synchronized (lock) {
            if (deviceHandle < 0) {
                throw new SDSCException("SDSCResetCard error", SDSC_PARAM_ERROR);
            }
            // Same pattern as SDSCGetFirmwareVer, with atr as the output buffer and atr.length as
            // its capacity.
            int result = JNISDSCResetCard(deviceHandle, atr, atr.length);
            if (this.errno != 0) {
                throw new SDSCException("SDSCResetCard error", this.errno);
            }
            return result;
        }
    }

    public final void SDSCResetController(int deviceHandle, int powerMode) {
        synchronized (lock) {
            if (deviceHandle < 0) {
                throw new SDSCException("SDSCResetController error", SDSC_PARAM_ERROR);
            }
            // The native return value is discarded; failure is seen only through errno.
            JNISDSCResetController(deviceHandle, powerMode);
            if (this.errno != 0) {
                throw new SDSCException("SDSCResetController error", this.errno);
            }
        }
    }

    /**
     * Sends commandBufLen bytes of commandBuf, starting at offset, and returns the native result,
     * with outBuf.length passed as the reply capacity.
     */
    public final int SDSCTransmitEx(int deviceHandle, byte[] commandBuf, int offset, int commandBufLen, int timeOutMode, byte[] outBuf) {
        synchronized (lock) {
            // Allocated before the handle check, so a negative commandBufLen throws
            // NegativeArraySizeException even when the handle is also invalid.
            byte[] tmpBuf = new byte[commandBufLen];
            if (deviceHandle < 0) {
                throw new SDSCException("SDSCTransmitEx error", SDSC_PARAM_ERROR);
            }
            // Copies the slice so the native side gets an array starting at index 0; offset 5 with
            // length 10 sends commandBuf[5..14]. A slice past the array end throws
            // ArrayIndexOutOfBoundsException.
            System.arraycopy(commandBuf, offset, tmpBuf, 0, commandBufLen);
            int result = JNISDSCTransmitEx(deviceHandle, tmpBuf, commandBufLen, timeOutMode, outBuf, outBuf.length);
            if (this.errno != 0) {
                throw new SDSCException("SDSCTransmitEx error", this.errno);
            }
            return result;
        }
    }

    public final String SDSCGetSDKVersion() {
        synchronized (lock) {
            String verStr = JNISDSCGetSDKVersion();
            if (this.errno != 0) {
                throw new SDSCException("SDSCGetSDKVersion error", this.errno);
            }
            return verStr;
        }
    }

    public final int SDSCGetSCIOType(int deviceHandle) {
        synchronized (lock) {
            if (deviceHandle < 0) {
                throw new SDSCException("SDSCGetSCIOType error", SDSC_PARAM_ERROR);
            }
            int type = JNISDSCGetSCIOType(deviceHandle);
            if (this.errno != 0) {
                throw new SDSCException("SDSCGetSCIOType error", this.errno);
            }
            return type;
        }
    }

    /**
     * Takes no lock, so it can run while another thread is inside a locked wrapper.
     */
    public final void SDSCBeginTransaction(int deviceHandle) {
        if (deviceHandle < 0) {
            throw new SDSCException("SDSCBeginTransaction error", SDSC_PARAM_ERROR);
        }
        // A new instance starts with errno 0, so a nonzero value after the call can only come from
        // this native call.
        SDSCObj call = new SDSCObj();
        call.JNISDSCBeginTransaction(deviceHandle);
        if (call.errno != 0) {
            throw new SDSCException("SDSCBeginTransaction error", call.errno);
        }
    }

    /**
     * Same lock-free, fresh-instance pattern as SDSCBeginTransaction.
     */
    public final void SDSCEndTransaction(int deviceHandle) {
        if (deviceHandle < 0) {
            throw new SDSCException("SDSCEndTransaction error", SDSC_PARAM_ERROR);
        }
        SDSCObj call = new SDSCObj();
        call.JNISDSCEndTransaction(deviceHandle);
        if (call.errno != 0) {
            throw new SDSCException("SDSCEndTransaction error", call.errno);
        }
    }

    /**
     * No null or empty check is made here; the string is passed straight to native code.
     */
    public final void SDSCSetPackageName(String sdscPackageName) {

        SDSCObj call = new SDSCObj();
        call.JNISDSCSetPackageName(sdscPackageName);
        if (call.errno != 0) {
            throw new SDSCException("SDSCSetPackageName error", call.errno);
        }
    }

    public final void SDSCSetIOFilePath(String sdscIOFilePath) {

        SDSCObj call = new SDSCObj();
        call.JNISDSCSetIOFilePath(sdscIOFilePath);
        if (call.errno != 0) {
            throw new SDSCException("SDSCSetIOFilePath error", call.errno);
        }
    }

    /**
     * Neither this nor SDSCGetCreateProgress takes the lock, so another thread can call
     * SDSCGetCreateProgress while this one is still inside the native call.
     */
    public final void SDSCCreateBigFile(String sdscTmpFilePath, int mbSize) {

        SDSCObj call = new SDSCObj();
        call.JNISDSCCreateBigFile(sdscTmpFilePath, mbSize);

        if (call.errno != 0) {
            throw new SDSCException("SDSCCreateBigFile error", call.errno);
        }
    }

    /**
     * Returns the native value unchanged; no range check is made in Java.
     */
    public final int SDSCGetCreateProgress() {
        int percentageProgress;
        SDSCObj call = new SDSCObj();
        percentageProgress = call.JNISDSCGetCreateProgress();
        if (call.errno != 0) {
            throw new SDSCException("SDSCGetCreateProgress error", call.errno);
        }
        return percentageProgress;
    }
}
