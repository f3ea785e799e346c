/*
 * Client calls for the promo service. Each static method builds an endpoint URL from the
 * configured API base URL, sends it through RokoHttp, and reports to a callback that may be null,
 * in which case the reply is not parsed. Success bodies are parsed with Json.parse into response
 * models; marking a code as used also records an analytics event before the callback. On failure,
 * callers get a message, a parsed body or the raw response, depending on the method.
 */
package com.fendavan.sdk.promo;

import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.json.Json;

import java.util.HashMap;
import java.util.List;

public class RokoPromo {

    /**
     * The second placeholder is a path suffix; loadUserPromoCodes passes an empty string, giving
     * "<apiUrl>/promo/promoCodes".
     */
    private static final String API_PROMO_PROMO_CODES = "%s/promo/promoCodes%s";
    private static final String API_PROMO_DISCOUNT = "%s/promo/discounts/%s";
    private static final String API_PROMO_SET_USED = "%s/promo/discounts/%s/setUsedCmd";
    /**
     * %d takes the long campaign id, so 42 yields "<apiUrl>/promo/campaigns/42".
     */
    private static final String API_LOAD_PROMO_CAMPAIGN_INFO = "%s/promo/campaigns/%d";

    public static void markPromoCodeAsUsed(final String promoCode, final double valueOfPurchase, final double valueOfDiscount, final RokoPromoDeliveryType deliveryType, final CallbackPromoMarkedAsUsed callback) {
        String url = String.format(API_PROMO_SET_USED, RokoMobi.getSettings().apiUrl, promoCode);

        Log.i("markPromoCodeAsUsed", "url: " + url);

        HashMap<String, String> headers = new HashMap<>();
        // Posts an empty body with no extra headers; the purchase and discount values go only into
        // the analytics event below.
        RokoHttp.POST(url, headers, "", new ResponseCallback() {
            @Override
            public void success(Response response) {

                Log.i("markPromoCodeAsUsed", "success: " + response.body);

                // Recorded only on success and before the callback; deliveryType must be non-null,
                // or its toString call throws here.
                RokoLogger.addEvents(new Event("_ROKO.Promo.Used")
                        .set("promoCode", promoCode)
                        .set("valueOfPurchase", valueOfPurchase)
                        .set("valueOfDiscount", valueOfDiscount)
                        .set("deliveryType", deliveryType.toString()));

                if (callback != null) {
                    // Only the API status code of the parsed body reaches the caller.
                    BaseResponse result = Json.parse(response.body, BaseResponse.class);
                    callback.success(result.apiStatusCode);
                }
            }

            @Override
            public void failure(Response response) {
                Log.i("markPromoCodeAsUsed", "failure code: " + response.code + "\nresponse: " + response.body);
                // The caller gets just the HTTP code as text, e.g. "failure code: 404", not the
                // body.
                if (callback != null)
                    callback.failure("failure code: " + response.code);
            }
        });
    }

    public static void loadPromoDiscountWithPromoCode(String promoCode, final CallbackDiscountLoaded callback) {
        String url = String.format(API_PROMO_DISCOUNT, RokoMobi.getSettings().apiUrl, promoCode);
        HashMap<String, String> headers = new HashMap<>();
        RokoHttp.GET(url, headers, new ResponseCallback() {
            @Override
            public void success(Response response) {
                Log.i("loadPromoDiscount", "success: " + response.body);
                if (callback != null) {
                    ResponsePromo result = Json.parse(response.body, ResponsePromo.class);
                    callback.success(result);
                }
            }

            @Override
            public void failure(Response response) {
                Log.i("loadPromoDiscount", "failure code: " + response.code + "\nresponse: " + response.body);
                if (callback != null) {
                    // The error body is parsed as a ResponsePromo so the caller can read its
                    // status code; an empty body makes Gson return null, so failure may receive
                    // null.
                    ResponsePromo result = Json.parse(response.body, ResponsePromo.class);
                    callback.failure(result);
                }
            }
        });
    }

    public static void loadUserPromoCodes(final CallbackPromoCodes callbackPromoCodes) {
        String url = String.format(API_PROMO_PROMO_CODES, RokoMobi.getSettings().apiUrl, "");

        // Uses the GET overload that takes no header map.
        RokoHttp.GET(url, new ResponseCallback() {
            @Override
            public void success(Response response) {
                if (callbackPromoCodes != null) {
                    RokoPromoCodes result = Json.parse(response.body, RokoPromoCodes.class);
                    // Passes on only the code list held in the data field of the parsed
                    // RokoPromoCodes.
                    callbackPromoCodes.success(result.data);
                }
            }

            @Override
            public void failure(Response response) {

                if (callbackPromoCodes != null) {
                    callbackPromoCodes.failure("failure code: " + response.code);
                }
            }
        });
    }

    public static void loadPromoCampaignInfo(long campaignId, final CallbackLoadPromoCampaignInfo callback) {
        String url = String.format(API_LOAD_PROMO_CAMPAIGN_INFO, RokoMobi.getSettings().apiUrl, campaignId);

        RokoHttp.GET(url, new ResponseCallback() {
            @Override
            public void success(Response response) {
                if (callback != null) {
                    ResponseCampaignInfo result = Json.parse(response.body, ResponseCampaignInfo.class);
                    callback.success(result);
                }
            }

            @Override
            public void failure(Response response) {

                if (callback != null) {
                    // Hands over the raw HTTP response, leaving the caller to read its code and
                    // body.
                    callback.failure(response);
                }
            }
        });
    }

    public interface CallbackDiscountLoaded {
        void success(ResponsePromo promo);

        void failure(ResponsePromo result);
    }

    /**
     * success receives the server's apiStatusCode string; failure receives a text message with the
     * HTTP code.
     */
    public interface CallbackPromoMarkedAsUsed {
        void success(String status);

        void failure(String result);
    }

    public interface CallbackPromoCodes {
        void success(List<RokoPromoCode> codes);

        void failure(String result);
    }

    public interface CallbackLoadPromoCampaignInfo {
        void success(ResponseCampaignInfo result);

        void failure(Response result);
    }
}
