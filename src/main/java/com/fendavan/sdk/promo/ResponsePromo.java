package com.fendavan.sdk.promo;

import java.io.Serializable;

public class ResponsePromo implements Serializable {
    public String apiStatusCode;
    public Data data;

    /**
     * Fields are package-private, so code outside com.fendavan.sdk.promo cannot read them
     * directly.
     */
    public static class Data implements Serializable {
        String status;
        String value;
        String id;
        String promoCodeId;
        String promoCode;
        String expiry;
    }
}
