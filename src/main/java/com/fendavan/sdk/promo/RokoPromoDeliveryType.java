package com.fendavan.sdk.promo;

/**
 * How the promo code reached the user, logged with its use.
 */
public enum RokoPromoDeliveryType {
    PUSH, IN_APP, LINK
}
