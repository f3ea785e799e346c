package hu.meldalio.futotarsbackend;

import java.util.List;
import java.util.Map;

/**
 * A call to the backend that failed: the server answered with an error status (code, headers and
 * body are kept), or the request could not be made at all (code 0, the cause is kept).
 */
public class ApiException extends Exception {
    private int code = 0;
    private Map<String, List<String>> responseHeaders = null;
    private String responseBody = null;

    public ApiException(Throwable throwable) {
        super(throwable);
    }

    public ApiException(String message, int code, Map<String, List<String>> responseHeaders, String responseBody) {
        super(message);
        this.code = code;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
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

    public String getResponseBody() {
        return responseBody;
    }
}
