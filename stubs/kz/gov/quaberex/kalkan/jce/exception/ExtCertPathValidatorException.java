// Stand-in for the kalkan provider library: a failed certificate path, its reason as the cause.
package kz.gov.quaberex.kalkan.jce.exception;

public class ExtCertPathValidatorException extends Exception {

    public ExtCertPathValidatorException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
