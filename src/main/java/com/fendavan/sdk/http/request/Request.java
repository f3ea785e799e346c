/*
 * Immutable description of one HTTP request, which RokoHttp's open() turns into a connection. The
 * shorter constructors default to GET and to null headers, content type and body.
 */
package com.fendavan.sdk.http.request;

import com.fendavan.sdk.http.ContentType;

import java.util.Map;

/**
 * One HTTP request: URL, method, extra headers, content type and body.
 */
public class Request {

    public final String url;
    public final RequestMethod method;
    /**
     * The map is held by reference, not copied, so later changes by the caller show in the
     * request. Null means no extra headers.
     */
    public final Map<String, String> headers;
    public final ContentType contentType;
    public final String body;

    public Request(String url) {
        this(url, RequestMethod.GET);
    }

    public Request(String url, RequestMethod method) {
        this(url, method, null, null, null);
    }

    public Request(String url, RequestMethod method, Map<String, String> headers, ContentType contentType, String body) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.contentType = contentType;
        this.body = body;
    }
}
