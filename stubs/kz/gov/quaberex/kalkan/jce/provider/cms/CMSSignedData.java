// Stand-in for the kalkan provider library: CMS signed data, held by BouncyCastle.
package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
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
            List<X509Certificate> certs = new ArrayList<>();
            for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
                certs.add(converter.getCertificate(holder));
            }
            return CertStore.getInstance(type, new CollectionCertStoreParameters(certs), provider);
        } catch (InvalidAlgorithmParameterException | CertificateException e) {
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
