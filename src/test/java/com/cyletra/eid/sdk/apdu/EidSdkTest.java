/*
 * Drives each EidSdk operation against a SimulatedEidCard reached through a CyletraCardReader,
 * checking results either against fixed codes or against the same computation done in software
 * with the JDK or BouncyCastle. Each test gets a fresh card, reader and opened session, so PIN
 * counters, key handles and card contents never carry over between tests. Error results are long
 * values whose low bytes carry the card status word where the card answered, such as 0xE01063C2
 * for status 63C2. A few tests skip EidSdk and hand the reader straight to the three CardBase
 * command classes to check that each gives the same results.
 */
package com.cyletra.eid.sdk.apdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.telvotec.apdu.util.ApduUtil;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.CertInfo;
import com.cyletra.eid.sdk.data.FinancialCardInfo;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_KEY_TYPE;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_SYMMERTIC_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_SYMMERTIC_MODE;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import platform.AndroidPlatform;
import simcard.CyletraCardReader;
import simcard.SimulatedEidCard;

/** Every EidSdk job on the simulated card. */
@RunWith(RobolectricTestRunner.class)
public class EidSdkTest {
    /**
     * Bytes of the simulated card's container name in the platform default charset; the container
     * calls take the name in this form.
     */
    private static final byte[] NAME = SimulatedEidCard.CONTAINER_NAME.getBytes();
    private static final Constants.TEID_ROLE USER = Constants.TEID_ROLE.TEID_ROLE_USER;

    private SimulatedEidCard card;
    private CyletraCardReader reader;
    private EidSdk sdk;

    /**
     * Installed once for the whole class, before any session is opened.
     */
    @BeforeClass
    public static void platform() {
        AndroidPlatform.install();
    }

    /**
     * A fresh card and reader per test keeps PIN retries, locks and imported keys local to that
     * test; the reader's device state is 0 while the session is open, and closeSession makes it
     * nonzero.
     */
    @Before
    public void openSession() {
        card = new SimulatedEidCard();
        reader = new CyletraCardReader(card);
        sdk = new EidSdk();
        assertEquals(0L, sdk.openSession(reader));
        assertEquals(0L, reader.GetDeviceState());
    }

    @Test
    public void cardPresentAndCloseSession() {
        BoolResult hasCard = new BoolResult();
        assertEquals(0L, sdk.queryStatus(hasCard));
        assertTrue(hasCard.data);
        // After closeSession the SDK answers queryStatus with the same 0xE0120015 an unopened
        // EidSdk gives.
        assertEquals(0L, sdk.closeSession(0));
        assertNotEquals(0L, reader.GetDeviceState());
        assertEquals(0xE0120015L, sdk.queryStatus(hasCard));
    }

    @Test
    public void resetSessionAndReaderLock() {
        // The lock left by queryCardStatus is released by the later queryKeyStatus, so the two
        // isLocked asserts depend on this call order.
        assertEquals(0L, sdk.resetSession());
        assertEquals(0L, sdk.queryStatus(new BoolResult()));
        assertEquals(0L, sdk.queryCardStatus(0));
        assertTrue(reader.isLocked());
        assertEquals(0L, sdk.queryKeyStatus(0));
        assertFalse(reader.isLocked());
    }

    @Test
    public void abilityAndPinLimits() {
        // The ability record reports file system version 0x0101 and seven hash items; the PIN
        // length limits are 4 to 12, which is why a three-digit PIN fails in errorPaths.
        UaiInfo.ABILITY_INFO ability = new UaiInfo.ABILITY_INFO();
        assertEquals(0L, sdk.getAbility(ability));
        assertEquals(0x0101, ability.shFileSystemVer);
        assertEquals(7, ability.hashItems);
        UaiInfo.PinMinMaxLen limits = new UaiInfo.PinMinMaxLen();
        assertEquals(0L, sdk.getPinLimit(limits, 0));
        assertEquals(4, limits.ulMin);
        assertEquals(12, limits.ulMax);
    }

    @Test
    public void verifyPinRightWrongAndLocked() {
        UaiInfo.PinResult result = new UaiInfo.PinResult();
        // Trace of the retry counter: the right PIN succeeds, each wrong one lowers the count
        // shown in the status word (63C2 with 2 left, then 63C1), the third wrong try gives 6983
        // and sets bIsLock, and after that even the right PIN gets 6983.
        assertEquals(0L, sdk.verifyPin(USER, "123456", result, 0));
        assertEquals(0xE01063C2L, sdk.verifyPin(USER, "000000", result, 0));
        assertEquals(2, result.iRetryNum);
        // Reading the retry count in between does not change it, since the next wrong try still
        // goes from 2 to 1.
        assertEquals(0L, sdk.getPinRetryCount(0));
        assertEquals(0xE01063C1L, sdk.verifyPin(USER, "000000", result, 0));
        assertEquals(0xE0106983L, sdk.verifyPin(USER, "000000", result, 0));
        assertTrue(result.bIsLock);
        assertEquals(0xE0106983L, sdk.verifyPin(USER, "123456", result, 0));
    }

    @Test
    public void changePin() {
        UaiInfo.PinResult result = new UaiInfo.PinResult();
        // Once changed, the old PIN counts as a wrong try (63C2, two left) and the new five-digit
        // PIN, within the 4 to 12 limit, verifies.
        assertEquals(0L, sdk.changePin(USER, "123456", "24680", result, 0));
        assertEquals(0xE01063C2L, sdk.verifyPin(USER, "123456", result, 0));
        assertEquals(0L, sdk.verifyPin(USER, "24680", result, 0));
    }

    @Test
    public void randomBytes() {
        byte[] first = new byte[16];
        byte[] second = new byte[16];
        assertEquals(0L, sdk.getRandom(16, first, 0));
        assertEquals(0L, sdk.getRandom(16, second, 0));
        // Two draws of 16 bytes must differ; a card returning a fixed pattern would fail here.
        assertFalse(Arrays.equals(first, second));
    }

    @Test
    public void hashOnTheCard() throws Exception {
        // 150 bytes of 0x33 are hashed on the card with SM3 and SHA-1 and compared with
        // BouncyCastle and JDK digests; SHA-256 is checked on the three bytes "abc".
        byte[] data = new byte[150];
        Arrays.fill(data, (byte) 0x33);
        SM3Digest sm3 = new SM3Digest();
        sm3.update(data, 0, data.length);
        byte[] sm3Expected = new byte[32];
        sm3.doFinal(sm3Expected, 0);
        assertArrayEquals(sm3Expected, hash(Constants.TEID_HASH_ALG.TEID_ALG_SM3, data, 32));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), hash(Constants.TEID_HASH_ALG.TEID_ALG_SHA1, data, 20));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".getBytes("US-ASCII")),
                hash(Constants.TEID_HASH_ALG.TEID_ALG_SHA256, "abc".getBytes("US-ASCII"), 32));
    }

    /**
     * The caller presizes arrData to the digest length (32 for SM3 and SHA-256, 20 for SHA-1) and
     * hashData fills it in place.
     */
    private byte[] hash(Constants.TEID_HASH_ALG alg, byte[] data, int len) {
        ByteResult result = new ByteResult();
        result.arrData = new byte[len];
        assertEquals(0L, sdk.hashData(alg, data, result, 0));
        return result.arrData;
    }

    @Test
    public void certificateContainersAndPublicKey() throws Exception {
        ByteResult cert = new ByteResult();
        // exportKey returns the DER bytes of the container's signing certificate unchanged.
        assertEquals(0L, sdk.exportKey(NAME, TEID_KEY_TYPE.TEID_SIGN, cert, 0));
        assertArrayEquals(card.getCertificate().getEncoded(), cert.arrData);

        // Eight name slots of 40 bytes each; trim removes the padding after the name, as it strips
        // any character up to U+0020, NUL included.
        byte[][] names = new byte[8][40];
        assertEquals(0L, sdk.loadCertChain(names, 0));
        assertEquals(SimulatedEidCard.CONTAINER_NAME, new String(names[0], "US-ASCII").trim());

        Constants.TEID_CONTAINER_INFO info = new Constants.TEID_CONTAINER_INFO();
        assertEquals(0L, sdk.getContainerInfo(NAME, info, 0));
        // The default container holds an RSA-1024 signing key.
        assertEquals(Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024, info.ulSignAlg);

        Constants.TEID_PUBLIC_KEY key = new Constants.TEID_PUBLIC_KEY();
        assertEquals(0L, sdk.importPublicKey(NAME, TEID_KEY_TYPE.TEID_SIGN, key, 0));
        // The modulus is the first 128 bytes of uchM (1024 bits), read as an unsigned big-endian
        // number; signum 1 keeps a leading byte of 0x80 or above from making it negative.
        assertEquals(card.getPublicKey().getModulus(), new BigInteger(1, Arrays.copyOf(key.uchM, 128)));
        assertEquals(card.getPublicKey().getPublicExponent(), new BigInteger(1, key.uchE));
    }

    @Test
    public void parseCertificateInfo() {
        CertInfo info = new CertInfo();
        assertEquals(0L, sdk.parseCertInfo(NAME, TEID_KEY_TYPE.TEID_SIGN, info));
        assertEquals("Test Holder", info.getSubject());
        assertEquals("110101199001011234", info.getIssuerSN());
        // The serial is compared as lowercase hex without leading zeros, the form
        // BigInteger.toString(16) gives.
        assertEquals(card.getCertificate().getSerialNumber().toString(16), info.getSN());
    }

    @Test
    public void asymmetricEncryptThenDecrypt() {
        byte[] encrypted = new byte[128];
        // Output of the 1024-bit container is one modulus long, 128 bytes; decryption puts the
        // recovered text at offset 0, so its first six bytes must read "secret".
        assertEquals(0L, sdk.encryptData(NAME, true, TEID_KEY_TYPE.TEID_KEYEX, "secret".getBytes(), encrypted, 0));
        byte[] decrypted = new byte[128];
        assertEquals(0L, sdk.decryptData(NAME, false, TEID_KEY_TYPE.TEID_KEYEX, encrypted, decrypted, 0));
        assertEquals("secret", new String(decrypted, 0, 6));
    }

    @Test
    public void importReadAndReleaseSymmetricKey() {
        // A two-key triple-DES key imported in clear, with no wrapping container, must read back
        // byte for byte; after releaseKeyHandle the handle no longer reads.
        byte[] key = ApduUtil.fromHex("0123456789ABCDEFFEDCBA9876543210");
        KEY_HANDLE_STRUCT handle = importKey(TEID_SYMMERTIC_ALG.TEID_ALG_TDES, key, null);
        ArrayList<Byte> read = new ArrayList<Byte>();
        assertEquals(0L, sdk.fillKeyHandle(handle, read, 0));
        assertArrayEquals(key, ApduUtil.toByteArray(read));
        assertEquals(0L, sdk.releaseKeyHandle(handle));
        assertNotEquals(0L, sdk.fillKeyHandle(handle, new ArrayList<Byte>(), 0));
    }

    @Test
    public void importKeyWrappedUnderTheContainerKey() {
        // The DES key is first encrypted under the container's key-exchange public key, then
        // imported with that container's name so the card unwraps it; reading the handle back
        // gives the clear key.
        byte[] key = ApduUtil.fromHex("0123456789ABCDEF");
        byte[] wrapped = new byte[128];
        assertEquals(0L, sdk.encryptData(NAME, true, TEID_KEY_TYPE.TEID_KEYEX, key, wrapped, 0));
        KEY_HANDLE_STRUCT handle = importKey(TEID_SYMMERTIC_ALG.TEID_ALG_DES, wrapped, NAME);
        ArrayList<Byte> read = new ArrayList<Byte>();
        assertEquals(0L, sdk.fillKeyHandle(handle, read, 0));
        assertArrayEquals(key, ApduUtil.toByteArray(read));
    }

    @Test
    public void rsa2048DecryptAndEncrypt() throws Exception {
        // The second slot holds a 2048-bit container, so buffers are 256 bytes; the card must
        // decrypt what the JDK encrypts with its public key under PKCS#1 padding, and its own
        // encryption must round-trip as well.
        card.setContainerSlots(SimulatedEidCard.CONTAINER_NAME, SimulatedEidCard.RSA2048_CONTAINER_NAME);
        byte[] name = SimulatedEidCard.RSA2048_CONTAINER_NAME.getBytes();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, card.getPublicKey2048());
        byte[] decrypted = new byte[256];
        assertEquals(0L, sdk.decryptData(name, false, TEID_KEY_TYPE.TEID_KEYEX, rsa.doFinal("secret".getBytes()), decrypted, 0));
        assertEquals("secret", new String(decrypted, 0, 6));
        byte[] encrypted = new byte[256];
        assertEquals(0L, sdk.encryptData(name, true, TEID_KEY_TYPE.TEID_KEYEX, "public".getBytes(), encrypted, 0));
        assertEquals(0L, sdk.decryptData(name, false, TEID_KEY_TYPE.TEID_KEYEX, encrypted, decrypted, 0));
        assertEquals("public", new String(decrypted, 0, 6));

        byte[] key = ApduUtil.fromHex("0123456789ABCDEF");
        // A DES key wrapped by the JDK under the same public key imports through the 2048-bit
        // container.
        KEY_HANDLE_STRUCT handle = importKey(TEID_SYMMERTIC_ALG.TEID_ALG_DES, rsa.doFinal(key), name);
        ArrayList<Byte> read = new ArrayList<Byte>();
        assertEquals(0L, sdk.fillKeyHandle(handle, read, 0));
        assertArrayEquals(key, ApduUtil.toByteArray(read));
    }

    @Test
    public void rsa2048InEveryCommandClass() throws Exception {
        // Only the 2048-bit container is present here.
        card.setContainerSlots(SimulatedEidCard.RSA2048_CONTAINER_NAME);
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.ENCRYPT_MODE, card.getPublicKey2048());
        // A 256-byte block whose value is 7 is below any 2048-bit modulus, so raw RSA without
        // padding accepts it; cipherText is 7 raised to the public exponent modulo the modulus.
        byte[] plain = new byte[256];
        plain[255] = 7;
        byte[] cipherText = rsa.doFinal(plain);
        // The cipher is set up again with PKCS#1 padding for wrapping the DES key.
        rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, card.getPublicKey2048());
        byte[] wrappedKey = rsa.doFinal(ApduUtil.fromHex("0123456789ABCDEF"));
        // Each command class gets the reader directly; asymmetricSign with the private key FID
        // undoes the raw public operation and gives back plain, and asymmetricVerify with the
        // public key FID turns plain back into cipherText.
        for (CardBase commands : new CardBase[] {new CardApduCommands(), new EidCardCommands(), new EidCardCommands2()}) {
            commands.reader = reader;
            assertEquals(0L, commands.importSymmetricKey(ApduUtil.toByteList(wrappedKey), TEID_SYMMERTIC_ALG.TEID_ALG_DES,
                    SimulatedEidCard.PRIVATE_KEY_2048_FID, Constants.TEID_END_ORDER.TEID_BIG_ORDER, new UaiInfo.IntResult(),
                    Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048));
            ArrayList<Byte> out = new ArrayList<Byte>();
            assertEquals(0L, commands.asymmetricSign(Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048,
                    SimulatedEidCard.PRIVATE_KEY_2048_FID, ApduUtil.toByteList(cipherText), out));
            assertArrayEquals(plain, ApduUtil.toByteArray(out));
            out.clear();
            assertEquals(0L, commands.asymmetricVerify(Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048,
                    SimulatedEidCard.PUBLIC_KEY_2048_FID, ApduUtil.toByteList(plain), out));
            assertArrayEquals(cipherText, ApduUtil.toByteArray(out));
        }
    }

    @Test
    public void readTripleDes192Key() {
        // Three distinct 8-byte parts make a 24-byte three-key triple-DES key.
        byte[] key = ApduUtil.fromHex("0123456789ABCDEFFEDCBA987654321089ABCDEF01234567");
        KEY_HANDLE_STRUCT handle = importKey(TEID_SYMMERTIC_ALG.TEID_ALG_TDES_192, key, null);
        ArrayList<Byte> read = new ArrayList<Byte>();
        assertEquals(0L, sdk.fillKeyHandle(handle, read, 0));
        assertArrayEquals(key, ApduUtil.toByteArray(read));
        for (CardBase commands : new CardBase[] {new CardApduCommands(), new EidCardCommands(), new EidCardCommands2()}) {
            commands.reader = reader;
            // The list still holds the key from the previous read, so this only passes if
            // readSymmetricKey leaves exactly the 24 key bytes in it.
            assertEquals(0L, commands.readSymmetricKey((int) handle.ulKeyIndex, TEID_SYMMERTIC_ALG.TEID_ALG_TDES_192, read));
            assertArrayEquals(key, ApduUtil.toByteArray(read));
        }
    }

    /**
     * Imports a symmetric key as a key-exchange key in big-endian order; a null wrappingContainer
     * sends the key in clear, while a container name has the card unwrap it with that container's
     * key first.
     */
    private KEY_HANDLE_STRUCT importKey(TEID_SYMMERTIC_ALG alg, byte[] key, byte[] wrappingContainer) {
        KEY_HANDLE_STRUCT handle = new KEY_HANDLE_STRUCT();
        assertEquals(0L, sdk.initSymmetricKey(alg, key, wrappingContainer, TEID_KEY_TYPE.TEID_KEYEX,
                Constants.TEID_END_ORDER.TEID_BIG_ORDER, handle, 0));
        return handle;
    }

    @Test
    public void symmetricEncryptThenDecrypt() throws Exception {
        // The 26-byte text is cut to 24 bytes, three 8-byte DES blocks, because neither side pads.
        byte[] plain = "sixteen byte msg and eight".getBytes("US-ASCII");
        plain = Arrays.copyOf(plain, 24);
        byte[] iv = ApduUtil.fromHex("0001020304050607");
        byte[][] keys = {ApduUtil.fromHex("133457799BBCDFF1"), ApduUtil.fromHex("0123456789ABCDEFFEDCBA9876543210")};
        TEID_SYMMERTIC_ALG[] algs = {TEID_SYMMERTIC_ALG.TEID_ALG_DES, TEID_SYMMERTIC_ALG.TEID_ALG_TDES};
        for (int k = 0; k < keys.length; k++) {
            KEY_HANDLE_STRUCT handle = importKey(algs[k], keys[k], null);
            // Only CBC gets an IV; every other mode is checked against the JDK in ECB, since
            // jdkEncrypt picks ECB whenever iv is null.
            for (TEID_SYMMERTIC_MODE mode : TEID_SYMMERTIC_MODE.values()) {
                byte[] modeIv = mode == TEID_SYMMERTIC_MODE.TEID_MODE_CBC ? iv : null;
                ArrayList<Byte> cipherText = new ArrayList<Byte>();
                assertEquals(0L, sdk.encryptSymmetric(handle, mode, modeIv, plain, cipherText, 0));
                assertArrayEquals(jdkEncrypt(keys[k], mode, modeIv, plain), ApduUtil.toByteArray(cipherText));
                ArrayList<Byte> back = new ArrayList<Byte>();
                assertEquals(0L, sdk.decryptSymmetric(handle, mode, modeIv, ApduUtil.toByteArray(cipherText), back, 0));
                assertArrayEquals(plain, ApduUtil.toByteArray(back));
            }
        }
    }

    /**
     * Software reference for the card's DES and triple-DES; an 8-byte key selects DES, any other
     * length DESede.
     */
    private static byte[] jdkEncrypt(byte[] key, TEID_SYMMERTIC_MODE mode, byte[] iv, byte[] plain) throws Exception {
        String alg = key.length == 8 ? "DES" : "DESede";
        // A 16-byte two-key key becomes K1 K2 K1: copied to 24 bytes, then its first 8 bytes are
        // written to offsets 16 to 23, so 0123456789ABCDEF FEDCBA9876543210 gains 0123456789ABCDEF
        // at the end.
        if (key.length == 16) {
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        // NoPadding requires the input length to be a multiple of 8, which the callers keep.
        Cipher c = Cipher.getInstance(alg + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
        if (iv == null) {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg));
        } else {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), new javax.crypto.spec.IvParameterSpec(iv));
        }
        return c.doFinal(plain);
    }

    @Test
    public void cardNumberAndFinancialInfo() {
        // readCardNo gives the digits as set, and readCardInfo reports success with card type 1
        // and the same number.
        card.setCardNumber("6217001234567890");
        UaiInfo.StringResult number = new UaiInfo.StringResult();
        assertEquals(0L, sdk.readCardNo(number, 0));
        assertEquals("6217001234567890", number.strData);
        FinancialCardInfo info = new FinancialCardInfo();
        assertEquals(0L, sdk.readCardInfo(info, 0));
        assertTrue(info.getIsOK());
        assertEquals(1, info.getCardType());
        assertEquals("6217001234567890", info.getCardNo());
    }

    @Test
    public void cardNumberPastOtherFieldsOfTheRecords() {
        card.setCardNumber("6217001234567890");
        UaiInfo.StringResult number = new UaiInfo.StringResult();
        // "Test" is 54 65 73 74: the digits 5 and 7 meet across two bytes ahead of tag 57
        card.setRecord(1, "5F200B" + ApduUtil.bytesToHex("Test Holder".getBytes()) + "570C6217001234567890D2912201");
        assertEquals(0L, sdk.readCardNo(number, 0));
        assertEquals("6217001234567890", number.strData);
        // the name ends in W (57), the last byte of the record, so the number comes from tag 5A,
        // which follows 05 A0 and, with an even digit count, has no pad nibble
        card.setRecord(1, "5F200C" + ApduUtil.bytesToHex("SMITH/ANDREW".getBytes()));
        card.setRecord(3, "8E0205A0" + "5A086217001234567890");
        assertEquals(0L, sdk.readCardNo(number, 0));
        assertEquals("6217001234567890", number.strData);
    }

    @Test
    public void containerAfterAnUnusedSlotIsFound() throws Exception {
        // An empty first slot must be skipped rather than ending the container search.
        card.setContainerSlots(null, SimulatedEidCard.CONTAINER_NAME);
        ByteResult cert = new ByteResult();
        assertEquals(0L, sdk.exportKey(NAME, TEID_KEY_TYPE.TEID_SIGN, cert, 0));
        assertArrayEquals(card.getCertificate().getEncoded(), cert.arrData);
    }

    @Test
    public void noCardNumberIsAnError() {
        // With the bank AID set and no number on the card, readCardNo fails with 0xE0120001 and
        // leaves strData empty.
        card.setBankAid("A000000333010106");
        card.setCardNumber("");
        UaiInfo.StringResult number = new UaiInfo.StringResult();
        assertEquals(0xE0120001L, sdk.readCardNo(number, 0));
        assertEquals("", number.strData);
    }

    @Test
    public void containerNameMatchedWhole() {
        // Names that are not exactly the container's name get 0xE0110013 from both calls.
        assertEquals(0xE0110013L, sdk.exportKey("eID".getBytes(), TEID_KEY_TYPE.TEID_SIGN, new ByteResult(), 0));
        assertEquals(0xE0110013L, sdk.getContainerInfo("eID-RSA".getBytes(), new Constants.TEID_CONTAINER_INFO(), 0));
    }

    @Test
    public void certificateReadRetriedAfterStatus86() throws Exception {
        // The first read of the certificate file answers 6A86 once; exportKey must retry and still
        // return the whole certificate.
        card.failNextRead(SimulatedEidCard.CERT_FID, 0xF0, 0x6A86);
        ByteResult cert = new ByteResult();
        assertEquals(0L, sdk.exportKey(NAME, TEID_KEY_TYPE.TEID_SIGN, cert, 0));
        assertArrayEquals(card.getCertificate().getEncoded(), cert.arrData);
    }

    @Test
    public void readBinaryAnsweredWithoutData() {
        // An empty file answers reads with no data bytes, which getContainerInfo turns into
        // 0xE0100006.
        card.setFile(0x0FFE, new byte[0]);
        assertEquals(0xE0100006L, sdk.getContainerInfo(NAME, new Constants.TEID_CONTAINER_INFO(), 0));
    }

    @Test
    public void errorPaths() {
        // A new EidSdk has no session, so queryStatus gets 0xE0120015, and opening with a null
        // reader is rejected with 0xE0120005.
        EidSdk unopened = new EidSdk();
        assertEquals(0xE0120015L, unopened.queryStatus(new BoolResult()));
        assertEquals(0xE0120005L, unopened.openSession(null));

        // Three digits is below the 4-digit minimum reported by getPinLimit.
        assertEquals(0xE010001DL, sdk.verifyPin(USER, "123", new UaiInfo.PinResult(), 0));
        assertNotEquals(0L, sdk.exportKey("no-such".getBytes(), TEID_KEY_TYPE.TEID_SIGN, new ByteResult(), 0));
        assertNotEquals(0L, sdk.encryptData("no-such".getBytes(), true, TEID_KEY_TYPE.TEID_KEYEX, new byte[8], new byte[128], 0));

        // Closing the reader under the open session makes the next card command fail with
        // 0xE0130036.
        reader.CloseDevice();
        assertEquals(0xE0130036L, sdk.getRandom(8, new byte[8], 0));
    }
}
