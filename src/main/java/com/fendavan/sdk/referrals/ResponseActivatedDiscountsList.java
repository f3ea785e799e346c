/*
 * The response listing discounts, where each Data holds the recipient and ambassador user ids,
 * value, type, limit, two flags, a creation date and its own objectId. toString prints the status
 * code followed by Arrays.deepToString of the array, which wraps the entries in brackets and
 * separates them with ", ".
 */
package com.fendavan.sdk.referrals;

import java.util.Arrays;

public class ResponseActivatedDiscountsList {

    public class Data {
        public class User {
            public long objectId;

            @Override
            public String toString() {
                return "objectId: " + this.objectId;
            }
        }

        public User user;
        public User ambassadorUser;
        public double value;
        public String type;
        public double limit;
        public boolean isRegistrationUser;
        public boolean canBeUsed;
        public String createDate;
        public long objectId;

        @Override
        public String toString() {

            // Users print first and only when present, so with both absent the text begins with
            // the "\nvalue:" line.
            String result = "";

            if (this.user != null) {
                result += this.user.toString();
            }
            if (this.ambassadorUser != null) {
                result += "\n" + this.ambassadorUser.toString();
            }

            result = result +
                    "\nvalue: " + this.value +
                    "\ntype: " + this.type +
                    "\nlimit: " + this.limit +
                    "\nisRegistrationUser: " + this.isRegistrationUser +
                    "\ncanBeUsed: " + this.canBeUsed +
                    "\ncreateDate: " + this.createDate +
                    "\nobjectId: " + this.objectId;

            return result;
        }
    }

    public String apiStatusCode;
    public Data[] data;

    @Override
    public String toString() {

        String result = "apiStatusCode: " + this.apiStatusCode;

        if (this.data != null) {
            // This is appended right after the status code with no separator, giving text of the
            // form "apiStatusCode: X[...]".
            result += Arrays.deepToString(this.data);
        }

        return result;
    }
}
