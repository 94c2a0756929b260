/*
 * Builds, once at class load, a static list holding one directory entry whose name comes from a
 * fixed hex string. The list is shared and stays mutable.
 */
package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.util.ApduUtil;

import java.util.ArrayList;

/** 卡片上要同步的目录：eID应用 */
final class FileIndex {
    static final ArrayList<FileTable.FileEntry> entries = new ArrayList<FileTable.FileEntry>();

    static {
        entries.add(new FileTable.FileEntry(ApduUtil.toByteList(ApduUtil.fromHex("A000000003454944"))));
    }

    private FileIndex() {
    }
}
