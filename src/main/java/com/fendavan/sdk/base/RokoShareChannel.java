package com.fendavan.sdk.base;

/**
 * A share channel (email, sms, twitter, facebook) with its texts and image.
 */
public class RokoShareChannel extends RokoReferralsChannel {
}
