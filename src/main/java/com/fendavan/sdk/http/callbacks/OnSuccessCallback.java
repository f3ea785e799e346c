/*
 * Single-method callback that receives only the success result of an operation.
 */
package com.fendavan.sdk.http.callbacks;

public interface OnSuccessCallback<SUCCESS> {

    // Methods
    // ***************************************************************************************

    public void success(SUCCESS response);


}
