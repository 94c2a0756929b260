/*
 * Holds the FileEntry type, which keeps the given byte list by reference and does not copy it.
 */
package com.cyletra.eid.sdk.apdu;

import java.util.ArrayList;

/** 卡片目录表 */
class FileTable {
    /** 一个目录：按DF名选择 */
    static class FileEntry {
        final ArrayList<Byte> data;

        FileEntry(ArrayList<Byte> dfName) {
            this.data = dfName;
        }
    }
}
