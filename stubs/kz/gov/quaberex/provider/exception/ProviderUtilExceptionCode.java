// Stand-in for the kalkan provider library: the codes of its utilities' errors.
package kz.gov.quaberex.provider.exception;

public enum ProviderUtilExceptionCode {
    ISSUER_CERT_NOT_FOUND,
    WRONG_KEYSTORE_PASSWORD,
    BLOCKED_KEYSTORE_PASSWORD,
    KEYSTORE_ERROR,
    CERT_PATH_NOT_VALID,
    CMS_ERROR,
    TSP_ERROR
}
