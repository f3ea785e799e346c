package com.fendavan.sdk.promo;

import static com.fendavan.sdk.SdkStub.await;
import static org.junit.Assert.assertEquals;


import com.fendavan.sdk.SdkStub;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RokoPromoTest {

  private static ResponsePromo lookUp(String code) throws Exception {
    AtomicReference<ResponsePromo> found = new AtomicReference<>();
    RokoPromo.loadPromoDiscountWithPromoCode(code, new RokoPromo.CallbackDiscountLoaded() {
      @Override public void success(ResponsePromo promo) { found.set(promo); }
      @Override public void failure(ResponsePromo result) { found.set(result); }
    });
    return await(found);
  }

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
    assertEquals("failure code: 400", markUsed("RUN10"));
  }
}
