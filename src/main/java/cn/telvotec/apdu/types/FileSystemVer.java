/*
 * Pairs each file system version with its two-byte code, for example TEID_FS_103 carries 0x0103.
 */
package cn.telvotec.apdu.types;

/** 文件系统版本（能力文件第24-25字节） */
public enum FileSystemVer {
    TEID_FS_101(0x0101), TEID_FS_103(0x0103);

    private final int value;

    FileSystemVer(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
