package kz.gov.quaberex.cms.type;

/**
 * The outcome of one check, with the message that tells why it failed.
 */
public class VerificationResult {
    private boolean valid;
    private String message;

    public VerificationResult(boolean valid) {
        this.valid = valid;
    }

    public VerificationResult(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}
