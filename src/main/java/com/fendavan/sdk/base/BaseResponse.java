/*
 * Serializable holder for a status code string from the API, which toString prints as
 * "apiStatusCode: <value>".
 */
package com.fendavan.sdk.base;

import java.io.Serializable;

public class BaseResponse implements Serializable {

    private static final long serialVersionUID = -1266860407898070076L;

    public String apiStatusCode;
    
    @Override
    public String toString() {
        return "apiStatusCode: " + apiStatusCode;
    }

}
