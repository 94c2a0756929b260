/*
 * Takes its container file identifiers from DefaultCommandSet.
 */
package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.DefaultCommandSet;

/** 文件系统版本0101 */
final class CardFileSystem101 extends CardFileSystem {
    CardFileSystem101() {
        super(new DefaultCommandSet());
    }
}
