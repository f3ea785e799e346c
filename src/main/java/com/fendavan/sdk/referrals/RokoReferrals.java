/*
 * Static entry points for the referral endpoints. Each public method builds a request through a
 * lazily created ReferralAPI client and subscribes the caller's callback. Two of them, loadInfo
 * and the three-argument redeemReferralDiscount, also update the logged-in account on success.
 * loadReferralDiscountsList, markReferralDiscountAsUsed and the three code methods turn a failed
 * Response into a "failure code: N" string; the user-session methods pass the Response through
 * unchanged.
 */
package com.fendavan.sdk.referrals;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.http.Call;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.annotations.GET;
import com.fendavan.sdk.http.annotations.POST;
import com.fendavan.sdk.http.annotations.Path;
import com.fendavan.sdk.http.callbacks.Callback;
import com.fendavan.sdk.http.callbacks.OnFailureCallback;
import com.fendavan.sdk.http.callbacks.OnSuccessCallback;

public class RokoReferrals {

    /**
     * The shared client: null until client() first runs, then reused for every request.
     */
    private static ReferralAPI referralAPI;

    /**
     * If callback is null, the Call is still built but nothing subscribes to it. A failure is
     * reported as text, so a code of 404 reaches the caller as "failure code: 404".
     */
    public static void loadReferralDiscountsList(final OnLoadReferralDiscountsList callback) {
        Call<ResponseActivatedDiscountsList, Response> call = RokoReferrals.client().loadReferralDiscountsList();
        if (callback != null) {
            call.subscribe(new Callback<ResponseActivatedDiscountsList, Response>() {
                public void success(final ResponseActivatedDiscountsList data) {
                    callback.success(data);
                }

                public void failure(final Response failure) {
                    callback.failure("failure code: " + failure.code);
                }
            });
        }
    }

    /**
     * Posts setUsedCmd for discount ID. The failure is flattened to a string because
     * OnMarkReferralDiscountAsUsed declares String as its failure type.
     */
    public static void markReferralDiscountAsUsed(final long ID, final OnMarkReferralDiscountAsUsed callback) {
        Call<BaseResponse, Response> call = RokoReferrals.client().markReferralDiscountAsUsed(ID);
        if (callback != null) {
            call.subscribe(new Callback<BaseResponse, Response>() {
                public void success(final BaseResponse data) {
                    callback.success(data);
                }

                public void failure(final Response failure) {
                    callback.failure("failure code: " + failure.code);
                }
            });
        }
    }

    /**
     * Reads a code's discount with a GET. Activation and completion below instead POST commands
     * under the same code path.
     */
    public static void loadDiscountInfoWithCode(final String code, final OnLoadDiscountInfoWithCode callback) {
        Call<ResponseDiscount, Response> call = RokoReferrals.client().loadDiscountInfoWithCode(code);
        if (callback != null) {
            call.subscribe(new Callback<ResponseDiscount, Response>() {
                public void success(final ResponseDiscount data) {
                    callback.success(data);
                }

                public void failure(final Response failure) {
                    callback.failure("failure code: " + failure.code);
                }
            });
        }
    }

    /**
     * Activates the discount behind a code. On success the response's data.discount.objectId names
     * the new discount.
     */
    public static void activateDiscountWithCode(final String code, final OnActivateDiscountWithCode callback) {
        Call<ResponseActivatedDiscount, Response> call = RokoReferrals.client().activateDiscountWithCode(code);
        if (callback != null) {
            call.subscribe(new Callback<ResponseActivatedDiscount, Response>() {
                public void success(final ResponseActivatedDiscount redeemReferralDiscount) {
                    callback.success(redeemReferralDiscount);
                }

                public void failure(final Response failure) {
                    callback.failure("failure code: " + failure.code);
                }
            });
        }
    }

    /**
     * Completes the referral for a code. The response carries the completed discount's id and the
     * referrer's id.
     */
    public static void completeDiscountWithCode(final String code, final OnCompleteDiscountWithCode callback) {
        Call<ResponseCompletedDiscount, Response> call = RokoReferrals.client().completeDiscountWithCode(code);
        if (callback != null) {
            call.subscribe(new Callback<ResponseCompletedDiscount, Response>() {
                public void success(final ResponseCompletedDiscount data) {
                    callback.success(data);
                }

                public void failure(final Response failure) {
                    callback.failure("failure code: " + failure.code);
                }
            });
        }
    }

    /**
     * Fetches the user's discount for a code, filtered by activeOnly and unusedOnly. Unlike the
     * code methods above, the failure Response is passed through as is.
     */
    public static void loadInfo(final String code, boolean activeOnly, boolean unusedOnly, final OnGetReferralDiscountInfo callback) {
        Call<ResponseGetReferralDiscountInfo, Response> call = RokoReferrals.client().loadInfo(code, activeOnly, unusedOnly);
        if (callback != null) {
            call.subscribe(new Callback<ResponseGetReferralDiscountInfo, Response>() {
                public void success(final ResponseGetReferralDiscountInfo data) {
                    // Only a response with no errorMessage replaces the login user's
                    // referralProgram. The response's data object is read without a check, so this
                    // path expects the server to always send it. The account is updated before the
                    // caller's callback runs.
                    if (data.data.errorMessage == null) {
                        RokoAccount.getLoginUser(RokoMobi.getInstance().getApplicationContext()).referralProgram = data.data.referralProgram;
                    }
                    callback.success(data);
                }

                public void failure(final Response failure) {
                    callback.failure(failure);
                }
            });
        }
    }

    /**
     * Redeems discount ID with issueReward fixed to false. It registers separate success and
     * failure handlers rather than one Callback, and unlike the three-argument overload it does
     * not store the referring user on the account.
     */
    public static void redeemReferralDiscount(final long ID, final OnRedeemReferralDiscount callback) {
        Call<ResponseRedeemReferralDiscount, Response> call = RokoReferrals.client().redeemReferralDiscount(ID, false);
        if (callback != null) {
            call.onSuccess(new OnSuccessCallback<ResponseRedeemReferralDiscount>() {
                @Override
                public void success(final ResponseRedeemReferralDiscount event) {
                    callback.success(event);
                }
            }).onFailure(new OnFailureCallback<Response>() {
                @Override
                public void failure(final Response event) {
                    callback.failure(event);
                }
            });
        }
    }

    /**
     * Redeems discount ID and passes issueReward to the server as the hasReward query value. It
     * subscribes even when callback is null, so the account update below still runs on success.
     */
    public static void redeemReferralDiscount(final long ID, boolean issueReward, final OnRedeemReferralDiscount callback) {
        Call<ResponseRedeemReferralDiscount, Response> call = RokoReferrals.client().redeemReferralDiscount(ID, issueReward);
        call.subscribe(new Callback<ResponseRedeemReferralDiscount, Response>() {
            public void success(final ResponseRedeemReferralDiscount event) {
                // Saves the returned ReferredUser through RokoAccount before the caller's callback
                // is invoked.
                RokoAccount.saveReferringUser(RokoMobi.getInstance(), event.data);
                if (callback != null) {
                    callback.success(event);
                }
            }

            public void failure(final Response event) {
                if (callback != null) {
                    callback.failure(event);
                }
            }
        });
    }

    /**
     * Pages through referred users: offset is sent as the skip query value and totalCount as
     * getTotalCount, and the callback is subscribed directly.
     */
    public static void referredUsersList(int limit, int offset, boolean totalCount, OnLoadReferredUsersList callback) {
        client().loadReferredUsers(limit, offset, totalCount)
                .subscribe(callback);
    }

    /**
     * Same as the full overload with totalCount false.
     */
    public static void referredUsersList(int limit, int offset, OnLoadReferredUsersList callback) {
        referredUsersList(limit, offset, false, callback);
    }

    /**
     * Starts from offset 0 without asking for a total count.
     */
    public static void referredUsersList(int limit, OnLoadReferredUsersList callback) {
        referredUsersList(limit, 0, false, callback);
    }

    /**
     * With no paging arguments, asks for up to Integer.MAX_VALUE - 1 (2147483646) users from
     * offset 0 in a single page.
     */
    public static void referredUsersList(OnLoadReferredUsersList callback) {
        referredUsersList(Integer.MAX_VALUE - 1, 0, false, callback);
    }

    /**
     * Asks the server to issue the reward tied to a recipient's discount id; the raw Response
     * reaches the callback on failure.
     */
    public static void issueReferralReward(long recipientDiscountID, OnIssueReferralReward callback) {
        client().issueReferralReward(recipientDiscountID)
                .subscribe(callback);
    }

    /**
     * Lists the user's rewards using the same activeOnly and unusedOnly filters as loadInfo.
     */
    public static void loadReferralRewardList(boolean activeOnly, boolean unusedOnly, OnGetReferralRewardList callback) {
        client().loadReferralRewardList(activeOnly, unusedOnly)
                .subscribe(callback);
    }

    /**
     * Redeems one reward by its objectId.
     */
    public static void redeemReferralReward(long rewardObjectId, OnRedeemReferralReward callback) {
        client().redeemReferralReward(rewardObjectId)
                .subscribe(callback);
    }

    /**
     * Builds the client from RokoMobi.getSettings().apiUrl on the first call only. A later change
     * to apiUrl is not seen by the cached client.
     */
    private static ReferralAPI client() {
        if (RokoReferrals.referralAPI == null) {
            RokoReferrals.referralAPI = RokoHttp.client(RokoMobi.getSettings().apiUrl, ReferralAPI.class);
        }
        return RokoReferrals.referralAPI;
    }

    /**
     * The six interfaces down to OnGetReferralDiscountInfo keep the raw Response as their failure
     * value. The five after them receive the formatted failure string.
     */
    public interface OnRedeemReferralReward extends Callback<BaseResponse, Response> {
    }

    public interface OnGetReferralRewardList extends Callback<ResponseGetReferralRewardList, Response> {
    }

    public interface OnIssueReferralReward extends Callback<BaseResponse, Response> {
    }

    public interface OnLoadReferredUsersList extends Callback<ResponseReferredUsersList, Response> {
    }

    public interface OnRedeemReferralDiscount extends Callback<BaseResponse, Response> {
    }

    public interface OnGetReferralDiscountInfo extends Callback<ResponseGetReferralDiscountInfo, Response> {
    }

    public interface OnCompleteDiscountWithCode extends Callback<ResponseCompletedDiscount, String> {
    }

    public interface OnActivateDiscountWithCode extends Callback<ResponseActivatedDiscount, String> {
    }

    public interface OnLoadDiscountInfoWithCode extends Callback<ResponseDiscount, String> {
    }

    public interface OnLoadReferralDiscountsList extends Callback<ResponseActivatedDiscountsList, String> {
    }

    public interface OnMarkReferralDiscountAsUsed extends Callback<BaseResponse, String> {
    }

    private interface ReferralAPI {

        @GET("/referrals/discounts")
        Call<ResponseActivatedDiscountsList, Response> loadReferralDiscountsList();

        @POST("/referrals/discounts/{discountId}/setUsedCmd")
        Call<BaseResponse, Response> markReferralDiscountAsUsed(@Path("discountId") long ID);

        @GET("/referrals/referralCodes/{code}")
        Call<ResponseDiscount, Response> loadDiscountInfoWithCode(@Path("code") String code);

        @POST("/referrals/referralCodes/{code}/activateReferralCmd")
        Call<ResponseActivatedDiscount, Response> activateDiscountWithCode(@Path("code") String code);

        @POST("/referrals/referralCodes/{code}/completeReferralCmd")
        Call<ResponseCompletedDiscount, Response> completeDiscountWithCode(@Path("code") String code);

        /**
         * A POST whose three arguments travel only in the query string.
         */
        @POST("/usersession/user/referral/getDiscountCmd?referralCode={code}&activeOnly={activeOnly}&unusedOnly={unusedOnly}")
        Call<ResponseGetReferralDiscountInfo, Response> loadInfo(@Path("code") String code,
                                                                 @Path("activeOnly") boolean activeOnly,
                                                                 @Path("unusedOnly") boolean unusedOnly);

        @POST("/usersession/user/referral/discounts/{discountId}/redeemDiscountCmd?issueReward={hasReward}")
        Call<ResponseRedeemReferralDiscount, Response> redeemReferralDiscount(@Path("discountId") long ID, @Path("hasReward") boolean issueReward);

        /**
         * The limit, skip and getTotalCount values come straight from referredUsersList's
         * overloads.
         */
        @GET("/usersession/user/referral/users?limit={limit}&skip={skip}&getTotalCount={totalCount}")
        Call<ResponseReferredUsersList, Response> loadReferredUsers(@Path("limit") int limit, @Path("skip") int offset, @Path("totalCount") boolean totalCount);

        @POST("/usersession/user/referral/discounts/{discountId}/issueRewardCmd")
        Call<BaseResponse, Response> issueReferralReward(@Path("discountId") long recipientDiscountID);

        @GET("/usersession/user/referral/rewards/?activeOnly={activeOnly}&unusedOnly={unusedOnly}")
        Call<ResponseGetReferralRewardList, Response> loadReferralRewardList(@Path("activeOnly") boolean activeOnly,
                                                                             @Path("unusedOnly") boolean unusedOnly);

        @POST("/usersession/user/referral/rewards/{rewardId}/redeemRewardCmd")
        Call<BaseResponse, Response> redeemReferralReward(@Path("rewardId") long rewardObjectId);
    }
}
