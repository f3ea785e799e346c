// Stand-in for the Facebook SDK's FacebookException (not served here; a plain sign-in stand-in).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
