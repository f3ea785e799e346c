/*
 * Callback that receives the raw Response on both success and failure.
 */
package com.fendavan.sdk.http;

import com.fendavan.sdk.http.callbacks.Callback;

public interface ResponseCallback extends Callback<Response, Response> {
}
