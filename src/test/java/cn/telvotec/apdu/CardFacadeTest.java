package cn.telvotec.apdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.telvotec.apdu.types.CryptoInfo;
import cn.telvotec.apdu.types.KeyUsage;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;
import platform.AndroidPlatform;
import simcard.SimulatedEidCard;
import simcard.TelvotecCardReader;

/**
 * The certificate, public-key, sign and verify jobs below CardSigner, with the card's container
 * name (CardSigner's own name for it is a hidden placeholder).
 */
@RunWith(RobolectricTestRunner.class)
public class CardFacadeTest {
    private static final byte[] NAME = SimulatedEidCard.CONTAINER_NAME.getBytes();

    private SimulatedEidCard card;
    private CardFacade facade;

    @BeforeClass
    public static void platform() {
        AndroidPlatform.install();
    }

    @Before
    public void open() {
        card = new SimulatedEidCard();
        TelvotecCardReader reader = new TelvotecCardReader(card);
        reader.openDevice();
        facade = new CardFacade();
        assertEquals(0L, facade.open(reader));
        assertEquals(0L, facade.resetCache());
    }

    @Test
    public void certificateRawAndParsed() throws Exception {
        ByteResult raw = new ByteResult();
        assertEquals(0L, facade.readData(NAME, KeyUsage.TEID_SIGN, raw, 0));
        assertArrayEquals(card.getCertificate().getEncoded(), raw.data);

        CertInfo info = new CertInfo();
        assertEquals(0L, facade.readCertificate(NAME, KeyUsage.TEID_SIGN, info));
        assertEquals("Test Holder", info.getSubject());
        assertEquals("Test Holder", info.getIssuer());
        assertEquals("110101199001011234", info.getIssuerSN());
        assertEquals(card.getCertificate().getSerialNumber().toString(16), info.getSN());
        assertEquals("v3", info.getVersion());
        assertEquals("1.2.840.113549.1.1.11", info.getSigAlgOID());
    }

    @Test
    public void publicKeyOfTheContainer() {
        CryptoInfo key = new CryptoInfo();
        assertEquals(0L, facade.writeData(NAME, KeyUsage.TEID_SIGN, key, 0));
        assertEquals(card.getPublicKey().getModulus(), new BigInteger(1, Arrays.copyOf(key.body, 128)));
        assertEquals(card.getPublicKey().getPublicExponent(), new BigInteger(1, key.tail));
    }

    @Test
    public void signOnTheCardThenVerify() throws Exception {
        byte[] message = "message to sign".getBytes("UTF-8");
        byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                MessageDigest.getInstance("SHA-256").digest(message)).getEncoded();
        byte[] signature = new byte[128];
        assertEquals(0L, facade.encryptData(NAME, true, KeyUsage.TEID_SIGN, digestInfo, signature, 0));

        Signature jdk = Signature.getInstance("SHA256withRSA");
        jdk.initVerify(card.getPublicKey());
        jdk.update(message);
        assertTrue(jdk.verify(signature));

        byte[] recovered = new byte[128];
        assertEquals(0L, facade.processSigned(NAME, false, KeyUsage.TEID_SIGN, signature, recovered, 0));
        assertArrayEquals(digestInfo, Arrays.copyOf(recovered, digestInfo.length));
    }

    @Test
    public void unknownContainerIsRefused() {
        assertNotEquals(0L, facade.readData("no-such".getBytes(), KeyUsage.TEID_SIGN, new ByteResult(), 0));
        assertNotEquals(0L, facade.encryptData("no-such".getBytes(), true, KeyUsage.TEID_SIGN, new byte[35], new byte[128], 0));
    }
}
