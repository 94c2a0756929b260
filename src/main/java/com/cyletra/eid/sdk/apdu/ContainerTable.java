/*
 * Models the key container table: eight fixed records, a used count and a 16-bit usage mask.
 * Item.load decodes one 60-byte record from a byte list at a given offset, reading one-byte
 * algorithm codes and little-endian two-byte identifiers, and clear empties a record. The
 * constructor creates all eight Item objects, so slots are never null and records are reused in
 * place.
 */
package com.cyletra.eid.sdk.apdu;

import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_ASYMMERTIC_ALG;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 密钥容器表：8个容器记录（每条60字节）、已用容器个数和使用位图。
 */
final class ContainerTable {
    static final class UsageMap {
        short mask;
    }

    /**
     * 一条容器记录：[0-39]名称，[40]交换密钥算法，[41]签名密钥算法，随后6个双字节文件标识（低位在前）：
     * 交换证书、交换私钥、交换公钥、签名证书、签名私钥、签名公钥；[56-59]标志。
     */
    static final class Item {
        final byte[] name = new byte[40];
        TEID_ASYMMERTIC_ALG keyExAlg;
        TEID_ASYMMERTIC_ALG signAlg;
        long flags;
        short keyExCertFileId;
        short keyExPrivateKeyId;
        short keyExPublicKeyId;
        short signCertFileId;
        short signPrivateKeyId;
        short signPublicKeyId;

        /**
         * The list must hold at least offset plus 60 bytes; otherwise get throws part way through
         * and leaves the record partly updated.
         */
        void load(ArrayList<Byte> data, int offset) {
            for (int i = 0; i < 40; i++) {
                name[i] = data.get(offset + i);
            }
            keyExAlg = alg(data.get(offset + 40));
            signAlg = alg(data.get(offset + 41));
            keyExCertFileId = word(data, offset + 42);
            keyExPrivateKeyId = word(data, offset + 44);
            keyExPublicKeyId = word(data, offset + 46);
            signCertFileId = word(data, offset + 48);
            signPrivateKeyId = word(data, offset + 50);
            // Bytes 54 and 55 lie between the last identifier and the flags and are not read.
            signPublicKeyId = word(data, offset + 52);
            // Two little-endian words form a 32-bit value, and masking with 0xFFFF stops sign
            // extension, so bytes 01 00 00 80 give 0x80000001.
            flags = (word(data, offset + 56) & 0xFFFFL) | (word(data, offset + 58) & 0xFFFFL) << 16;
        }

        void clear() {
            Arrays.fill(name, (byte) 0);
            keyExAlg = null;
            signAlg = null;
            flags = 0;
            keyExCertFileId = keyExPrivateKeyId = keyExPublicKeyId = 0;
            signCertFileId = signPrivateKeyId = signPublicKeyId = 0;
        }

        private static short word(ArrayList<Byte> data, int offset) {
            // Low byte first: bytes 0x34 0x12 give 0x1234, and results of 0x8000 or more become
            // negative shorts.
            return (short) ((data.get(offset) & 0xFF) | (data.get(offset + 1) & 0xFF) << 8);
        }

        private static TEID_ASYMMERTIC_ALG alg(byte code) {
            // Codes 1, 2, 4 and 32 are the only ones recognised; any other byte, including 0, maps
            // to null, so callers must handle a null algorithm.
            switch (code) {
                case 1: return TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024;
                case 2: return TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048;
                case 4: return TEID_ASYMMERTIC_ALG.TEID_ALG_SM2;
                case 32: return TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280;
                default: return null;
            }
        }
    }

    /**
     * Fixed at eight records, and the constructor fills every slot.
     */
    final Item[] items = new Item[8];
    /**
     * Kept apart from the array, which holds eight slots however many are in use.
     */
    int count;
    final UsageMap usageMap = new UsageMap();

    ContainerTable() {
        for (int i = 0; i < items.length; i++) {
            items[i] = new Item();
        }
    }
}
