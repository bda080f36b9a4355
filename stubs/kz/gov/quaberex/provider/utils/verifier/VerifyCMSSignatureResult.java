// Stand-in for the kalkan provider library: a plain holder of one CMS signer's verification.
package kz.gov.quaberex.provider.utils.verifier;

import kz.gov.quaberex.kalkan.tsp.TimeStampToken;

public class VerifyCMSSignatureResult {

    private VerifyX509CertifcateResult verifyX509CertifcateResult;
    private TimeStampToken tsToken;

    public VerifyX509CertifcateResult getVerifyX509CertifcateResult() {
        return verifyX509CertifcateResult;
    }

    public TimeStampToken getTsToken() {
        return tsToken;
    }
}
