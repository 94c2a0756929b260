package com.cyletra.eid.sdk.apdu;

/** 卡片目录表（与 FileTable 同一目录项类型） */
class FileDirectory extends FileTable {
}
