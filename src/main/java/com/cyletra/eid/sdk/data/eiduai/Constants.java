/*
 * Groups the enums and holders shared by the card interface: algorithm, mode, hash, key type,
 * role, byte order, padding and export type choices, plus public key and container info
 * structures. The private constructor stops instantiation.
 */
package com.cyletra.eid.sdk.data.eiduai;

import java.util.Arrays;

/** 统一应用接口的常量与结构 */
public final class Constants {
    private Constants() {
    }

    /** 非对称算法 */
    public enum TEID_ASYMMERTIC_ALG {
        /**
         * These constants carry no card codes; ContainerTable maps the card's byte codes 1, 2, 4
         * and 32 onto them.
         */
        TEID_ALG_RSA1024, TEID_ALG_RSA1280, TEID_ALG_RSA2048, TEID_ALG_SM2
    }

    /** 对称算法 */
    public enum TEID_SYMMERTIC_ALG {
        TEID_ALG_0XFF, TEID_ALG_SM1, TEID_ALG_SM1_16, TEID_ALG_SSF33, TEID_ALG_SMS4, TEID_ALG_AES,
        TEID_ALG_DES, TEID_ALG_TDES, TEID_ALG_TDES_192
    }

    /** 对称算法模式 */
    public enum TEID_SYMMERTIC_MODE {
        TEID_MODE_CBC, TEID_MODE_ECB
    }

    /** 哈希算法 */
    public enum TEID_HASH_ALG {
        TEID_ALG_SM3, TEID_ALG_SHA1, TEID_ALG_SHA256
    }

    /** 密钥类型：交换或签名 */
    public enum TEID_KEY_TYPE {
        TEID_KEYEX, TEID_SIGN
    }

    /** PIN码角色 */
    public enum TEID_ROLE {
        TEID_ROLE_USER
    }

    /** 字节序 */
    public enum TEID_END_ORDER {
        TEID_BIG_ORDER, TEID_SMALL_ORDER
    }

    /** PKCS#1填充类型：1为签名，2为加密 */
    public enum TEID_PADDING_TYPE {
        TEID_PADDING_TYPE_1, TEID_PADDING_TYPE_2
    }

    /** 导出公钥的格式 */
    public enum TEID_EXPORT_PUBLICKEY_TYPE {
    }

    /** 公钥：RSA模数与指数，或SM2公钥 */
    public static class TEID_PUBLIC_KEY {
        public TEID_ASYMMERTIC_ALG ulAlg;
        /**
         * 256 bytes holds a 2048-bit modulus, the largest RSA size listed here.
         */
        public byte[] uchM = new byte[256];
        public byte[] uchE = new byte[4];
        public byte[] S = new byte[66];

        /**
         * The arrays are filled in place rather than reallocated, so their lengths stay fixed.
         */
        public void reset() {
            ulAlg = null;
            Arrays.fill(uchM, (byte) 0);
            Arrays.fill(uchE, (byte) 0);
            Arrays.fill(S, (byte) 0);
        }
    }

    /** 容器信息 */
    public static class TEID_CONTAINER_INFO {
        public TEID_ASYMMERTIC_ALG ulKeyExAlg;
        public TEID_ASYMMERTIC_ALG ulSignAlg;
        /**
         * A long holds the 32-bit flags value that ContainerTable assembles, without a sign
         * problem when the top bit is set.
         */
        public long ulFlags;
    }
}
