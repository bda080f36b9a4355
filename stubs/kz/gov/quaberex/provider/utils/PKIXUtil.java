// Stand-in for the kalkan provider library: checks a certificate's path to the CA certificates
// through the JDK's PKIX validator.
package kz.gov.quaberex.provider.utils;

import java.net.URI;
import java.security.InvalidKeyException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import kz.gov.quaberex.kalkan.jce.exception.ExtCertPathValidatorException;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;

public class PKIXUtil {

    private final X509Certificate cert;
    private final Collection<X509Certificate> caCerts;
    private boolean ocsp;
    private Date date;

    public PKIXUtil(X509Certificate cert, Collection<X509Certificate> caCerts) {
        this.cert = cert;
        this.caCerts = caCerts;
    }

    /**
     * Also asks the OCSP responder at system property ocsp.url.
     */
    public PKIXUtil withOCSP() {
        ocsp = true;
        return this;
    }

    public PKIXUtil withDate(Date date) {
        this.date = date;
        return this;
    }

    /**
     * A failed check is thrown as ProviderUtilException, CertPathBuilderException,
     * ExtCertPathValidatorException, then the reason: the certificate's validity exception, or
     * InvalidKeyException for a signature that the CA's key does not verify.
     */
    public void validate() throws ProviderUtilException {
        X509Certificate issuer = caCerts.stream()
                .filter(ca -> ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
                .findFirst().orElseThrow(() -> new ProviderUtilException(
                        ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND, -1, null));
        try {
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            PKIXParameters parameters = new PKIXParameters(Set.of(new TrustAnchor(issuer, null)));
            parameters.setDate(date != null ? date : new Date());
            parameters.setRevocationEnabled(false);
            if (ocsp) {
                PKIXRevocationChecker checker = (PKIXRevocationChecker) validator.getRevocationChecker();
                checker.setOcspResponder(URI.create(System.getProperty("ocsp.url")));
                checker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.NO_FALLBACK));
                parameters.addCertPathChecker(checker);
            }
            validator.validate(CertificateFactory.getInstance("X.509").generateCertPath(List.of(cert)), parameters);
        } catch (CertPathValidatorException e) {
            Throwable reason = e.getReason() == CertPathValidatorException.BasicReason.INVALID_SIGNATURE
                    ? new InvalidKeyException(e.getMessage(), e) : e.getCause() != null ? e.getCause() : e;
            throw new ProviderUtilException(ProviderUtilExceptionCode.CERT_PATH_NOT_VALID, -1,
                    new CertPathBuilderException(e.getMessage(), new ExtCertPathValidatorException(reason)));
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.CERT_PATH_NOT_VALID, -1, e);
        }
    }
}
