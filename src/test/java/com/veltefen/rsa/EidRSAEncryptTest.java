/*
 * Checks EidRSAEncrypt with one RSA key pair made for the whole class. Hex content signed with the
 * PKCS#8 key must verify under a plain SHA256WithRSA verifier. The request result must hold a
 * self-verifying PKCS#10 request with the expected subject, and a malformed key must give
 * EidCardException code 900.
 */
package com.veltefen.rsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.veltefen.sdk.EidCardException;

public class EidRSAEncryptTest {

    private static KeyPair keyPair;

    @BeforeClass
    public static void makeKey() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        keyPair = kpg.generateKeyPair();
    }

    @Test
    public void signsHexWithPkcs8Key() throws Exception {
        String content = "0102A0FF";
        String sig = EidRSAEncrypt.sign(content, keyPair.getPrivate().getEncoded());
        Signature verifier = Signature.getInstance("SHA256WithRSA");
        verifier.initVerify(keyPair.getPublic());
        // The verifier gets Hex.decode(content), so the signature covers the bytes 01 02 A0 FF,
        // not the eight ASCII characters.
        verifier.update(Hex.decode(content));
        assertTrue(verifier.verify(Base64.getDecoder().decode(sig)));
    }

    @Test
    public void buildsPkcs10RequestWithSubject() throws Exception {
        JSONObject result = EidRSAEncrypt.eIDRSAForHK(new JSONObject(), "0A0B", "13800000000", "id-1", keyPair);
        assertEquals(30, result.getInt("pubkey_algorithm"));
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(
                Base64.getDecoder().decode(result.getString("p10")));
        String subject = req.getCertificationRequestInfo().getSubject().toString();
        assertTrue(subject, subject.contains("CN=13800000000"));
        assertTrue(subject, subject.contains("O=issuer.example"));
        // OU must be 64 uppercase hex characters, that is 32 bytes written as hex.
        assertTrue(subject.matches(".*OU=[0-9A-F]{64}.*"));
        assertTrue(req.verify(BouncyCastleProvider.PROVIDER_NAME));
        // Plain string equality works because RSA PKCS#1 v1.5 signatures are deterministic for the
        // same key and bytes.
        assertEquals(EidRSAEncrypt.sign("0A0B", keyPair.getPrivate().getEncoded()), result.getString("prikey_sign"));
    }

    @Test
    public void badKeyGivesCode900() {
        try {
            EidRSAEncrypt.sign("00", new byte[] {1, 2, 3});
            // fail() throws AssertionError, which the catch below does not take, so a normal
            // return still fails the test.
            fail();
        } catch (EidCardException e) {
            assertEquals(900, e.getCode());
        }
    }
}
