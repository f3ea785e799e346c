/*
 * HTTP verbs. RokoHttp passes name() to setRequestMethod, so the constants must keep the standard
 * spellings.
 */
package com.fendavan.sdk.http.request;

public enum RequestMethod {
    GET, POST, PUT, DELETE
}
