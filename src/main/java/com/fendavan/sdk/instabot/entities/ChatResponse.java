/*
 * Response envelope carrying one started chat in its data field.
 */
package com.fendavan.sdk.instabot.entities;

import com.fendavan.sdk.base.BaseResponse;

public class ChatResponse extends BaseResponse {

    public Chat data;
}
