// Stand-in for the kalkan provider library: CMS signed data, held by BouncyCastle.
package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

public class CMSSignedData {

    private final org.bouncycastle.cms.CMSSignedData signedData;

    public CMSSignedData(org.bouncycastle.cms.CMSSignedData signedData) {
        this.signedData = signedData;
    }

    public org.bouncycastle.cms.CMSSignedData getSignedData() {
        return signedData;
    }

    public CertStore getCertificatesAndCRLs(String type, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
        try {
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            return CertStore.getInstance(type, new CollectionCertStoreParameters(signedData.getCertificates()
                    .getMatches(null).stream().map(holder -> {
                        try {
                            return converter.getCertificate(holder);
                        } catch (CertificateException e) {
                            throw new IllegalStateException(e);
                        }
                    }).toList()), provider);
        } catch (InvalidAlgorithmParameterException | IllegalStateException e) {
            throw new CMSException(e.getMessage(), e);
        }
    }

    public SignerInformationStore getSignerInfos() {
        return new SignerInformationStore(signedData.getSignerInfos());
    }

    public byte[] getEncoded() throws IOException {
        return signedData.getEncoded();
    }
}
