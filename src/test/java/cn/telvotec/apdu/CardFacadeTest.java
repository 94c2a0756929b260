/*
 * Tests CardFacade against a simulated eID card reached through a TelvotecCardReader, giving each
 * test a new card and a facade opened and reset before use. Results are checked against the card's
 * own certificate and keys, with the JDK verifying signatures; the tests also cover container
 * lookup by exact name, switching to another card, and parsing a certificate the test builds
 * itself.
 */
package cn.telvotec.apdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.telvotec.apdu.types.CryptoInfo;
import cn.telvotec.apdu.types.KeyUsage;
import cn.telvotec.apdu.util.ApduUtil;
import cn.telvotec.defines.BoolResult;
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
    /**
     * Bytes of the container name the simulated card holds, encoded with the platform default
     * charset.
     */
    private static final byte[] NAME = SimulatedEidCard.CONTAINER_NAME.getBytes();

    private SimulatedEidCard card;
    private CardFacade facade;

    @BeforeClass
    public static void platform() {
        AndroidPlatform.install();
    }

    @Before
    public void open() {
        // A new card per test, so setFile and setContainerSlots changes never carry over to
        // another test.
        card = new SimulatedEidCard();
        TelvotecCardReader reader = new TelvotecCardReader(card);
        reader.openDevice();
        facade = new CardFacade();
        // Every facade call returns a long status, 0 on success.
        assertEquals(0L, facade.open(reader));
        assertEquals(0L, facade.resetCache());
    }

    @Test
    public void certificateRawAndParsed() throws Exception {
        ByteResult raw = new ByteResult();
        // readData must give back the certificate's DER bytes unchanged.
        assertEquals(0L, facade.readData(NAME, KeyUsage.TEID_SIGN, raw, 0));
        assertArrayEquals(card.getCertificate().getEncoded(), raw.data);

        CertInfo info = new CertInfo();
        assertEquals(0L, facade.readCertificate(NAME, KeyUsage.TEID_SIGN, info));
        assertEquals("Test Holder", info.getSubject());
        assertEquals("Test Holder", info.getIssuer());
        assertEquals("110101199001011234", info.getIssuerSN());
        // The serial number is expected as BigInteger.toString(16): lowercase hex without leading
        // zeros.
        assertEquals(card.getCertificate().getSerialNumber().toString(16), info.getSN());
        assertEquals("v3", info.getVersion());
        assertEquals("1.2.840.113549.1.1.11", info.getSigAlgOID());
    }

    @Test
    public void publicKeyOfTheContainer() {
        CryptoInfo key = new CryptoInfo();
        assertEquals(0L, facade.getPublicKey(NAME, KeyUsage.TEID_SIGN, key, 0));
        // The key body starts with the 128-byte modulus of a 1024-bit key, read as unsigned; the
        // exponent is in tail.
        assertEquals(card.getPublicKey().getModulus(), new BigInteger(1, Arrays.copyOf(key.body, 128)));
        assertEquals(card.getPublicKey().getPublicExponent(), new BigInteger(1, key.tail));
    }

    @Test
    public void signOnTheCardThenVerify() throws Exception {
        signThenVerify(NAME, card.getPublicKey(), 128);
    }

    @Test
    public void signAndVerifyWithAnRsa2048Container() throws Exception {
        // The 2048-bit container goes in the second slot, so lookup must move past the first; its
        // signature is 256 bytes.
        card.setContainerSlots(SimulatedEidCard.CONTAINER_NAME, SimulatedEidCard.RSA2048_CONTAINER_NAME);
        signThenVerify(SimulatedEidCard.RSA2048_CONTAINER_NAME.getBytes(), card.getPublicKey2048(), 256);
    }

    private void signThenVerify(byte[] name, RSAPublicKey key, int size) throws Exception {
        byte[] message = "message to sign".getBytes("UTF-8");
        // The card is given a DER DigestInfo, the SHA-256 identifier with NULL parameters plus the
        // 32-byte hash, 51 bytes in all, so the JDK SHA256withRSA check passes only if the card
        // wraps exactly this in PKCS#1 v1.5 padding.
        byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                MessageDigest.getInstance("SHA-256").digest(message)).getEncoded();
        byte[] signature = new byte[size];
        assertEquals(0L, facade.privateKeySign(name, true, KeyUsage.TEID_SIGN, digestInfo, signature, 0));

        Signature jdk = Signature.getInstance("SHA256withRSA");
        jdk.initVerify(key);
        jdk.update(message);
        assertTrue(jdk.verify(signature));

        byte[] recovered = new byte[size];
        // The public-key operation on the signature must give the DigestInfo back at the start of
        // the buffer; bytes after its length are not checked.
        assertEquals(0L, facade.publicKeyCalc(name, false, KeyUsage.TEID_SIGN, signature, recovered, 0));
        assertArrayEquals(digestInfo, Arrays.copyOf(recovered, digestInfo.length));
    }

    @Test
    public void paddedEncryptionIsRandomised() {
        // A second reader on the same card feeds a session made directly by CardChannelFactory,
        // and checkAppValid is called before the RSA calls.
        TelvotecCardReader reader = new TelvotecCardReader(card);
        reader.openDevice();
        EidCardSession session = new CardChannelFactory(reader).createChannel();
        assertEquals(0L, session.checkAppValid(new BoolResult()));
        ArrayList<Byte> message = ApduUtil.toByteList("short message".getBytes());
        ArrayList<Byte> first = new ArrayList<Byte>();
        ArrayList<Byte> second = new ArrayList<Byte>();
        assertEquals(0L, session.rsaEncrypt(NAME, true, KeyUsage.TEID_SIGN, message, first));
        assertEquals(0L, session.rsaEncrypt(NAME, true, KeyUsage.TEID_SIGN, message, second));
        // Two encryptions of one message must differ, as randomised padding requires, while
        // decrypting the first must still return the message.
        assertNotEquals(first, second);
        ArrayList<Byte> clear = new ArrayList<Byte>();
        assertEquals(0L, session.rsaDecrypt(NAME, false, KeyUsage.TEID_SIGN, first, clear));
        assertEquals(message, clear);
    }

    @Test
    public void containerAfterAnUnusedSlotIsFound() throws Exception {
        // The first slot is left unused, so finding the container means skipping it.
        card.setContainerSlots(null, SimulatedEidCard.CONTAINER_NAME);
        CryptoInfo key = new CryptoInfo();
        assertEquals(0L, facade.getPublicKey(NAME, KeyUsage.TEID_SIGN, key, 0));
        assertEquals(card.getPublicKey().getModulus(), new BigInteger(1, Arrays.copyOf(key.body, 128)));
    }

    @Test
    public void readBinaryAnsweredWithoutData() {
        // File 0x0FFE is emptied, and getPublicKey must then return the code shown instead of 0.
        card.setFile(0x0FFE, new byte[0]);
        assertEquals(0xE0100006L, facade.getPublicKey(NAME, KeyUsage.TEID_SIGN, new CryptoInfo(), 0));
    }

    @Test
    public void readDataReadsAnotherCardOrFileAfresh() throws Exception {
        ByteResult raw = new ByteResult();
        // A first read on the original card, whose result must not be reused after the switch
        // below.
        assertEquals(0L, facade.readData(NAME, KeyUsage.TEID_SIGN, raw, 0));
        SimulatedEidCard other = new SimulatedEidCard();
        byte[] otherCert = card.getCertificate().getEncoded();
        // Flipping the lowest bit keeps the DER length and structure, since the last byte belongs
        // to the signature value, yet makes the bytes differ.
        otherCert[otherCert.length - 1] ^= 1;
        other.setFile(SimulatedEidCard.CERT_FID, otherCert);
        TelvotecCardReader otherReader = new TelvotecCardReader(other);
        otherReader.openDevice();
        // close then open moves the facade to the other card, and readData must return the changed
        // certificate.
        assertEquals(0L, facade.close(0));
        assertEquals(0L, facade.open(otherReader));
        assertEquals(0L, facade.readData(NAME, KeyUsage.TEID_SIGN, raw, 0));
        assertArrayEquals(otherCert, raw.data);
        // Unknown names are still refused after the switch.
        assertNotEquals(0L, facade.readData("no-such".getBytes(), KeyUsage.TEID_SIGN, new ByteResult(), 0));
    }

    @Test
    public void subjectWithACommaInAValue() throws Exception {
        // Builds a minimal certificate with BouncyCastle whose subject has an escaped comma inside
        // a later attribute value; the signature is 128 zero bytes, as only name parsing is
        // tested.
        AlgorithmIdentifier sha256WithRsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(7));
        tbs.setSignature(sha256WithRsa);
        tbs.setIssuer(new X500Name("CN=Test CA,SERIALNUMBER=1"));
        tbs.setSubject(new X500Name("CN=Test Holder,O=Acme\\, Inc."));
        tbs.setStartDate(new Time(new Date(0L)));
        tbs.setEndDate(new Time(new Date(4102444800000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(card.getPublicKey().getEncoded()));
        ASN1EncodableVector cert = new ASN1EncodableVector();
        cert.add(tbs.generateTBSCertificate());
        cert.add(sha256WithRsa);
        cert.add(new DERBitString(new byte[128]));
        card.setFile(SimulatedEidCard.CERT_FID, new DERSequence(cert).getEncoded());

        CertInfo info = new CertInfo();
        assertEquals(0L, facade.readCertificate(NAME, KeyUsage.TEID_SIGN, info));
        // getSubject must give only the CN value, which splitting the subject text on every comma
        // would not ensure.
        assertEquals("Test Holder", info.getSubject());
    }

    @Test
    public void unknownContainerIsRefused() {
        // A name no container has must give a nonzero status from readData.
        assertNotEquals(0L, facade.readData("no-such".getBytes(), KeyUsage.TEID_SIGN, new ByteResult(), 0));
        // a name that only begins another container's
        assertNotEquals(0L, facade.readData("eID".getBytes(), KeyUsage.TEID_SIGN, new ByteResult(), 0));
        // Signing is refused for the unknown name as well.
        assertNotEquals(0L, facade.privateKeySign("no-such".getBytes(), true, KeyUsage.TEID_SIGN, new byte[35], new byte[128], 0));
    }
}
