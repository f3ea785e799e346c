package com.fendavan.sdk.push.inapp;

/**
 * What InAppActivity loads: an overlay (/overlays) or a promo campaign (/promo/campaigns).
 */
public enum InAppType {
    TYPE_OVERLAY, TYPE_PROMO
}
