/*
 * The response describing a referral code's incentive: whether it is active, its name and
 * activation date, the referrer's id, and two Discount records, one for the recipient and one for
 * the referral side. Each toString prints labeled lines from top to bottom and skips only the
 * nested objects that are absent.
 */
package com.fendavan.sdk.referrals;

public class ResponseDiscount {

    public class Data {

        public class Discount {
            public boolean isDiscountEnabled;
            public double discountValue;
            public String discountType;
            public double limit;

            @Override
            public String toString() {

                return "isDiscountEnabled: " + this.isDiscountEnabled +
                        "\ndiscountValue: " + this.discountValue +
                        "\ndiscountType: " + this.discountType +
                        "\nlimit: " + this.limit;
            }
        }

        public class User {
            public long objectId;

            @Override
            public String toString() {
                return "objectId:" + this.objectId;
            }
        }

        public boolean isIncentiveActive;
        public Discount recipientDiscount;
        public Discount referralDiscount;
        public String incentiveName;
        public User referrerUser;
        public String incentiveActivateDate;

        @Override
        public String toString() {

            // The recipient discount is printed before the referral discount. Both use the same
            // labels, so order is the only way to tell them apart in the output. The activation
            // date is printed after the nested parts even when null, showing as
            // "incentiveActivateDate: null".
            String result = "isIncentiveActive: " + this.isIncentiveActive +
                    "\nincentiveName: " + this.incentiveName;

            if (this.recipientDiscount != null) {
                result += "\n" + this.recipientDiscount.toString();
            }
            if (this.referralDiscount != null) {
                result += "\n" + this.referralDiscount.toString();
            }
            if (this.referrerUser != null) {
                result += "\n" + this.referrerUser.toString();
            }

            result = result + "\nincentiveActivateDate: " + this.incentiveActivateDate;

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
