/*
 * Lookup result for a vanity URL. Its data carries the link's name, link type, referral and promo
 * codes, and the channel the link belongs to.
 */
package com.fendavan.sdk.links;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;

/**
 * A deep link looked up by its vanity URL.
 */
public class ResponseVanityLink extends BaseResponse {

    public Data data;

    public static class Data extends BaseObject {
        public String name;
        public String linkType;
        public String referralCode;
        public String promoCode;
        public Channel channel;
    }

    public static class Channel {
        public String name;
    }
}
