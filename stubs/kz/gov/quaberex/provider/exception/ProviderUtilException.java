// Stand-in for the kalkan provider library: an error of its utilities, with its code and the tries
// left (-1 where nothing counts tries).
package kz.gov.quaberex.provider.exception;

public class ProviderUtilException extends Exception {

    private final ProviderUtilExceptionCode code;
    private final int tryCount;

    public ProviderUtilException(ProviderUtilExceptionCode code, int tryCount, Throwable cause) {
        super(code.name() + (cause != null ? ": " + cause.getMessage() : ""), cause);
        this.code = code;
        this.tryCount = tryCount;
    }

    public ProviderUtilExceptionCode getCode() {
        return code;
    }

    public int getTryCount() {
        return tryCount;
    }
}
