package com.fendavan.sdk.referrals;

import com.fendavan.sdk.base.BaseResponse;

import java.util.Arrays;

/**
 * The rewards of the referring user: discounts earned by the users that were referred.
 */
public class ResponseGetReferralRewardList extends BaseResponse {

    public Discount[] data;

    @Override
    public String toString() {
        return super.toString() + "\n" + Arrays.toString(data);
    }
}
