/*
 * Mutable list of signature algorithms that starts empty on each instance.
 */
package cn.telvotec.defines;

import java.util.ArrayList;

/** 支持的签名算法列表 */
public class SignAlgList {
    public ArrayList<SignAlg> algList = new ArrayList<SignAlg>();
}
