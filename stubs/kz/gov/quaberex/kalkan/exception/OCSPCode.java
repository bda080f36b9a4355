// Stand-in for the kalkan provider library: the outcomes of an OCSP check.
package kz.gov.quaberex.kalkan.exception;

public enum OCSPCode {
    STATUS_REVOKED,
    STATUS_UNKNOWN,
    NONCES_NOT_EQUAL,
    OCSP_RESP_NOT_VERIFIED,
    THIS_UPDATE_NOT_SATISFIED,
    NEXT_UPDATE_NOT_SATISFIED,
    ALLOWED_PERIOD_NOT_SATISFIED
}
