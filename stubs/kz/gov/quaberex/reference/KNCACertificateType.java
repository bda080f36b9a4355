// Stand-in for the kalkan provider library: the kinds of certificate.
package kz.gov.quaberex.reference;

public enum KNCACertificateType {
    SIGNATURE
}
