/*
 * Content-Type header values that RokoHttp can put on a request body.
 */
package com.fendavan.sdk.http;

public enum ContentType {
    APPLICATION_JSON("application/json; charset=utf-8");

    public final String value;

    ContentType(String value) {
        this.value = value;
    }
}
