/*
 * The response to activating a referral code: a status code plus data.discount, whose objectId
 * identifies the activated discount. The status line prints first, and String.valueOf turns a
 * missing discount into "null".
 */
package com.fendavan.sdk.referrals;

public class ResponseActivatedDiscount {

    public class Discount {

        public class Data {
            public long objectId;

            @Override
            public String toString() {
                return "objectId: " + this.objectId;
            }
        }

        public Data discount;

        @Override
        public String toString() {
            return String.valueOf(this.discount);
        }
    }

    public String apiStatusCode;
    public Discount data;

    @Override
    public String toString() {

        String result = "apiStatusCode: " + this.apiStatusCode;

        if (this.data != null) {
            result += "\n" + this.data.toString();
        }

        return result;
    }
}
