/*
 * Mutable holder for one signer's details from a signature check: personal and organization
 * identity, certificate serial number, validity period, algorithm and timestamp date, plus a
 * validity flag and three VerificationResult objects for the certificate, timestamp and signature
 * checks. It has no logic of its own. Every field keeps its Java default (null, 0 or false) until
 * its setter is called.
 */
package kz.gov.quaberex.cms.type;

public class SignerInfo {
    private int     number;
    private String  iin;
    private String  name;
    /**
     * Boolean fields named isX get accessors isX() and setX(), so bean tools see the property as
     * personCertificate, not isPersonCertificate.
     */
    private boolean isPersonCertificate;
    private String  bin;
    private String  organizationName;
    private String  serialNumber;
    /**
     * The validity period and the timestamp date in tspDate are stored as already formatted
     * strings, and this class does no date parsing or formatting.
     */
    private String  certificateValidityPeriod;
    /**
     * Spelled the same way as its accessors getSigantureAlgorithm and setSigantureAlgorithm.
     * Renaming only the field leaves the bean property name unchanged, while renaming the
     * accessors changes it for every caller and binding.
     */
    private String  sigantureAlgorithm;
    /**
     * Set independently of signatureVerificationResult, and nothing here keeps the flag and that
     * result in agreement, so callers must set both.
     */
    private boolean isValidSignature;
    private String  tspDate;

    /**
     * One result per check (certificate, timestamp and signature), each null until its setter is
     * called.
     */
    private VerificationResult certificateVerificationResult;
    private VerificationResult tspVerificationResult;
    private VerificationResult signatureVerificationResult;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getIin() {
        return iin;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPersonCertificate() {
        return isPersonCertificate;
    }

    public void setPersonCertificate(boolean personCertificate) {
        isPersonCertificate = personCertificate;
    }

    public String getBin() {
        return bin;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCertificateValidityPeriod() {
        return certificateValidityPeriod;
    }

    public void setCertificateValidityPeriod(String certificateValidityPeriod) {
        this.certificateValidityPeriod = certificateValidityPeriod;
    }

    public String getSigantureAlgorithm() {
        return sigantureAlgorithm;
    }

    public void setSigantureAlgorithm(String sigantureAlgorithm) {
        this.sigantureAlgorithm = sigantureAlgorithm;
    }

    public boolean isValidSignature() {
        return isValidSignature;
    }

    public void setValidSignature(boolean validSignature) {
        isValidSignature = validSignature;
    }

    public String getTspDate() {
        return tspDate;
    }

    public void setTspDate(String tspDate) {
        this.tspDate = tspDate;
    }

    public VerificationResult getCertificateVerificationResult() {
        return certificateVerificationResult;
    }

    public void setCertificateVerificationResult(VerificationResult certificateVerificationResult) {
        this.certificateVerificationResult = certificateVerificationResult;
    }

    public VerificationResult getTspVerificationResult() {
        return tspVerificationResult;
    }

    public void setTspVerificationResult(VerificationResult tspVerificationResult) {
        this.tspVerificationResult = tspVerificationResult;
    }

    public VerificationResult getSignatureVerificationResult() {
        return signatureVerificationResult;
    }

    public void setSignatureVerificationResult(VerificationResult signatureVerificationResult) {
        this.signatureVerificationResult = signatureVerificationResult;
    }
}
