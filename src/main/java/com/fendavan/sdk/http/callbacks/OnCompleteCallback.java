/*
 * Single-method callback that receives a Response when a request finishes, without separating
 * success from failure.
 */
package com.fendavan.sdk.http.callbacks;

import com.fendavan.sdk.http.Response;

public interface OnCompleteCallback {

    // Methods
    // ***************************************************************************************

    public void onComplete(Response response);
}
