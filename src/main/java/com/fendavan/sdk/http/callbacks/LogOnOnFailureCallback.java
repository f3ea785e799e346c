/*
 * Failure callback for Response objects that writes the status code and body to the Android error
 * log, under a tag chosen by the caller.
 */
package com.fendavan.sdk.http.callbacks;

import android.util.Log;

import com.fendavan.sdk.http.Response;

public class LogOnOnFailureCallback implements OnFailureCallback<Response> {



    // Fields
    // ***************************************************************************************


    private final String tag;


    // Constructor
    // ***************************************************************************************

    public LogOnOnFailureCallback(String tag) {
        super();
        this.tag = tag;
    }


    // Override methods
    // ***************************************************************************************

    @Override
    public void failure(Response response) {
        // String concatenation prints a null body as the text null.
        Log.e(tag, "Failure [code: " + response.code + "] " + response.body);
    }

}
