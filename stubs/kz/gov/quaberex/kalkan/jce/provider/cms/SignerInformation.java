// Stand-in for the kalkan provider library: one signer of CMS signed data, verified by BouncyCastle.
package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertSelector;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

public class SignerInformation {

    private final org.bouncycastle.cms.SignerInformation signer;

    public SignerInformation(org.bouncycastle.cms.SignerInformation signer) {
        this.signer = signer;
    }

    public org.bouncycastle.cms.SignerInformation getSignerInformation() {
        return signer;
    }

    public CertSelector getSID() {
        return new JcaX509CertSelectorConverter().getCertSelector(signer.getSID());
    }

    public byte[] getSignature() {
        return signer.getSignature();
    }

    /**
     * The provider name is not used: BouncyCastle checks the signature, and the certificate's
     * validity at the signing time.
     */
    public boolean verify(X509Certificate cert, String provider) throws CMSException, NoSuchProviderException,
            NoSuchAlgorithmException, CertificateExpiredException, CertificateNotYetValidException {
        try {
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
                    .setProvider(new BouncyCastleProvider()).build(cert));
        } catch (CMSVerifierCertificateNotValidException e) {
            throw new CertificateExpiredException(e.getMessage());
        } catch (org.bouncycastle.cms.CMSException | OperatorCreationException e) {
            throw new CMSException(e.getMessage(), e);
        }
    }
}
