/*
 * Handle that lets a caller cancel a request it has started.
 */
package com.fendavan.sdk.http.callbacks;

public interface StopHandle {

    // Methods
    // ***************************************************************************************

    /**
     * Stops the request.
     */
    void stop();

}
