/*
 * Response for streamed content: it leaves the body unread so that the stream stays available, and
 * it reports size from the Content-Length header.
 */
package com.fendavan.sdk.http;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class ResponseStream extends Response {

    public static final ResponseStream EMPTY_RESPONSE_STREAM = new ResponseStream();

    public static final String CONTENT_LENGTH = "Content-Length";

    private InputStream inputStream;
    private long size = 0;

    private ResponseStream() {
    }

    public ResponseStream(HttpURLConnection connection) {
        super(connection);
        try {
            // A missing or non-numeric header throws NumberFormatException, which is printed and
            // leaves size at 0.
            size = Long.parseLong(connection.getHeaderField(CONTENT_LENGTH));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getSize() {
        return size;
    }

    /**
     * Called from the superclass constructor, so returning an empty string leaves the stream
     * unconsumed.
     */
    @Override
    protected String readBody(InputStream inputStream, int limit) {
        return "";
    }
}
