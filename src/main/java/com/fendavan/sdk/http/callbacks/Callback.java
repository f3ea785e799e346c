/*
 * Generic callback with one method for a success result and one for a failure result.
 */
package com.fendavan.sdk.http.callbacks;

public interface Callback<SUCCESS, FAILURE> {

    // Methods
    // ***************************************************************************************

    public void success(SUCCESS response);
    public void failure(FAILURE response);



}
