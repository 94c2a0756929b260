/*
 * Plain bean with ten string properties for certificate details, each behind a getter and setter.
 * It has the same properties as the defines CertInfo, except that validity is named beginDate and
 * endDate. Nothing is parsed or checked, and every field starts null.
 */
package com.cyletra.eid.sdk.data;

/** 证书信息 */
public class CertInfo {
    private String issuer;
    private String issuerSN;
    private String subject;
    private String sn;
    private String version;
    /**
     * The validity start and end are held as strings, in whatever form the setter received.
     */
    private String beginDate;
    private String endDate;
    private String sigAlgName;
    /**
     * The name, OID and parameters of the signature algorithm are set independently, and nothing
     * ties them together.
     */
    private String sigAlgOID;
    private String sigAlgParams;

    public String getIssuer() { return issuer; }
    public void setIssuer(String issuer) { this.issuer = issuer; }
    public String getIssuerSN() { return issuerSN; }
    public void setIssuerSN(String issuerSN) { this.issuerSN = issuerSN; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    /**
     * The accessors spell SN in capitals for the sn field.
     */
    public String getSN() { return sn; }
    public void setSN(String sn) { this.sn = sn; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getBeginDate() { return beginDate; }
    public void setBeginDate(String beginDate) { this.beginDate = beginDate; }
    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public String getSigAlgName() { return sigAlgName; }
    public void setSigAlgName(String sigAlgName) { this.sigAlgName = sigAlgName; }
    public String getSigAlgOID() { return sigAlgOID; }
    public void setSigAlgOID(String sigAlgOID) { this.sigAlgOID = sigAlgOID; }
    public String getSigAlgParams() { return sigAlgParams; }
    public void setSigAlgParams(String sigAlgParams) { this.sigAlgParams = sigAlgParams; }
}
