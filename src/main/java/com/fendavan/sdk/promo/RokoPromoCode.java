package com.fendavan.sdk.promo;

import com.fendavan.sdk.base.BaseObject;

/**
 * A promo code of the user (the same fields as a looked-up promo discount).
 */
public class RokoPromoCode extends BaseObject {

    public String promoCode;
    public String status;
    public String value;
    public String expiry;
}
