/*
 * Holds a referral program's description, its discount and the referring user, along with text
 * renderings of them. The outer toString prints info and then discount, each only when set. Info
 * prints its name followed by its discount and reward descriptions.
 */
package com.fendavan.sdk.referrals;

public class ReferralProgram {
    public Info info;
    public Discount discount;
    public ReferredUser referringUser;

    public class Info {
        public String name;
        public DiscountDescription discount;
        public DiscountDescription reward;

        @Override
        public String toString() {

            String result = "name: " + this.name;

            if (this.discount != null) {
                result += "\n" + this.discount.toString();
            }
            if (this.reward != null) {
                result += "\n" + this.reward.toString();
            }

            return result;
        }

        /**
         * Describes one benefit; Info uses it for both the discount and the reward. Each field
         * goes on its own line, so an unset type with enabled true and value 10 prints as
         * "enabled: true\nvalue: 10.0\ntype: null".
         */
        public class DiscountDescription {
            public boolean enabled;
            public double value;
            public String type;

            @Override
            public String toString() {

                return "enabled: " + this.enabled +
                        "\nvalue: " + this.value +
                        "\ntype: " + this.type;
            }
        }
    }

    @Override
    public String toString() {

        // Starts empty, so a program with neither info nor discount prints as an empty string. The
        // discount part always gets a leading newline, even when info is absent.
        String result = "";

        if (this.info != null) {
            result += this.info.toString();
        }
        if (this.discount != null) {
            result += "\n" + this.discount.toString();
        }

        return result;
    }
}
