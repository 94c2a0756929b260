package cn.telvotec.apdu;

import cn.telvotec.apdu.types.FileInfo;

import java.util.Arrays;

/**
 * One container record: a 40-byte name, the key-exchange and signing algorithms, and the file ids
 * of each usage's certificate, private key and public key. reset zeroes the name and clears every
 * field.
 */
public final class KeySlot {

    public byte[] name;

    public FileInfo keyExAlg;
    public FileInfo signAlg;
    public short keyExCertFileId;
    public short keyExPrivateKeyId;
    public short signPrivateKeyId;
    public short keyExPublicKeyId;
    public short signCertFileId;
    public short signPublicKeyId;

    KeySlot() {
        name = new byte[40];
        reset();
    }

    public final void reset() {
        Arrays.fill(name, (byte) 0);
        keyExAlg = null;
        signAlg = null;
        keyExCertFileId = 0;
        keyExPrivateKeyId = 0;
        keyExPublicKeyId = 0;
        signCertFileId = 0;
        signPrivateKeyId = 0;
        signPublicKeyId = 0;
    }
}
