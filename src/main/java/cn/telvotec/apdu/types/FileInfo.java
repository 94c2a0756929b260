/*
 * Lists key algorithm constants as plain enum values with no numeric codes attached.
 */
package cn.telvotec.apdu.types;

/** 密钥算法（容器记录中的算法标识） */
public enum FileInfo {
    TEID_ALG_RSA1024, TEID_ALG_RSA1280, TEID_ALG_RSA2048, TEID_ALG_SM2
}
