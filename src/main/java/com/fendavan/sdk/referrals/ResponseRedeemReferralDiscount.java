/*
 * A redemption response whose data is the ReferredUser, printed after the BaseResponse text.
 */
package com.fendavan.sdk.referrals;

import com.fendavan.sdk.base.BaseResponse;

public class ResponseRedeemReferralDiscount extends BaseResponse {

    public ReferredUser data;

    @Override
    public String toString() {
        return super.toString() + "\n" + this.data.toString();
    }
}
