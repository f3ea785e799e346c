/*
 * The response to completing a referral code: a status code plus the completed discount's id and
 * the referrer user's id. Every nested level implements Serializable, so the whole tree can be
 * written with Java serialization.
 */
package com.fendavan.sdk.referrals;

import java.io.Serializable;

public class ResponseCompletedDiscount implements Serializable {

    public class Data implements Serializable {

        public class Discount implements Serializable {
            public long objectId;

            @Override
            public String toString() {
                return "objectId: " + this.objectId;
            }
        }

        public class User implements Serializable {
            public long objectId;

            @Override
            public String toString() {
                return "objectId: " + this.objectId;
            }
        }

        public Discount discount;
        public User referrerUser;

        @Override
        public String toString() {

            // Both ids print as "objectId: n" and are appended in order, discount first, each only
            // when present. An empty Data yields an empty string.
            String result = "";

            if (this.discount != null) {
                result += this.discount.toString();
            }
            if (this.referrerUser != null) {
                result += this.referrerUser.toString();
            }

            return result;
        }
    }

    public String apiStatusCode;
    public Data data;

    @Override
    public String toString() {

        String result = "apiStatusCode: " + this.apiStatusCode;

        if (this.data != null) {
            result += "\n" + this.data.toString();
        }

        return result;
    }
}
