/*
 * Plain bean for certificate details, with ten string properties, each behind a getter and setter
 * pair. Nothing is parsed or validated here, and every field stays null until it is set.
 */
package cn.telvotec.defines;

/** 证书信息 */
public class CertInfo {
    private String sn;
    private String version;
    /**
     * Validity bounds are kept as strings, in whatever format the caller stored.
     */
    private String notBefore;
    private String notAfter;
    private String sigAlgName;
    /**
     * Algorithm name, OID and parameters are stored separately, and nothing checks that they
     * agree.
     */
    private String sigAlgOID;
    private String sigAlgParams;
    private String issuer;
    private String issuerSN;
    private String subject;

    /**
     * The accessors spell SN in capitals while the field is sn.
     */
    public String getSN() { return sn; }
    public void setSN(String sn) { this.sn = sn; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getNotBefore() { return notBefore; }
    public void setNotBefore(String notBefore) { this.notBefore = notBefore; }
    public String getNotAfter() { return notAfter; }
    public void setNotAfter(String notAfter) { this.notAfter = notAfter; }
    public String getSigAlgName() { return sigAlgName; }
    public void setSigAlgName(String sigAlgName) { this.sigAlgName = sigAlgName; }
    public String getSigAlgOID() { return sigAlgOID; }
    public void setSigAlgOID(String sigAlgOID) { this.sigAlgOID = sigAlgOID; }
    public String getSigAlgParams() { return sigAlgParams; }
    public void setSigAlgParams(String sigAlgParams) { this.sigAlgParams = sigAlgParams; }
    public String getIssuer() { return issuer; }
    public void setIssuer(String issuer) { this.issuer = issuer; }
    public String getIssuerSN() { return issuerSN; }
    public void setIssuerSN(String issuerSN) { this.issuerSN = issuerSN; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
}
