// Stand-in for the kalkan provider library: a private key with its certificate.
package kz.gov.quaberex.provider.utils.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class SigningEntity {

    private final PrivateKey privateKey;
    private final X509Certificate certificate;

    public SigningEntity(PrivateKey privateKey, X509Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
