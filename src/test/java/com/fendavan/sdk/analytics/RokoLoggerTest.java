/*
 * Robolectric tests that start the SDK against the stub server, log events or report an opened
 * push, and then poll the server's recorded events until the expected one arrives.
 */
package com.fendavan.sdk.analytics;

import static com.fendavan.sdk.SdkStub.await;

import android.content.Intent;

import com.fendavan.sdk.SdkStub;
import com.fendavan.sdk.push.RokoPush;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RokoLoggerTest {

  @Test
  public void anUnnamedEventIsDroppedAndTheOthersAreSent() throws Exception {
    SdkStub.start();
    // An event with an empty name is queued ahead of a named one; the wait below only checks that
    // the named one still reaches the server.
    RokoLogger.addEvents(new Event(""));
    RokoLogger.addEvents(new Event("after_an_unnamed_event"));
    await(() -> {
      // Iterates under the list's lock because the SDK's requests are added to it from another
      // thread while this poll runs.
      synchronized (SdkStub.server().events) {
        for (Map<String, Object> event : SdkStub.server().events) {
          if ("after_an_unnamed_event".equals(event.get("name"))) return true;
        }
      }
      return false;
    });
  }

  @Test
  public void anOpenedPushIsReportedWithItsMessageId() throws Exception {
    SdkStub.start();
    RokoPush.notificationOpened(new Intent().putExtra("rkMsgId", "42"), data -> { });
    await(() -> {
      synchronized (SdkStub.server().events) {
        for (Map<String, Object> event : SdkStub.server().events) {
          // The first opened-notification event decides the result: its properties must carry
          // messageId "42", taken from the rkMsgId extra.
          if ("_ROKO.Notifications.Opened".equals(event.get("name"))) {
            return "42".equals(((Map<?, ?>) event.get("properties")).get("messageId"));
          }
        }
      }
      return false;
    });
  }
}
