/*
 * Builds each request from the base path and a relative path, adds the headers and credentials,
 * and writes any body as JSON. It then reads the whole response. Non-2xx statuses, I/O failures
 * and parse failures all become ApiException. execute runs on the calling thread, while
 * executeAsync runs the same steps on a new thread for each call and reports to an ApiCallback
 * there. The setters change fields that every later call reads, without synchronization.
 */
package hu.meldalio.futotarsbackend;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the API calls over HTTP (HttpURLConnection) with JSON bodies: base path, default headers
 * (such as the API key) and HTTP basic credentials apply to every call.
 */
public class ApiClient {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Used as the target until setBasePath is called.
     */
    private String basePath = "http://localhost/";
    /**
     * Insertion order is kept when the headers are applied; adding the same key again replaces its
     * value.
     */
    private final Map<String, String> defaultHeaderMap = new LinkedHashMap<String, String>();
    private JSON json = new JSON();
    private String username;
    private String password;

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public ApiClient addDefaultHeader(String key, String value) {
        defaultHeaderMap.put(key, value);
        return this;
    }

    public JSON getJSON() {
        return json;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Makes the call and returns its body read as returnType (null for none).
     *
     * @throws ApiException on an error status, or when the server can't be reached
     */
    public <T> T execute(String method, String path, Object body, Type returnType) throws ApiException {
        return this.<T>executeWithHttpInfo(method, path, body, returnType).data;
    }

    private <T> ApiResponse<T> executeWithHttpInfo(String method, String path, Object body, Type returnType) throws ApiException {
        HttpURLConnection connection = null;
        try {
            String url = basePath.endsWith("/") ? basePath + path : basePath + "/" + path;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // The defaults are applied after Accept, so a default named Accept replaces it.
            // Authorization and Content-Type, set later, replace defaults of the same name.
            for (Map.Entry<String, String> header : defaultHeaderMap.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Either credential alone is enough, and a missing one is sent as empty; only the
            // username "u" gives "u:".
            if (username != null || password != null) {
                String credentials = (username == null ? "" : username) + ":" + (password == null ? "" : password);
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(credentials.getBytes(UTF8), Base64.NO_WRAP));
            }
            if (body != null) {
                byte[] bytes = json.serialize(body).getBytes(UTF8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Sends the exact UTF-8 byte count, which can differ from the character count.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            // Sends the request if it hasn't been sent yet and waits for the status.
            int code = connection.getResponseCode();
            Map<String, List<String>> headers = new HashMap<String, List<String>>(connection.getHeaderFields());
            // Responses with status 400 and above carry their body on the error stream;
            // getInputStream would throw for them.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // A missing stream is treated as an empty body.
            String responseBody = in == null ? "" : readAll(in);
            // Any status outside 200-299, including 1xx and 3xx, throws with the response message.
            // The body that was read is not passed on.
            if (code < 200 || code >= 300) {
                throw new ApiException(connection.getResponseMessage(), code, headers);
            }
            // With no return type or an empty body, as with 204, the data is null and nothing is
            // parsed.
            T data = returnType == null || responseBody.isEmpty() ? null : json.<T>deserialize(responseBody, returnType);
            return new ApiResponse<T>(code, headers, data);
        } catch (IOException e) {
            // Failures such as an unreachable host are wrapped with their cause.
            throw new ApiException(e);
        } catch (RuntimeException e) {
            // Gson's JsonParseException: a body that doesn't fit returnType
            throw new ApiException(e);
        } finally {
            // Runs after success and after every exception path, releasing the connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Makes the call on a background thread and reports the result to the callback there.
     */
    public <T> void executeAsync(final String method, final String path, final Object body, final Type returnType,
                                 final ApiCallback<T> callback) {
        // Each call starts its own thread, named after the path. Both callback methods run on that
        // thread, so UI work must be posted to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse<T> response;
                try {
                    response = executeWithHttpInfo(method, path, body, returnType);
                } catch (ApiException e) {
                    callback.onFailure(e, e.getCode(), e.getResponseHeaders());
                    return;
                }
                // This runs outside the try, so an exception thrown by onSuccess is not reported
                // through onFailure.
                callback.onSuccess(response.data, response.statusCode, response.headers);
            }
        }, "api " + path).start();
    }

    /**
     * Keeps the status, headers and parsed data together, so execute can return only the data
     * while executeAsync passes all three.
     */
    private static class ApiResponse<T> {
        final int statusCode;
        final Map<String, List<String>> headers;
        final T data;

        ApiResponse(int statusCode, Map<String, List<String>> headers, T data) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.data = data;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KiB chunks until the end of the stream and decodes all the bytes at once, so
        // a multi-byte character split across chunks still decodes correctly.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The stream is closed here, so callers don't close it.
        in.close();
        return new String(out.toByteArray(), UTF8);
    }
}
