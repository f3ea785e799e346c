/*
 * Reads an HttpURLConnection's status and, for JSON replies, its body into a string at
 * construction time. It reads the error stream for statuses outside 200 to 399 and the normal
 * input stream otherwise. A non-JSON body is not read: body stays empty and the stream remains
 * available through getInputStream. Subclasses can change reading by overriding readBody, which
 * the constructor calls.
 */
package com.fendavan.sdk.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

public class Response {

    /**
     * 5 MiB cap passed to readBody.
     */
    public static final int RESPONSE_BODY_LIMIT = 5 * 1024 * 1024;

    private static final String APPLICATION_JSON = "application/json";

    public String body = "";
    public int code;
    private InputStream inputStream;

    public Response(HttpURLConnection connection) {
        try {
            code = connection.getResponseCode();
            if (hasError()) {
                inputStream = connection.getErrorStream();
            } else {
                inputStream = connection.getInputStream();
            }
            if (inputStream != null && connection.getContentType() != null
                    && connection.getContentType().toLowerCase().contains(APPLICATION_JSON)) {

                body = readBody(inputStream, RESPONSE_BODY_LIMIT);
            }
        } catch (IOException e) {
            // I/O failures are only printed; the object keeps whatever code and body were set
            // before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Codes below 200, including the -1 set by the empty constructor, count as errors, as do 400
     * and above.
     */
    public boolean hasError() {
        return code < 200 || code >= 400;
    }

    protected Response() {
        inputStream = new ByteArrayInputStream(new byte[]{});
        code = -1;
    }

    /**
     * Line breaks are dropped when the lines are joined. The limit is checked before each append,
     * so the result can pass it by up to one line: at 5,242,870 characters, a 100-character line
     * is still appended.
     */
    protected String readBody(InputStream inputStream, int limit) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null && stringBuilder.length() < limit) {
            stringBuilder.append(line);
        }
        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        return "body: " + body + "\ncode: " + code;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * UTF-8 byte count of the stored body, so 0 when the body was not read.
     */
    public long getSize() {
        return body.getBytes(Charset.forName("UTF-8")).length;
    }
}
