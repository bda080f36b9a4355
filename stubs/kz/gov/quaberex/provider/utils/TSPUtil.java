// Stand-in for the kalkan provider library: checks a timestamp token through BouncyCastle.
package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Collection;

import kz.gov.quaberex.kalkan.jce.provider.cms.CMSException;
import kz.gov.quaberex.kalkan.tsp.TSPException;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

public class TSPUtil {

    /**
     * Checks that the token stamps the hash of the signature, that its TSA certificate was valid
     * at the stamp's time and that the token's signature verifies with it.
     */
    public static void validateTimeStampToken(TimeStampToken tsToken, byte[] signature, Provider provider)
            throws NoSuchProviderException, NoSuchAlgorithmException, IOException, CertStoreException, CMSException,
            TSPException, CertificateExpiredException, CertificateNotYetValidException, ProviderUtilException {
        org.bouncycastle.tsp.TimeStampToken token = tsToken.getToken();
        BouncyCastleProvider bc = new BouncyCastleProvider();
        byte[] hash = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId(), bc)
                .digest(signature);
        if (!Arrays.equals(hash, token.getTimeStampInfo().getMessageImprintDigest())) {
            throw new TSPException("The token does not stamp this signature", null);
        }

        Collection<?> tsaCerts = token.getCertificates().getMatches(token.getSID());
        if (tsaCerts.isEmpty()) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND, -1, null);
        }
        X509CertificateHolder tsaCert = (X509CertificateHolder) tsaCerts.iterator().next();
        try {
            new JcaX509CertificateConverter().getCertificate(tsaCert).checkValidity(token.getTimeStampInfo().getGenTime());
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(tsaCert));
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            throw e;
        } catch (CertificateException | OperatorCreationException e) {
            throw new CMSException(e.getMessage(), e);
        } catch (org.bouncycastle.tsp.TSPException e) {
            throw new TSPException(e.getMessage(), e);
        }
    }
}
