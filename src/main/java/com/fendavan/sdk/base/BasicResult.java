/*
 * Serializable API result holding a status code and a status message.
 */
package com.fendavan.sdk.base;

import java.io.Serializable;

public class BasicResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public String apiStatusCode;
    public String apiStatusMessage;

    public static String SUCCESS = "Success";

    /**
     * Case-insensitive match against SUCCESS, with SUCCESS as the receiver, so a null code gives
     * false.
     */
    public boolean isSuccess() {
        return SUCCESS.equalsIgnoreCase(apiStatusCode);
    }

}
