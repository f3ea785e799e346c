/*
 * The response for a user's referral discount lookup. On top of the BaseResponse fields, data
 * carries a ReferralProgram and an errorMessage; RokoReferrals.loadInfo checks the message before
 * saving the program.
 */
package com.fendavan.sdk.referrals;

import com.fendavan.sdk.base.BaseResponse;

public class ResponseGetReferralDiscountInfo extends BaseResponse {

    public class Data {
        public ReferralProgram referralProgram;
        public String errorMessage;

        @Override
        public String toString() {

            String result = "";

            if (this.referralProgram != null) {
                result += this.referralProgram.toString();
            }

            result = result + "\nerrorMessage: " + this.errorMessage;

            return result;
        }
    }

    public Data data;

    @Override
    public String toString() {

        String result = "";

        if (this.data != null) {
            result += this.data.toString();
        }

        // The base rendering always comes first, followed by a newline even when data is null.
        return super.toString() + "\n" + result;
    }
}
