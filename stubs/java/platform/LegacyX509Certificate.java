/*
 * Stand-in for the Android platform's javax.security.cert implementation, which the JDK no longer
 * ships (javax.security.cert.X509Certificate.getInstance finds no implementation class on JDK 17).
 * AndroidPlatform.install() points the JDK at this wrapper over java.security.cert.X509Certificate;
 * names print in RFC 1779 form (OID.2.5.4.5=...).
 */
package platform;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.security.auth.x500.X500Principal;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

public class LegacyX509Certificate extends X509Certificate {
    private final java.security.cert.X509Certificate cert;

    public LegacyX509Certificate(byte[] encoded) throws CertificateException {
        this(new ByteArrayInputStream(encoded));
    }

    public LegacyX509Certificate(InputStream in) throws CertificateException {
        try {
            cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    private static Principal rfc1779(final X500Principal name) {
        return new Principal() {
            @Override
            public String getName() {
                return name.getName(X500Principal.RFC1779);
            }

            @Override
            public String toString() {
                return getName();
            }
        };
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        checkValidity(new Date());
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        try {
            cert.checkValidity(date);
        } catch (java.security.cert.CertificateExpiredException e) {
            throw new CertificateExpiredException(e.getMessage());
        } catch (java.security.cert.CertificateNotYetValidException e) {
            throw new CertificateNotYetValidException(e.getMessage());
        }
    }

    /** 0-based, as the ASN.1 encoding holds it */
    @Override
    public int getVersion() {
        return cert.getVersion() - 1;
    }

    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @Override
    public Principal getIssuerDN() {
        return rfc1779(cert.getIssuerX500Principal());
    }

    @Override
    public Principal getSubjectDN() {
        return rfc1779(cert.getSubjectX500Principal());
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        try {
            return cert.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new CertificateEncodingException(e.getMessage());
        }
    }

    /**
     * Both verify overloads turn every failure, a wrong key or bad signature included, into
     * javax.security.cert.CertificateException and keep only the message. The public
     * javax.security.cert.X509Certificate.verify also declares NoSuchAlgorithmException,
     * InvalidKeyException, NoSuchProviderException and SignatureException for those cases.
     */
    @Override
    public void verify(PublicKey key) throws CertificateException {
        try {
            cert.verify(key);
        } catch (Exception e) {
            throw new CertificateException(e.getMessage());
        }
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException {
        try {
            cert.verify(key, sigProvider);
        } catch (Exception e) {
            throw new CertificateException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return cert.toString();
    }

    @Override
    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }
}
