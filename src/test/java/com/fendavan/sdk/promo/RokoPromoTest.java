/*
 * Robolectric tests of promo codes against the stub server. In the first, a code is looked up and
 * marked used, and a second use is refused. In the second, a promo push is shown, and its tap
 * intent must open the in-app screen for its campaign.
 */
package com.fendavan.sdk.promo;

import static com.fendavan.sdk.SdkStub.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;


import com.fendavan.sdk.SdkStub;
import com.fendavan.sdk.push.PushNotificationHelper;
import com.fendavan.sdk.push.inapp.InAppActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RokoPromoTest {

  /**
   * Both callbacks store into one reference, so the result comes back whether the lookup succeeds
   * or fails, and the caller checks its status.
   */
  private static ResponsePromo lookUp(String code) throws Exception {
    AtomicReference<ResponsePromo> found = new AtomicReference<>();
    RokoPromo.loadPromoDiscountWithPromoCode(code, new RokoPromo.CallbackDiscountLoaded() {
      @Override public void success(ResponsePromo promo) { found.set(promo); }
      @Override public void failure(ResponsePromo result) { found.set(result); }
    });
    return await(found);
  }

  /**
   * Returns the success text and the failure text alike, so callers compare strings such as
   * "Success" or "failure code: 400".
   */
  private static String markUsed(String code) throws Exception {
    AtomicReference<String> result = new AtomicReference<>();
    RokoPromo.markPromoCodeAsUsed(code, 50, 5, RokoPromoDeliveryType.PUSH, new RokoPromo.CallbackPromoMarkedAsUsed() {
      @Override public void success(String status) { result.set(status); }
      @Override public void failure(String failure) { result.set(failure); }
    });
    return await(result);
  }

  @Test
  public void promoCodeIsLookedUpAndMarkedUsedOnce() throws Exception {
    SdkStub.start();
    ResponsePromo promo = lookUp("RUN10");
    assertEquals("active", promo.data.status);
    assertEquals("10", promo.data.value);

    assertEquals("Success", markUsed("RUN10"));
    assertEquals("used", lookUp("RUN10").data.status);
    // A code already marked used is refused on the second call with HTTP 400.
    assertEquals("failure code: 400", markUsed("RUN10"));
  }

  @Test
  public void promoPushOpensItsCampaign() throws Exception {
    Application app = SdkStub.start();
    Bundle push = new Bundle();
    push.putString("rkMsgId", "7");
    push.putString("message", "10% off your next race");
    push.putString("promoCampaignId", "5");
    PushNotificationHelper.showDefaultNotification(app, push);
    // The notification is found under id 7, the same value as the push's rkMsgId.
    Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
    // The saved intent is the one wrapped by the notification's content PendingIntent, which is
    // what a tap would start.
    Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(new ComponentName(app, InAppActivity.class), opened.getComponent());
    assertEquals("5", opened.getStringExtra("_id"));
  }
}
