/*
 * Exercises DeviceReader on a SimulatedEidCard through a TelvotecCardReader; each test builds a
 * new card and reader, opens both and logs out first. The tests follow the session life cycle of
 * open, close, reset and lock, PIN checks with their retry counts, parsing of bank records and
 * application data from TLV the test supplies, hashing split across updates, and the error codes
 * returned when calls come out of order or the reader is closed.
 */
package cn.telvotec.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.telvotec.apdu.util.Log2;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.HashAlgList;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.HashResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.StringResult;
import simcard.SimulatedEidCard;
import simcard.TelvotecCardReader;

/** Every DeviceReader job on the simulated card. */
@RunWith(RobolectricTestRunner.class)
public class DeviceReaderTest {

    private SimulatedEidCard card;
    private TelvotecCardReader reader;
    private DeviceReader device;

    @Before
    public void openDevice() {
        card = new SimulatedEidCard();
        reader = new TelvotecCardReader(card);
        reader.openDevice();
        device = new DeviceReader(reader);
        // Every DeviceReader call returns a long status, 0 on success.
        assertEquals(0L, device.openDevice());
        // the read caches are static: start each test from the card
        assertEquals(0L, device.logout());
    }

    @Test
    public void openedCardIsAnEidCard() {
        BoolResult isEid = new BoolResult();
        assertEquals(0L, device.iseIDCard(isEid));
        assertTrue(isEid.result);
        // The version must be dotted numbers with at least two parts, such as 1.2.
        assertTrue(DeviceReader.getVersion().matches("\\d+(\\.\\d+)+"));
    }

    @Test
    public void closeEndsTheSession() {
        assertEquals(0L, device.closeDevice());
        // After closeDevice the call fails with the same code an unopened DeviceReader gives in
        // errorPaths.
        assertEquals(0xE0120015L, device.iseIDCard(new BoolResult()));
        // Reopening takes the reader opened first, then openDevice again.
        reader.openDevice();
        assertEquals(0L, device.openDevice());
    }

    @Test
    public void resetClosesTheReaderAndLogoutReopensIt() {
        assertEquals(0L, device.reset());
        // reset leaves the reader in a nonzero state; logout brings it back to 0, after which card
        // calls work again.
        assertNotEquals(0L, reader.getDeviceState());
        assertEquals(0L, device.logout());
        assertEquals(0L, reader.getDeviceState());
        assertEquals(0L, device.getRandom(RandomLen.TEID_LENGTH_8, new ByteResult()));
    }

    @Test
    public void lockAndUnlockTheReader() {
        assertEquals(0L, device.lock());
        // lock and unlock show up as the reader's own lock flag.
        assertTrue(reader.isLocked());
        assertEquals(0L, device.unlock());
        assertFalse(reader.isLocked());
    }

    @Test
    public void pinLengthRange() {
        PinLenRange range = new PinLenRange();
        assertEquals(0L, device.getPinRange(range));
        // The card accepts PINs of 4 to 12 digits; errorPaths tests both ends of this range.
        assertEquals(4, range.min);
        assertEquals(12, range.max);
    }

    @Test
    public void loginRightWrongAndLocked() {
        PinResult result = new PinResult();
        assertEquals(0L, device.login("123456", result));
        assertFalse(result.isLock);
        // Wrong tries count down, with the last digit of 63C2 and 63C1 matching the tries left, so
        // retryNum is 2 after the first; the third wrong PIN locks the card, and from then on even
        // the right PIN gets the locked code.
        assertEquals(0xE01063C2L, device.login("111111", result));
        assertEquals(2, result.retryNum);
        assertEquals(0xE01063C1L, device.login("111111", result));
        assertEquals(0xE0106983L, device.login("111111", result));
        assertTrue(result.isLock);
        assertEquals(0xE0106983L, device.login("123456", result));
        assertTrue(result.isLock);
    }

    @Test
    public void changePinThenLoginWithTheNewOne() {
        PinResult result = new PinResult();
        // The new PIN has five digits, inside 4 to 12; the old PIN then fails with one try used
        // and the new one succeeds.
        assertEquals(0L, device.changePin("123456", "13579", result));
        assertEquals(0xE01063C2L, device.login("123456", result));
        assertEquals(0L, device.login("13579", result));
        // A wrong old PIN counts like a failed login, and retryNum 2 shows the count was back at
        // three after the successful login.
        assertEquals(0xE01063C2L, device.changePin("000000", "2468", result));
        assertEquals(2, result.retryNum);
    }

    @Test
    public void logoutKeepsTheCardUsable() {
        assertEquals(0L, device.login("123456", new PinResult()));
        // After logout the card still answers without a new openDevice.
        assertEquals(0L, device.logout());
        BoolResult isEid = new BoolResult();
        assertEquals(0L, device.iseIDCard(isEid));
        assertTrue(isEid.result);
    }

    @Test
    public void bankCardNumberAndFinancialInfo() {
        card.setCardNumber("6217001234567890");
        StringResult number = new StringResult();
        // getCardBankNO must return the number set on the card as a digit string.
        assertEquals(0L, device.getCardBankNO(number));
        assertEquals("6217001234567890", number.data);

        FinancialCardInfo info = new FinancialCardInfo();
        assertEquals(0L, device.getFinancialCardInfo(info));
        assertTrue(info.getIsOK());
        // getFinancialCardInfo reports success and a debit card for the same card.
        assertEquals(FinancialCardInfo.CardType.TYPE_DEBIT_CARD, info.getCardType());
    }

    @Test
    public void bankCardNumberPastOtherFieldsOfTheRecords() {
        card.setCardNumber("6217001234567890");
        StringResult number = new StringResult();
        // "Test" is 54 65 73 74: the digits 5 and 7 meet across two bytes ahead of tag 57
        card.setRecord(1, "5F200B" + Hex.toHexString("Test Holder".getBytes()) + "570C6217001234567890D2912201");
        assertEquals(0L, device.getCardBankNO(number));
        assertEquals("6217001234567890", number.data);
        // the name ends in W (57), the last byte of the record, so the number comes from tag 5A,
        // which follows 05 A0
        card.setRecord(1, "5F200C" + Hex.toHexString("SMITH/ANDREW".getBytes()));
        card.setRecord(3, "8E0205A0" + "5A086217001234567890");
        assertEquals(0L, device.getCardBankNO(number));
        assertEquals("6217001234567890", number.data);
    }

    @Test
    public void noBankCardNumberIsAnError() {
        // only names, the last ending in Z (5A), in the last bank application tried
        card.setBankAid("A000000333010106");
        card.setRecord(1, "5F200C" + Hex.toHexString("SMITH/ANDREW".getBytes()));
        // Record 3 holds a 5-byte name, so neither record has a tag 57 or 5A element.
        card.setRecord(3, "5F2005" + Hex.toHexString("LOPEZ".getBytes()));
        StringResult number = new StringResult();
        assertNotEquals(0L, device.getCardBankNO(number));
        // On failure the holder is left as an empty string, not null.
        assertEquals("", number.data);
    }

    @Test
    public void changePinLeavesThePinsOutOfTheLog() {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Log2 output goes to System.out and is captured here; stdout and logging are restored in
        // finally so a failed assertion does not leave them changed for later tests.
        System.setOut(new PrintStream(log, true));
        Log2.setEnabled(true);
        try {
            assertEquals(0L, device.changePin("123456", "13579", new PinResult()));
        } finally {
            Log2.setEnabled(false);
            System.setOut(out);
        }
        // The searched text joins the old PIN, FF, the new PIN and a trailing F, and must be
        // absent from the captured log.
        assertFalse(log.toString().contains("123456FF13579F"));
    }

    @Test
    public void appInfoAndLoginOfAVersion2Card() {
        // 91 (developer) is followed directly by 94 (COS version); the card takes the PIN only in
        // plain, answering 6A86 to the encrypted VERIFY
        String t73 = "92020200" + "900100" + "91021234" + "940105" + "950106" + "960101";
        card.setFci("6F20" + "8408" + SimulatedEidCard.EID_AID + "7314" + t73);
        // The reader is reopened and a new DeviceReader made, so the new FCI is in place when
        // openDevice runs.
        reader.openDevice();
        DeviceReader v2 = new DeviceReader(reader);
        assertEquals(0L, v2.openDevice());
        AppInfo app = new AppInfo();
        assertEquals(0L, v2.getAppInfo(app));
        // Tag 92 gives the version 0200, 91 the developer, 94 and 95 the COS and applet versions,
        // and 96 the asymmetric algorithm; tag 90 is not checked.
        assertEquals("0200", String.valueOf(app.version));
        assertEquals("1234", app.developer);
        assertEquals("05", app.cosVer);
        assertEquals("06", app.appletVer);
        assertEquals("01", app.asymAlg.getValue());
        assertEquals(0L, v2.login("123456", new PinResult()));
    }

    @Test
    public void abilityAndAppInfo() {
        AbilityInfo ability = new AbilityInfo();
        assertEquals(0L, device.getAbilityInfo(ability));
        // The expected fields come from the default simulated card's ability data.
        assertEquals(0x0101, ability.shFileSystemVer);
        assertEquals(1, ability.shUserAsymAlgType);
        assertEquals(7, ability.hashItems);
        assertArrayEquals(new byte[] {0x11, 0x22}, ability.issuerOrg);
        assertEquals(0x0002, ability.shCosVer);

        // a version-1 application: nothing beyond the version is copied out
        AppInfo app = new AppInfo();
        assertEquals(0L, device.getAppInfo(app));
        assertNull(app.apa);
    }

    @Test
    public void randomOfEightAndSixteenBytes() {
        ByteResult first = new ByteResult();
        // The length follows the RandomLen constant: 8 bytes here, 16 below.
        assertEquals(0L, device.getRandom(RandomLen.TEID_LENGTH_8, first));
        assertEquals(8, first.data.length);
        ByteResult second = new ByteResult();
        assertEquals(0L, device.getRandom(RandomLen.TEID_LENGTH_16, second));
        assertEquals(16, second.data.length);
        // Two draws sharing their first 8 bytes fail the test, which by chance happens with odds
        // of 1 in 2^64.
        assertFalse(Arrays.equals(first.data, Arrays.copyOf(second.data, 8)));
    }

    @Test
    public void hashOutsideAndOnTheCard() throws Exception {
        HashAlgList algs = new HashAlgList();
        assertEquals(0L, device.getHashAlgs(algs));
        // The simulated RSA card lists three hash algorithms, in this order.
        assertEquals(Arrays.asList(HashAlg.TEID_ALG_SHA1, HashAlg.TEID_ALG_SHA256, HashAlg.TEID_ALG_SM3), algs.algList);

        // The message is 103 bytes, 100 of 0x5A then abc, hashed in two updates, so the split
        // across calls must give the one-shot digest.
        byte[] part1 = new byte[100];
        Arrays.fill(part1, (byte) 0x5A);
        byte[] part2 = "abc".getBytes("US-ASCII");
        byte[] all = new byte[103];
        System.arraycopy(part1, 0, all, 0, 100);
        System.arraycopy(part2, 0, all, 100, 3);
        SM3Digest sm3 = new SM3Digest();
        sm3.update(all, 0, all.length);
        byte[] sm3Expected = new byte[32];
        sm3.doFinal(sm3Expected, 0);

        // Each HashDataFrom value must give the same three digests.
        for (HashDataFrom from : HashDataFrom.values()) {
            assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(all), hash(HashAlg.TEID_ALG_SHA1, from, part1, part2));
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(all), hash(HashAlg.TEID_ALG_SHA256, from, part1, part2));
            assertArrayEquals(sm3Expected, hash(HashAlg.TEID_ALG_SM3, from, part1, part2));
        }
    }

    private byte[] hash(HashAlg alg, HashDataFrom from, byte[]... parts) {
        // hashInit, one hashUpdate per part, then hashFinal, each expected to return 0.
        assertEquals(0L, device.hashInit(alg, from));
        for (byte[] part : parts) {
            assertEquals(0L, device.hashUpdate(part));
        }
        HashResult result = new HashResult();
        assertEquals(0L, device.hashFinal(result));
        return result.data;
    }

    @Test
    public void signAlgorithmsOfAnRsaCard() {
        SignAlgList algs = new SignAlgList();
        assertEquals(0L, device.getSignAlgs(algs));
        // Only the two RSA signature algorithms are listed for this card.
        assertEquals(Arrays.asList(SignAlg.TEID_ALG_SHA1_WITH_RSA, SignAlg.TEID_ALG_SHA256_WITH_RSA), algs.algList);
    }

    @Test
    public void errorPaths() {
        DeviceReader unopened = new DeviceReader(reader);
        // A DeviceReader whose openDevice was never called fails before any PIN check.
        assertEquals(0xE0120015L, unopened.login("123456", new PinResult()));
        assertEquals(0L, device.hashInit(HashAlg.TEID_ALG_SHA1, HashDataFrom.EXTERNAL));
        // hashFinal straight after hashInit, with no update, fails, and signUpdate with no sign
        // started fails with the next code.
        assertEquals(0xE0140044L, device.hashFinal(new HashResult()));
        assertEquals(0xE0140045L, device.signUpdate(new byte[] {1}));

        // PINs of 3 and 13 digits fall just outside 4 to 12 and get the same code.
        assertEquals(0xE010001DL, device.login("123", new PinResult()));
        assertEquals(0xE010001DL, device.login("1234567890123", new PinResult()));

        reader.closeDevice();
        // Once the reader is closed, card commands such as getRandom fail with the code shown.
        assertEquals(0xE0130036L, device.getRandom(RandomLen.TEID_LENGTH_8, new ByteResult()));
    }
}
