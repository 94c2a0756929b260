/*
 * Holds four container file identifiers, each copied at construction from the matching entry of a
 * command set, plus a container count that stays -1 until it is read. Subclasses choose which
 * command set supplies the identifiers.
 */
package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.CommandSet;

/**
 * 卡片文件系统：密钥容器的个数、头、使用位图和记录文件，文件标识取自对应的命令集。
 */
abstract class CardFileSystem {
    static final class FileId {
        final int ulFileID;

        FileId(int fileId) {
            this.ulFileID = fileId;
        }
    }

    /** 容器个数，-1为未读取 */
    int containerCount = -1;
    final FileId containerCountFile;
    final FileId containerHeaderFile;
    final FileId containerMapFile;
    final FileId containerDataFile;

    /**
     * The int codes are copied, so later changes to the command set's entries do not reach these
     * identifiers.
     */
    CardFileSystem(CommandSet commands) {
        containerCountFile = new FileId(commands.containerCountFile.code);
        containerHeaderFile = new FileId(commands.containerHeaderFile.code);
        containerMapFile = new FileId(commands.containerMapFile.code);
        containerDataFile = new FileId(commands.containerDataFile.code);
    }
}
