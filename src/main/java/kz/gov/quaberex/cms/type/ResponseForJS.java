/*
 * Answer to a page's call: a status code string (the tests read "200" and "500"), an optional
 * message and a typed payload. The getter names set the JSON field names.
 */
package kz.gov.quaberex.cms.type;

/**
 * The answer to a web page's call, serialised to JSON through its getters.
 */
public class ResponseForJS<T> {
    private String code;
    private String message;
    private T responseObject;

    public ResponseForJS(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(T responseObject) {
        this.responseObject = responseObject;
    }
}
