/*
 * Request shorthand with the method fixed to POST. Headers, content type and body pass through
 * unchanged.
 */
package com.fendavan.sdk.http.request;

import com.fendavan.sdk.http.ContentType;

import java.util.Map;

public class PostRequest extends Request {

    public PostRequest(String url, Map<String, String> headers, ContentType contentType, String body) {
        super(url, RequestMethod.POST, headers, contentType, body);
    }
}
