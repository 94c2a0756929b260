/*
 * Holds one command-table entry as a single integer file identifier named code.
 */
package cn.telvotec.apdu.model;

/** 命令表中的一项：文件标识 */
public class ApduSpec {
    public int code;
}
