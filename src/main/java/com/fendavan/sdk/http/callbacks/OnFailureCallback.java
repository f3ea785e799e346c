/*
 * Single-method callback that receives only the failure result of an operation.
 */
package com.fendavan.sdk.http.callbacks;

public interface OnFailureCallback<FAILURE> {

    // Methods
    // ***************************************************************************************

    public void failure(FAILURE response);

}
