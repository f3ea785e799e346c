/*
 * Unchecked exception RokoShare throws when sharing is attempted with an empty contentId.
 */
package com.fendavan.sdk.share;

public class RokoNoContentIdException extends RuntimeException{
    public RokoNoContentIdException(){}
    public RokoNoContentIdException(String detailMessage) {
        super(detailMessage);
    }
}
