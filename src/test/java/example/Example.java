/*
 * Calls each card and channel API once inside Robolectric and prints what comes back, with no
 * asserts. run() installs the platform security pieces and exercises QR parsing, error text,
 * version strings and EidRSAEncrypt. It then runs four helpers in a fixed order: DeviceReader over
 * a Telvotec reader, an EidSdk session over a Cyletra reader, the SDSCObj device with a
 * SecureChannel to a local server, and VelteFenSE over NFC. Results come back through
 * out-parameter holder objects or callbacks, and code() turns each numeric return code into
 * printable text.
 */
package example;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import cn.telvotec.api.DeviceReader;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.ErrorCode;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.HashAlgList;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.HashResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.QRCode;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.StringResult;
import cn.telvotec.apdu.util.ApduUtil;
import cn.telvotec.util.AuthUtils;
import com.veltefen.rsa.EidRSAEncrypt;
import com.veltefen.sdk.VelteFenSDK;
import com.veltefen.sdk.VelteFenSE;
import com.veltefen.sdk.VelteFenSEFactory;
import com.veltefen.sdk.VelteFenSESDK;
import com.cyletra.eid.sdk.apdu.EidSdk;
import com.cyletra.eid.sdk.data.CertInfo;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import com.QUALARO.TFSCSD.SDSCObj;
import com.rensabex.tfsoft.secure.ErrorCallback;
import com.rensabex.tfsoft.secure.SecureChannel;
import platform.AndroidPlatform;
import securechannel.StandInSecureServer;
import simcard.CardOnTheField;
import simcard.CyletraCardReader;
import simcard.SimulatedEidCard;
import simcard.TelvotecCardReader;

/**
 * The README's example: calls each surface's jobs once against the stand-ins and prints what comes
 * back. It runs inside Robolectric and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardOnTheField.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Comes before any card or certificate call, so the BC provider is registered and the
        // legacy certificate class is set before they are first needed.
        AndroidPlatform.install();
        QRCode qrc = new QRCode();
        // parseQRCode returns a code and fills the fields of qrc; three of them are printed.
        long rc = AuthUtils.parseQRCode("A01user00000001SNOUT000000001SNIN1VER011"
                + "hhhhhhhhhhhhhhhhhhhhhhhhhhhhMAC1", qrc);
        System.out.println("parseQRCode: " + rc + " signType=" + qrc.signType + " HMAC=" + qrc.HMAC + " MAC=" + qrc.MAC);
        // The L suffix matters: as an int literal 0xE0140039 is negative and would widen to
        // 0xFFFFFFFFE0140039.
        System.out.println("getErrorDescription(0xE0140039): " + ErrorCode.getErrorDescription(0xE0140039L));
        System.out.println("VelteFenSDK " + VelteFenSDK.getSDKVersion() + ", VelteFenSESDK " + VelteFenSESDK.getSDKVersion());

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair keyPair = kpg.generateKeyPair();
        // These are the same calls the RSA test checks: a Base64 signature of the bytes 01 02, and
        // a request result whose p10 is Base64 text, of which only the length is printed.
        System.out.println("EidRSAEncrypt.sign: " + EidRSAEncrypt.sign("0102", keyPair.getPrivate().getEncoded()));
        JSONObject p10 = EidRSAEncrypt.eIDRSAForHK(new JSONObject(), "0102", "13800000000", "id-1", keyPair);
        System.out.println("EidRSAEncrypt.eIDRSAForHK p10: " + p10.getString("p10").length() + " Base64 chars");
    
        // The first two helpers each build their own SimulatedEidCard, while velteFen reads the
        // card that CardOnTheField holds.
        deviceReader();
        eidSdk();
        secureChannel();
        velteFen();
    }

    /**
     * Repeats the VelteFenSETest setup: NFC reported present, a real Activity, and a main-looper
     * Handler that prints the certificate subject, salt and SEID from the result Bundle.
     */
    private static void velteFen() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                android.os.Bundle result = (android.os.Bundle) msg.obj;
                String subject;
                try {
                    // getName() with no argument gives the RFC 2253 form of the subject.
                    subject = ((java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                            .generateCertificate(new java.io.ByteArrayInputStream(result.getByteArray("cert"))))
                            .getSubjectX500Principal().getName();
                } catch (java.security.cert.CertificateException e) {
                    // A certificate that will not parse prints its exception text in place of the
                    // subject.
                    subject = e.toString();
                }
                System.out.println("Handler got message " + Integer.toHexString(msg.what) + ": certificate of "
                        + subject + ", salt " + result.getString("salt")
                        + ", SEID " + ApduUtil.toHex(result.getByteArray("seid")));
            }
        };
        // The factory hands back a shared SE, so this is the same instance an earlier caller in
        // the process got.
        VelteFenSE se = VelteFenSEFactory.getVelteFenSEForNfc(handler, activity, "APP0001");
        System.out.println("VelteFenSE EnableSystemNFCMessage: " + se.EnableSystemNFCMessage());
        android.nfc.Tag tag = android.nfc.Tag.createMockTag(new byte[] {1, 2, 3, 4},
                new int[] {android.nfc.tech.TagTechnology.ISO_DEP}, new android.os.Bundle[] {new android.os.Bundle()}, 0L);
        android.content.Intent intent = new android.content.Intent(android.nfc.NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(android.nfc.NfcAdapter.EXTRA_TAG, tag);
        System.out.println("isNFC: " + se.isNFC(intent) + ", for a VIEW intent: " + se.isNFC(new android.content.Intent(android.content.Intent.ACTION_VIEW)));
        // The first array comes back in the result Bundle under terminalCert.
        se.setSEInfo(new byte[] {0x30, 0x00}, new byte[] {0x01});
        se.NFCreadCard(intent);
        // Delivers the posted read result, so the handler's line prints here, ahead of getSalt.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("getSalt: " + se.getSalt());
        // Turns foreground dispatch back off for the Activity it was enabled on above.
        se.DisableSystemNFCMessage();
    }

    /**
     * Talks to SDSCObj directly, then runs a SecureChannel against StandInSecureServer on the
     * loopback address, printing one callback event per call.
     */
    private static void secureChannel() throws Exception {
        SDSCObj sdsc = new SDSCObj();
        sdsc.SDSCInitParams(1, new java.util.Vector<String>());
        java.util.Vector<String> devices = sdsc.SDSCListDevs();
        // Connects to the first listed device; an empty list throws IndexOutOfBoundsException
        // here.
        int handle = sdsc.SDSCConnectDev(devices.get(0));
        // The buffer is SDSC_FIRMWARE_VER_LEN bytes long; new String decodes all of them with the
        // default charset, unused trailing bytes included.
        byte[] firmware = new byte[SDSCObj.SDSC_FIRMWARE_VER_LEN];
        sdsc.SDSCGetFirmwareVer(handle, firmware);
        System.out.println("SDSCObj devices " + devices + ", firmware " + new String(firmware) + ", SDK " + sdsc.SDSCGetSDKVersion());

        // Callback events land in this queue in order; each poll below takes the next one, waiting
        // up to 10 seconds and giving null if none arrives.
        final java.util.concurrent.BlockingQueue<String> events = new java.util.concurrent.LinkedBlockingQueue<String>();
        // try-with-resources closes the server even when a step throws.
        try (StandInSecureServer server = new StandInSecureServer()) {
            SecureChannel channel = new SecureChannel(null, "127.0.0.1", server.getPort(), 0);
            channel.setCallback(new ErrorCallback() {
                public void onError(String msg, String code) { events.add("onError " + msg + " " + code); }
                public void onSuccess(String code) { events.add("onSuccess " + code); }
                public void onData(byte[] data) { events.add("onData " + new String(data)); }
            });
            channel.connect();
            // One poll per call assumes one event per call; an extra or missing event shifts every
            // later printed line.
            System.out.println("SecureChannel connect: " + events.poll(10, java.util.concurrent.TimeUnit.SECONDS));
            byte[] data = "hello, server".getBytes();
            channel.sendData(data, data.length, 1);
            System.out.println("SecureChannel sendData encrypted: " + events.poll(10, java.util.concurrent.TimeUnit.SECONDS));
            // Only the last argument differs from the previous send; the printed labels call 1
            // encrypted and 2 plain.
            channel.sendData(data, data.length, 2);
            System.out.println("SecureChannel sendData plain: " + events.poll(10, java.util.concurrent.TimeUnit.SECONDS));
            // Length 0 with the 13-byte array, to show how the channel reports an empty send.
            channel.sendData(data, 0, 1);
            System.out.println("SecureChannel sendData of length 0: " + events.poll(10, java.util.concurrent.TimeUnit.SECONDS));
            channel.disconnect();
            System.out.println("SecureChannel disconnect: " + events.poll(10, java.util.concurrent.TimeUnit.SECONDS));
        }
    }

    /**
     * Drives an EidSdk session over a CyletraCardReader on a new SimulatedEidCard; each call fills
     * a result holder and prints its return code through code().
     */
    private static void eidSdk() {
        // The container name used by the key and certificate calls below.
        byte[] name = SimulatedEidCard.CONTAINER_NAME.getBytes();
        EidSdk sdk = new EidSdk();
        System.out.println("EidSdk openSession: " + code(sdk.openSession(new CyletraCardReader(new SimulatedEidCard()))));
        com.cyletra.eid.sdk.data.BoolResult hasCard = new com.cyletra.eid.sdk.data.BoolResult();
        System.out.println("queryStatus: " + code(sdk.queryStatus(hasCard)) + " " + hasCard.data);
        UaiInfo.PinResult pin = new UaiInfo.PinResult();
        System.out.println("verifyPin: " + code(sdk.verifyPin(Constants.TEID_ROLE.TEID_ROLE_USER, "123456", pin, 0)));
        com.cyletra.eid.sdk.data.ByteResult hash = new com.cyletra.eid.sdk.data.ByteResult();
        // Sized to the 32-byte SHA-256 digest length before the call.
        hash.arrData = new byte[32];
        System.out.println("hashData SHA-256: " + code(sdk.hashData(Constants.TEID_HASH_ALG.TEID_ALG_SHA256, "abc".getBytes(), hash, 0)) + " " + ApduUtil.toHex(hash.arrData));
        // Eight 40-byte slots for names; trim() strips the NUL bytes left after the first name,
        // since it removes every char up to U+0020.
        byte[][] names = new byte[8][40];
        System.out.println("loadCertChain: " + code(sdk.loadCertChain(names, 0)) + " " + new String(names[0]).trim());
        byte[] encrypted = new byte[128];
        byte[] decrypted = new byte[128];
        sdk.encryptData(name, true, Constants.TEID_KEY_TYPE.TEID_KEYEX, "hello".getBytes(), encrypted, 0);
        // Reads back only 5 bytes, the length of hello, from the start of the 128-byte buffer;
        // encryptData's own return code is not printed.
        System.out.println("RSA encrypt then decrypt: " + code(sdk.decryptData(name, false, Constants.TEID_KEY_TYPE.TEID_KEYEX, encrypted, decrypted, 0)) + " " + new String(decrypted, 0, 5));
        KEY_HANDLE_STRUCT handle = new KEY_HANDLE_STRUCT();
        // 32 hex characters give a 16-byte, two-key 3DES key.
        System.out.println("initSymmetricKey 3DES: " + code(sdk.initSymmetricKey(Constants.TEID_SYMMERTIC_ALG.TEID_ALG_TDES,
                ApduUtil.fromHex("0123456789ABCDEFFEDCBA9876543210"), null, Constants.TEID_KEY_TYPE.TEID_KEYEX,
                Constants.TEID_END_ORDER.TEID_BIG_ORDER, handle, 0)));
        java.util.ArrayList<Byte> cipherText = new java.util.ArrayList<Byte>();
        // A zero 8-byte IV and exactly 8 bytes of plaintext, one DES block, so no padding comes
        // into play; the cipher text comes back as a list of Byte.
        System.out.println("encryptSymmetric CBC: " + code(sdk.encryptSymmetric(handle, Constants.TEID_SYMMERTIC_MODE.TEID_MODE_CBC,
                new byte[8], "8 bytes!".getBytes(), cipherText, 0)) + " " + ApduUtil.toHex(ApduUtil.toByteArray(cipherText)));
        UaiInfo.StringResult cardNo = new UaiInfo.StringResult();
        System.out.println("readCardNo: " + code(sdk.readCardNo(cardNo, 0)) + " " + cardNo.strData);
        CertInfo cert = new CertInfo();
        System.out.println("parseCertInfo: " + code(sdk.parseCertInfo(name, Constants.TEID_KEY_TYPE.TEID_SIGN, cert)) + " " + cert.getSubject() + " " + cert.getIssuerSN());
        System.out.println("closeSession: " + code(sdk.closeSession(0)));
    }

    /**
     * Opens the Telvotec reader before wrapping it, then steps DeviceReader through status, PIN,
     * random, card data, hashing, certificate and lock calls, printing each return code.
     */
    private static void deviceReader() {
        TelvotecCardReader reader = new TelvotecCardReader(new SimulatedEidCard());
        reader.openDevice();
        DeviceReader device = new DeviceReader(reader);
        System.out.println("DeviceReader " + DeviceReader.getVersion() + " openDevice: " + code(device.openDevice()));
        BoolResult isEid = new BoolResult();
        System.out.println("iseIDCard: " + code(device.iseIDCard(isEid)) + " " + isEid.result);
        AbilityInfo ability = new AbilityInfo();
        System.out.println("getAbilityInfo: " + code(device.getAbilityInfo(ability)) + " file system " + Integer.toHexString(ability.shFileSystemVer));
        PinLenRange range = new PinLenRange();
        System.out.println("getPinRange: " + code(device.getPinRange(range)) + " " + range.min + ".." + range.max);
        PinResult pin = new PinResult();
        // The wrong PIN comes first so that the retry count it leaves in pin is shown; the correct
        // PIN then logs in, and changePin sets the PIN to 654321 on this card.
        System.out.println("login wrong PIN: " + code(device.login("000000", pin)) + " tries left " + pin.retryNum);
        System.out.println("login: " + code(device.login("123456", pin)));
        System.out.println("changePin: " + code(device.changePin("123456", "654321", pin)));
        ByteResult random = new ByteResult();
        System.out.println("getRandom(8): " + code(device.getRandom(RandomLen.TEID_LENGTH_8, random)) + " " + ApduUtil.toHex(random.data));
        StringResult bankNo = new StringResult();
        System.out.println("getCardBankNO: " + code(device.getCardBankNO(bankNo)) + " " + bankNo.data);
        FinancialCardInfo financial = new FinancialCardInfo();
        System.out.println("getFinancialCardInfo: " + code(device.getFinancialCardInfo(financial)) + " " + financial.getCardType());
        HashAlgList hashAlgs = new HashAlgList();
        System.out.println("getHashAlgs: " + code(device.getHashAlgs(hashAlgs)) + " " + hashAlgs.algList);
        HashResult hash = new HashResult();
        // Only hashFinal's return code is printed; the codes from hashInit and hashUpdate are
        // dropped.
        device.hashInit(HashAlg.TEID_ALG_SM3, HashDataFrom.EXTERNAL_AND_CARD);
        device.hashUpdate("abc".getBytes());
        System.out.println("hash SM3 on the card: " + code(device.hashFinal(hash)) + " " + ApduUtil.toHex(hash.data));
        SignAlgList signAlgs = new SignAlgList();
        System.out.println("getSignAlgs: " + code(device.getSignAlgs(signAlgs)) + " " + signAlgs.algList);
        System.out.println("getCert: " + code(device.getCert(new ByteResult())) + " (the container name is a hidden placeholder)");
        // Java evaluates the concatenation left to right, so the calls run logout, then lock, then
        // unlock.
        System.out.println("logout: " + code(device.logout()) + ", lock: " + code(device.lock()) + ", unlock: " + code(device.unlock()));
        System.out.println("closeDevice: " + code(device.closeDevice()));
    }

    /**
     * Zero prints as 0; any other code prints as unsigned hex with its description, e.g.
     * 0xE0140039L gives e0140039 followed by its text.
     */
    private static String code(long rc) {
        return rc == 0 ? "0" : Long.toHexString(rc) + " (" + ErrorCode.getErrorDescription(rc) + ")";
    }
}
