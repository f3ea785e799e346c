/*
 * Robolectric test of the referral flow on the stub server. One user signs up, gets a referral
 * code and logs out, then a second user signs up with that code. The second user looks up,
 * activates, loads and redeems the discount. Finally, the share sheet built for referrals must
 * share the logged-in user's own code.
 */
package com.fendavan.sdk.referrals;

import static com.fendavan.sdk.SdkStub.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.fendavan.sdk.SdkStub;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.share.RokoShareDialog;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RokoReferralsTest {

  /**
   * Waits for either callback, so a failed sign-in still returns and shows up only in later
   * assertions.
   */
  private static void setUser(Application app, String name, String referralCode) throws Exception {
    AtomicReference<Response> done = new AtomicReference<>();
    RokoAccount.setUser(app, name, referralCode, null, new ResponseCallback() {
      @Override public void success(Response response) { done.set(response); }
      @Override public void failure(Response response) { done.set(response); }
    });
    await(done);
  }

  /** The HTTP status of redeeming the discount, issuing the referrer's reward. */
  private static int redeem(long discountId) throws Exception {
    AtomicReference<Integer> status = new AtomicReference<>();
    RokoReferrals.redeemReferralDiscount(discountId, true, new RokoReferrals.OnRedeemReferralDiscount() {
      @Override public void success(BaseResponse response) { status.set(200); }
      @Override public void failure(Response response) { status.set(response.code); }
    });
    return await(status);
  }

  @Test
  public void referralCodeIsLookedUpActivatedAndRedeemedWithItsDiscount() throws Exception {
    Application app = SdkStub.start();
    setUser(app, "anna", null);
    String code = RokoAccount.getLoginUser().referralCode;
    assertNotNull(code);
    AtomicReference<Response> out = new AtomicReference<>();
    // Only success sets the reference, so a failed logout makes the wait below run out.
    RokoAccount.logout(new ResponseCallback() {
      @Override public void success(Response response) { out.set(response); }
      @Override public void failure(Response response) { }
    });
    await(out);
    // bela signs up with anna's code, which makes anna the referring user checked after redeeming.
    setUser(app, "bela", code);

    AtomicReference<ResponseDiscount> lookup = new AtomicReference<>();
    RokoReferrals.loadDiscountInfoWithCode(code, new RokoReferrals.OnLoadDiscountInfoWithCode() {
      @Override public void success(ResponseDiscount response) { lookup.set(response); }
      @Override public void failure(String response) { }
    });
    // The third argument is the delta, so the discount value must equal 15 exactly.
    assertEquals(15, await(lookup).data.recipientDiscount.discountValue, 0);

    AtomicReference<ResponseActivatedDiscount> activated = new AtomicReference<>();
    RokoReferrals.activateDiscountWithCode(code, new RokoReferrals.OnActivateDiscountWithCode() {
      @Override public void success(ResponseActivatedDiscount response) { activated.set(response); }
      @Override public void failure(String response) { }
    });
    long discountId = await(activated).data.discount.objectId;

    AtomicReference<ResponseGetReferralDiscountInfo> info = new AtomicReference<>();
    // After this call the discount is read from the login user's referralProgram, not from the
    // response.
    RokoReferrals.loadInfo(code, true, true, new RokoReferrals.OnGetReferralDiscountInfo() {
      @Override public void success(ResponseGetReferralDiscountInfo response) { info.set(response); }
      @Override public void failure(Response response) { }
    });
    await(info);
    Discount discount = RokoAccount.getLoginUser().referralProgram.discount;
    assertEquals(discountId, discount.objectId);
    assertEquals(15, discount.value, 0);

    // The first redemption succeeds and fills referringUser; repeating it with the same id is
    // refused.
    assertEquals(200, redeem(discountId));
    assertEquals("anna", RokoAccount.getLoginUser().referralProgram.referringUser.userName);
    assertEquals(400, redeem(discountId));

    // the referral share sheet shares the user's own code and loads its scheme
    RokoShareDialog sheet = RokoShareDialog.buildReferralShareController(app);
    // The sheet's content id must be the current user's code, and its scheme arrives
    // asynchronously, hence the wait.
    assertEquals(RokoAccount.getLoginUser().referralCode, sheet.shareManager.contentId);
    await(() -> sheet.shareManager.shareScheme != null);
  }
}
