/*
 * A referred user entry with the date the discount was redeemed, which Gson reads and writes
 * through DateTypeAdapter. Each rendering ends with a newline.
 */
package com.fendavan.sdk.referrals;

import com.google.gson.annotations.JsonAdapter;
import com.fendavan.sdk.adapters.DateTypeAdapter;

import java.util.Date;

public class ReferredUser {
    public String userName;

    @JsonAdapter(DateTypeAdapter.class)
    public Date redeemDiscountDate;

    @Override
    public String toString() {
        return "Referred{" +
                "userName='" + userName + '\'' +
                ", redeemDiscountDate=" + redeemDiscountDate +
                '}' + "\n";
    }
}
