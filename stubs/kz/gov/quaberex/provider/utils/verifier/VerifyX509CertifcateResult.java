// Stand-in for the kalkan provider library: a plain holder of a certificate's verification.
package kz.gov.quaberex.provider.utils.verifier;

import java.security.cert.X509Certificate;
import java.util.Map;

public class VerifyX509CertifcateResult {

    private Map<String, String[]> mapRdnOidValue;
    private String iin;
    private boolean personCert;
    private String bin;
    private String serialNumber;
    private X509Certificate x509Certificate;
    private boolean valid;

    public Map<String, String[]> getMapRdnOidValue() {
        return mapRdnOidValue;
    }

    public String getIin() {
        return iin;
    }

    public boolean isPersonCert() {
        return personCert;
    }

    public String getBin() {
        return bin;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    public boolean isValid() {
        return valid;
    }
}
