/*
 * Stand-in for the eID smart card (a device, not rebuilt here): one plain simulated ISO 7816 card.
 * It takes a command APDU and returns the response data followed by SW1 SW2, deciding each answer
 * from its input and its own state. It holds the eID application (ability file 4000, container
 * files 3001/0FFE/0FFD/0FFF, one RSA-1024 container with certificate and public-key files), and a
 * bank application (1PAY/2PAY.SYS.DDF01, A000000333010101) whose records carry the card number.
 * Its key pair and certificate come from eid-card.p12 (made once with keytool, password 123456).
 * A test can lay the containers out otherwise (an RSA-2048 one among them), replace the
 * application's answer to SELECT, a file or a bank record, move the bank application to another
 * AID, and have one READ BINARY fail. It takes short and extended (00 Lc1 Lc2) command lengths,
 * and the PIN in plain only: an encrypted VERIFY (P1 01) gets 6A86.
 */
package simcard;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

public class SimulatedEidCard {
    public static final String EID_AID = "A000000003454944";
    public static final String CONTAINER_NAME = "eID-RSA1024";
    public static final int CERT_FID = 0x0E01;
    public static final int PRIVATE_KEY_FID = 0x0E02;
    public static final int PUBLIC_KEY_FID = 0x0E03;
    public static final String RSA2048_CONTAINER_NAME = "eID-RSA2048";
    public static final int PRIVATE_KEY_2048_FID = 0x0E12;
    public static final int PUBLIC_KEY_2048_FID = 0x0E13;
    private static final int MAX_TRIES = 3;
    private static final String BANK_AID = "A000000333010101";

    private static final int SW_OK = 0x9000;

    private final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private final RSAPrivateKey privateKey;
    private final RSAPublicKey publicKey;
    private final X509Certificate certificate;
    private RSAPrivateKey privateKey2048;
    private RSAPublicKey publicKey2048;

    private String pin = "123456";
    private String cardNumber = "6222020200112233445";
    private int triesLeft = MAX_TRIES;
    private String selectedApp;
    private byte[] selectedFile;
    private byte[] fci = eidFci();
    private String bankAid = BANK_AID;
    private final Map<Integer, String> records = new HashMap<Integer, String>();
    private byte[] failFile;
    private int failLe;
    private int failSw;

    private MessageDigest hash;
    private SM3Digest sm3;
    private final byte[][] symKeys = new byte[7][];
    private final int[] symAlgs = new int[7];
    private Cipher cipher;

    public SimulatedEidCard() {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            InputStream in = SimulatedEidCard.class.getResourceAsStream("eid-card.p12");
            try {
                store.load(in, "123456".toCharArray());
            } finally {
                in.close();
            }
            privateKey = (RSAPrivateKey) store.getKey("eid", "123456".toCharArray());
            certificate = (X509Certificate) store.getCertificate("eid");
            publicKey = (RSAPublicKey) certificate.getPublicKey();
        } catch (Exception e) {
            throw new IllegalStateException("eid-card.p12", e);
        }
        files.put(0x4000, abilityFile());
        files.put(0x3001, new byte[] {1});
        files.put(0x0FFE, new byte[24]);
        files.put(0x0FFD, new byte[] {0x01, 0x00});
        files.put(0x0FFF, containerRecord(CONTAINER_NAME, 1, CERT_FID, PRIVATE_KEY_FID, PUBLIC_KEY_FID));
        try {
            files.put(CERT_FID, certificate.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream pub = new ByteArrayOutputStream();
        pub.write(0x01);
        pub.write(0x84);
        pub.write(unsigned(publicKey.getModulus(), 128), 0, 128);
        pub.write(unsigned(publicKey.getPublicExponent(), 4), 0, 4);
        files.put(PUBLIC_KEY_FID, pub.toByteArray());
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /** Answer to SELECT of the eID application, e.g. a version 2.0 one. */
    public void setFci(String hex) {
        fci = Hex.decode(hex);
    }

    /** The bank application answers to this AID instead of A000000333010101. */
    public void setBankAid(String aid) {
        bankAid = aid;
    }

    /** Elements inside template 70 of record 1 of the given SFI, in place of the generated ones. */
    public void setRecord(int sfi, String elements) {
        records.put(sfi, elements);
    }

    /** Replaces the content of a file of the eID application. */
    public void setFile(int fid, byte[] content) {
        files.put(fid, content);
    }

    /** The next READ BINARY of file fid that asks for le bytes is answered with sw alone. */
    public void failNextRead(int fid, int le, int sw) {
        failFile = files.get(fid);
        failLe = le;
        failSw = sw;
    }

    /**
     * Lays the container files out slot by slot: CONTAINER_NAME is the RSA-1024 container,
     * RSA2048_CONTAINER_NAME an RSA-2048 one whose key pair is made here, any other name a
     * container with no keys, and null an unused slot (its mask bit clear).
     */
    public void setContainerSlots(String... names) throws GeneralSecurityException {
        byte[] slots = new byte[60 * names.length];
        int mask = 0;
        for (int i = 0; i < names.length; i++) {
            byte[] r;
            if (names[i] == null) {
                continue;
            } else if (CONTAINER_NAME.equals(names[i])) {
                r = containerRecord(CONTAINER_NAME, 1, CERT_FID, PRIVATE_KEY_FID, PUBLIC_KEY_FID);
            } else if (RSA2048_CONTAINER_NAME.equals(names[i])) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                privateKey2048 = (RSAPrivateKey) pair.getPrivate();
                publicKey2048 = (RSAPublicKey) pair.getPublic();
                r = containerRecord(names[i], 2, 0, PRIVATE_KEY_2048_FID, PUBLIC_KEY_2048_FID);
            } else {
                r = containerRecord(names[i], 0, 0, 0, 0);
            }
            System.arraycopy(r, 0, slots, 60 * i, 60);
            mask |= 1 << i;
        }
        files.put(0x3001, new byte[] {(byte) names.length});
        files.put(0x0FFD, new byte[] {(byte) mask, (byte) (mask >> 8)});
        files.put(0x0FFF, slots);
    }

    public RSAPublicKey getPublicKey2048() {
        return publicKey2048;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public RSAPublicKey getPublicKey() {
        return publicKey;
    }

    /** FCI returned when the eID application is selected: a version-1 application. */
    public static byte[] eidFci() {
        return Hex.decode("6F10" + "8408" + EID_AID + "7304" + "92020100");
    }

    /** Power-on reset: nothing selected, no hash or cipher under way. */
    public void reset() {
        selectedApp = null;
        selectedFile = null;
        hash = null;
        sm3 = null;
        cipher = null;
    }

    public byte[] transmit(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        int le = -1;
        byte[] data = new byte[0];
        if (apdu.length == 5) {
            le = apdu[4] & 0xFF;
        } else if (apdu.length > 5) {
            int lc = apdu[4] & 0xFF;
            int start = 5;
            if (lc == 0 && apdu.length > 7) {               // extended length: 00 Lc1 Lc2
                lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
                start = 7;
            }
            int end = start + lc;
            if (apdu.length < end || (start == 7 && apdu.length == end + 1)) {
                return sw(0x6700);                          // data shorter than Lc, or a one-byte Le after an extended Lc
            }
            data = Arrays.copyOfRange(apdu, start, end);
            // After an extended Lc, only the first byte of the Le field is kept, whereas ISO
            // 7816-4 sends an extended Le as two bytes.
            if (apdu.length > end) {
                le = apdu[end] & 0xFF;
            }
        }
        try {
            switch (ins) {
                case 0xA4: return select(p1, data);
                // All of P1 P2 is taken as the offset here, whereas ISO 7816-4 reads a P1 with its
                // top bit set as a short file identifier.
                case 0xB0: return readBinary((p1 << 8) | p2, le);
                // The low three bits of P2 are ignored and P1 is always the record number, whereas
                // ISO 7816-4 uses those bits to say how P1 is to be read.
                case 0xB2: return readRecord(p1, p2);
                // An absent Le or an Le of 00 gives 8 bytes here, whereas ISO 7816-4 reads a short
                // Le of 00 as 256.
                case 0x84: return ok(randomBytes(le <= 0 ? 8 : le));
                // P2 is not looked at, so every VERIFY checks the one PIN, whereas ISO 7816-4 uses
                // P2 to name the reference data.
                case 0x20: return p1 == 0x01 ? sw(0x6A86) : verify(data);   // takes the PIN in plain only
                case 0x5E: return changePin(data);
                case 0xC4: return cardHash(p1, p2, data);
                case 0x48: return rsa(data, 0xC2, true);
                case 0x46: return rsa(data, 0xC0, false);
                case 0x4E: case 0x4C: return sw(0x6A81);
                case 0x4A: return importKey(p1, p2, data);
                case 0xD8: return readKey(p2, le);
                case 0xFA: return symmetric(p1, p2, data);
                default: return sw(cla == 0x00 || cla == 0x80 || cla == 0x84 ? 0x6D00 : 0x6E00);
            }
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    private byte[] select(int p1, byte[] data) {
        if (p1 == 0x04) {
            String name = Hex.toHexString(data).toUpperCase();
            if (name.equals(EID_AID)) {
                selectedApp = EID_AID;
                selectedFile = null;
                return ok(fci);
            }
            if (name.equals(Hex.toHexString("1PAY.SYS.DDF01".getBytes()).toUpperCase())
                    || name.equals(Hex.toHexString("2PAY.SYS.DDF01".getBytes()).toUpperCase())) {
                selectedApp = name;
                return ok(Hex.decode("6F10840E" + name));
            }
            if (name.equals(bankAid)) {
                selectedApp = bankAid;
                return ok(Hex.decode("6F0A8408" + bankAid));
            }
            return sw(0x6A82);
        }
        if (data.length != 2) {
            return sw(0x6A86);
        }
        byte[] file = files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
        if (file == null) {
            return sw(0x6A82);
        }
        selectedFile = file;
        return sw(SW_OK);
    }

    private byte[] readBinary(int offset, int le) {
        if (selectedFile == null) {
            return sw(0x6986);
        }
        if (offset > selectedFile.length) {
            return sw(0x6B00);
        }
        if (selectedFile == failFile && le == failLe) {
            failFile = null;
            return sw(failSw);
        }
        int len = Math.min(le <= 0 ? 256 : le, selectedFile.length - offset);
        return ok(Arrays.copyOfRange(selectedFile, offset, offset + len));
    }

    private byte[] readRecord(int record, int p2) {
        if (!bankAid.equals(selectedApp) || record != 1) {
            return sw(0x6A83);
        }
        String track = cardNumber + "D2912201" + (cardNumber.length() % 2 == 0 ? "" : "F");
        String value;
        if (records.containsKey(p2 >> 3)) {
            value = records.get(p2 >> 3);
        } else if ((p2 >> 3) == 1) {
            value = "57" + String.format("%02X", track.length() / 2) + track;
        } else if ((p2 >> 3) == 3) {
            String pan = cardNumber + (cardNumber.length() % 2 == 0 ? "" : "F");
            value = "5A" + String.format("%02X", pan.length() / 2) + pan;
        } else {
            return sw(0x6A82);
        }
        return ok(Hex.decode("70" + String.format("%02X", value.length() / 2) + value));
    }

    private byte[] verify(byte[] data) {
        if (triesLeft == 0) {
            return sw(0x6983);
        }
        if (Arrays.equals(data, bcd(pin))) {
            triesLeft = MAX_TRIES;
            return sw(SW_OK);
        }
        triesLeft--;
        return sw(triesLeft == 0 ? 0x6983 : 0x63C0 | triesLeft);
    }

    private byte[] changePin(byte[] data) {
        int sep = -1;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == (byte) 0xFF) {
                sep = i;
                break;
            }
        }
        if (sep < 0) {
            return sw(0x6A80);
        }
        byte[] result = verify(Arrays.copyOf(data, sep));
        if (result.length == 2 && result[0] == (byte) 0x90) {
            String newPin = Hex.toHexString(Arrays.copyOfRange(data, sep + 1, data.length)).toUpperCase();
            pin = newPin.replace("F", "");
        }
        return result;
    }

    private byte[] cardHash(int p1, int alg, byte[] data) throws Exception {
        boolean start = (p1 & 0x40) != 0 || p1 == 0x00 || p1 == 0x81;
        boolean last = (p1 & 0x01) != 0;
        if (start) {
            hash = null;
            sm3 = null;
            switch (alg) {
                case 1: hash = MessageDigest.getInstance("SHA-1"); break;
                case 2: hash = MessageDigest.getInstance("SHA-256"); break;
                case 3: sm3 = new SM3Digest(); break;
                default: return sw(0x6A81);
            }
        } else if (hash == null && sm3 == null) {
            return sw(0x6985);
        }
        for (int i = 0; i + 1 < data.length; ) {
            int tag = data[i] & 0xFF;
            int len = data[i + 1] & 0xFF;
            if (tag == 0xC1) {
                if (hash != null) {
                    hash.update(data, i + 2, len);
                } else {
                    sm3.update(data, i + 2, len);
                }
            }
            i += 2 + len;
        }
        if (!last) {
            return sw(SW_OK);
        }
        byte[] digest;
        if (hash != null) {
            digest = hash.digest();
        } else {
            digest = new byte[32];
            sm3.doFinal(digest, 0);
        }
        hash = null;
        sm3 = null;
        return ok(digest);
    }

    /** Raw RSA with a container's private key (tag C2 holds its id) or public key (tag C0). */
    private byte[] rsa(byte[] data, int keyTag, boolean usePrivate) {
        int keyId = -1;
        byte[] block = null;
        for (int i = 0; i + 1 < data.length; ) {
            int tag = data[i] & 0xFF;
            int len = data[i + 1] & 0xFF;
            int start = i + 2;
            if (len == 0x81) {
                len = data[i + 2] & 0xFF;
                start = i + 3;
            } else if (len == 0x82) {
                len = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
                start = i + 4;
            }
            if (tag == keyTag && len == 2) {
                keyId = ((data[start] & 0xFF) << 8) | (data[start + 1] & 0xFF);
            } else if (tag == 0xC1) {
                block = Arrays.copyOfRange(data, start, Math.min(data.length, start + len));
            }
            i = start + len;
        }
        boolean big = publicKey2048 != null && keyId == (usePrivate ? PRIVATE_KEY_2048_FID : PUBLIC_KEY_2048_FID);
        if (!big && keyId != (usePrivate ? PRIVATE_KEY_FID : PUBLIC_KEY_FID)) {
            return sw(0x6A88);
        }
        if (block == null || block.length != (big ? 256 : 128)) {
            return sw(0x6700);
        }
        if (big) {
            BigInteger exp = usePrivate ? privateKey2048.getPrivateExponent() : publicKey2048.getPublicExponent();
            return ok(unsigned(new BigInteger(1, block).modPow(exp, publicKey2048.getModulus()), 256));
        }
        return ok(rawRsa(block, usePrivate));
    }

    private byte[] rawRsa(byte[] block, boolean usePrivate) {
        BigInteger n = publicKey.getModulus();
        BigInteger exp = usePrivate ? privateKey.getPrivateExponent() : publicKey.getPublicExponent();
        return unsigned(new BigInteger(1, block).modPow(exp, n), 128);
    }

    /** 80 4A: import a DES or 3DES key (plain in C1, or PKCS#1 type 2 wrapped under the container's key), or release one (P1 FF). */
    private byte[] importKey(int alg, int flags, byte[] data) {
        if (alg == 0xFF) {
            int slot = (flags & 7) - 1;
            if (slot >= 0 && slot < symKeys.length) {
                symKeys[slot] = null;
            }
            return sw(SW_OK);
        }
        int keyLen = alg == 4 ? 8 : alg == 5 ? 16 : alg == 6 ? 24 : -1;
        if (keyLen < 0) {
            return sw(0x6A81);
        }
        byte[] key;
        if ((flags & 0x80) != 0) {
            byte[] plain = rsa(data, 0xC2, true);
            int n = plain.length - 2;              // 128 or 256 bytes after the key's RSA
            if (n != 128 && n != 256) {
                return Arrays.copyOfRange(plain, plain.length - 2, plain.length);
            }
            int sep = 2;
            while (sep < n && plain[sep] != 0) {
                sep++;
            }
            if (plain[0] != 0 || plain[1] != 2 || sep >= n) {
                return sw(0x6A80);
            }
            key = Arrays.copyOfRange(plain, sep + 1, n);
        } else {
            if (data.length < 2 || (data[0] & 0xFF) != 0xC1) {
                return sw(0x6A80);
            }
            key = Arrays.copyOfRange(data, 2, data.length);
        }
        if (key.length != keyLen) {
            return sw(0x6700);
        }
        for (int i = 0; i < symKeys.length; i++) {
            if (symKeys[i] == null) {
                symKeys[i] = key;
                symAlgs[i] = alg;
                return ok(new byte[] {(byte) i});
            }
        }
        return sw(0x6A84);
    }

    private byte[] readKey(int slot, int le) {
        if (slot >= symKeys.length || symKeys[slot] == null) {
            return sw(0x6A88);
        }
        byte[] key = symKeys[slot];
        byte[] out = new byte[key.length + 2];
        out[0] = (byte) 0xC1;
        out[1] = (byte) key.length;
        System.arraycopy(key, 0, out, 2, key.length);
        return ok(le > 0 ? Arrays.copyOf(out, Math.min(le, out.length)) : out);
    }

    /** 80 FA: DES/3DES in ECB or CBC, over one frame (P1 00) or a chain of frames (01 first, 02 middle, 03 last). */
    private byte[] symmetric(int order, int p2, byte[] data) throws Exception {
        if (order == 0x00 || order == 0x01) {
            if (data.length < 4) {
                return sw(0x6700);
            }
            int slot = data[3] & 0xFF;
            if (slot >= symKeys.length || symKeys[slot] == null) {
                return sw(0x6A88);
            }
            byte[] key = symKeys[slot];
            String name = symAlgs[slot] == 4 ? "DES" : "DESede";
            if (key.length == 16) {
                key = Arrays.copyOf(key, 24);
                System.arraycopy(key, 0, key, 16, 8);
            }
            boolean cbc = (p2 & 0x01) != 0;
            int offset = 4;
            cipher = Cipher.getInstance(name + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
            int mode = (p2 & 0x80) != 0 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
            if (cbc) {
                cipher.init(mode, new SecretKeySpec(key, name), new IvParameterSpec(data, 4, 8));
                offset += 8;
            } else {
                cipher.init(mode, new SecretKeySpec(key, name));
            }
            data = Arrays.copyOfRange(data, offset, data.length);
        } else if (cipher == null) {
            return sw(0x6985);
        }
        boolean last = order == 0x00 || order == 0x03;
        byte[] out = last ? cipher.doFinal(data) : cipher.update(data);
        if (last) {
            cipher = null;
        }
        return ok(out == null ? new byte[0] : out);
    }

    private byte[] abilityFile() {
        byte[] f = new byte[64];
        f[1] = 0x07;            // symmetric algorithms
        f[3] = 0x01;            // asymmetric algorithms
        f[5] = 0x07;            // hash algorithms: SHA-1, SHA-256, SM3
        f[6] = 0x11;            // issuer
        f[7] = 0x22;
        for (int i = 8; i < 16; i++) {
            f[i] = (byte) (0x30 + i);  // carrier id
        }
        f[16] = 0x01;           // dll version
        f[17] = 0x02;           // cos version (low byte first)
        f[19] = 0x03;           // chip version
        f[21] = 0x04;           // java version
        f[24] = 0x01;           // file system 0101
        f[25] = 0x01;
        f[26] = 0x01;           // user asymmetric algorithm: RSA
        return f;
    }

    /** One 60-byte container record; algorithm 1 is RSA-1024, 2 RSA-2048, 0 none. */
    private static byte[] containerRecord(String containerName, int alg, int cert, int priv, int pub) {
        byte[] r = new byte[60];
        byte[] name = containerName.getBytes();
        System.arraycopy(name, 0, r, 0, name.length);
        r[40] = (byte) alg;     // key-exchange algorithm
        r[41] = (byte) alg;     // sign algorithm
        int[] ids = {cert, priv, pub, cert, priv, pub};
        for (int i = 0; i < ids.length; i++) {
            r[42 + 2 * i] = (byte) ids[i];
            r[43 + 2 * i] = (byte) (ids[i] >> 8);
        }
        return r;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] bcd(String digits) {
        return Hex.decode(digits.length() % 2 == 0 ? digits : digits + "F");
    }

    private static byte[] unsigned(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[len];
        int copy = Math.min(len, b.length);
        System.arraycopy(b, b.length - copy, out, len - copy, copy);
        return out;
    }

    private static byte[] ok(byte[] data) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) 0x90;
        return out;
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
