/*
 * Takes its container file identifiers from CommandTable.
 */
package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.CommandTable;

/** 文件系统版本0103 */
final class CardFileSystem103 extends CardFileSystem {
    CardFileSystem103() {
        super(new CommandTable());
    }
}
