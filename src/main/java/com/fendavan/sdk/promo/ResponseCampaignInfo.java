/*
 * Models a campaign lookup reply: the base response fields plus a data section with a promo code
 * and status, both appended to the text form.
 */
package com.fendavan.sdk.promo;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;

public class ResponseCampaignInfo extends BaseResponse {

    public Data data;

    @Override
    public String toString() {
        String result = super.toString();
        // With no data section the text is just the base response's.
        result += data != null
                ? "\n" + data.toString()
                : "";
        return result;
    }

    class Data extends BaseObject {
        public String promoCode;
        public String status;

        @Override
        public String toString() {
            return super.toString() + "\n" +
                    "promoCode: " + promoCode + "\n" +
                    "status: " + status;
        }
    }
}
