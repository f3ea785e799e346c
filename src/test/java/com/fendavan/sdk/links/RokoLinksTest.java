/*
 * Robolectric test that creates a share link on the stub server and resolves it back through its
 * vanity link. It then sends an install-referrer broadcast carrying the link's id and checks that
 * the app's start screen opens with the link name.
 */
package com.fendavan.sdk.links;

import static com.fendavan.sdk.SdkStub.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fendavan.sdk.SdkStub;
import com.fendavan.sdk.share.RokoShareChannelType;

import hu.meldalio.futotars.activities.SplashActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RokoLinksTest {

  @Test
  public void createdLinkResolves() throws Exception {
    Application app = SdkStub.start();
    AtomicReference<ResponseCreateLink> created = new AtomicReference<>();
    RokoLinks.createLinkWithName("run-42", RokoLinkType.SHARE, "https://example.org/runs/42", RokoShareChannelType.EMAIL,
        null, null, new RokoLinks.CallbackCreateLink() {
          @Override public void success(ResponseCreateLink response) { created.set(response); }
          @Override public void failure(String str) { }
        });
    // await blocks until the success callback stores the response; a failure leaves it null, so
    // the wait runs out and its assertion fails.
    String link = await(created).data.link;

    AtomicReference<ResponseVanityLink> resolved = new AtomicReference<>();
    RokoLinks.getByVanityLinkCmd(app, link, new RokoLinks.CallbackVanityLink() {
      @Override public void success(ResponseVanityLink response) { resolved.set(response); }
      @Override public void failure(String response) { }
    });
    ResponseVanityLink.Data data = await(resolved).data;
    // String.valueOf lets the resolved id be compared as text with the created one.
    assertEquals(created.get().data.objectId, String.valueOf(data.objectId));
    assertEquals("run-42", data.name);
    assertEquals("share", data.linkType);
    assertEquals("email", data.channel.name);

    // the link installed the app: its install referrer opens the app's start screen
    app.sendBroadcast(new Intent(RokoLinks.INSTALL_REFERRER).putExtra("referrer", created.get().data.objectId));
    // peekNextStartedActivity only looks, so the following getNextStartedActivity still receives
    // the intent.
    await(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals("run-42", opened.getStringExtra("name"));
    // The intent is resolved through the package manager, so it has to match SplashActivity's
    // filter rather than name the class.
    assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
  }
}
