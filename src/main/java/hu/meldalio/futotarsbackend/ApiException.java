package hu.meldalio.futotarsbackend;

import java.util.List;
import java.util.Map;

/**
 * A call to the backend that failed: the server answered with an error status (code and headers
 * are kept), or the request could not be made at all (code 0, the cause is kept).
 */
public class ApiException extends Exception {
    private int code = 0;
    private Map<String, List<String>> responseHeaders = null;

    public ApiException(Throwable throwable) {
        super(throwable);
    }

    public ApiException(String message, int code, Map<String, List<String>> responseHeaders) {
        super(message);
        this.code = code;
        this.responseHeaders = responseHeaders;
    }

    /**
     * The HTTP status code, or 0 when no answer came.
     */
    public int getCode() {
        return code;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }
}
