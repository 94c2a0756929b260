/*
 * Mutable list of hash algorithms that starts empty and is filled by whoever receives it.
 */
package cn.telvotec.defines;

import java.util.ArrayList;

/** 支持的哈希算法列表 */
public class HashAlgList {
    public ArrayList<HashAlg> algList = new ArrayList<HashAlg>();
}
