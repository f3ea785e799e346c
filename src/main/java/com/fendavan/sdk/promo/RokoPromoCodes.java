/*
 * Response whose data field is the list of the user's promo codes.
 */
package com.fendavan.sdk.promo;

import com.fendavan.sdk.base.BaseResponse;

import java.util.List;

/**
 * The user's promo codes.
 */
public class RokoPromoCodes extends BaseResponse {

    public List<RokoPromoCode> data;
}
