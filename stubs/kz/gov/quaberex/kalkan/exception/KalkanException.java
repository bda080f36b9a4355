// Stand-in for the kalkan provider library: an error with its code and named values.
package kz.gov.quaberex.kalkan.exception;

import java.util.HashMap;
import java.util.Map;

public class KalkanException extends Exception {

    private final OCSPCode errorCode;
    private final Map<String, Object> values = new HashMap<>();

    public KalkanException(OCSPCode errorCode) {
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
    }

    public OCSPCode getErrorCode() {
        return errorCode;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void put(String name, Object value) {
        values.put(name, value);
    }
}
