package com.fendavan.sdk.links;

import static com.fendavan.sdk.SdkStub.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.fendavan.sdk.SdkStub;
import com.fendavan.sdk.share.RokoShareChannelType;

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
    String link = await(created).data.link;

    AtomicReference<ResponseVanityLink> resolved = new AtomicReference<>();
    RokoLinks.getByVanityLinkCmd(app, link, new RokoLinks.CallbackVanityLink() {
      @Override public void success(ResponseVanityLink response) { resolved.set(response); }
      @Override public void failure(String response) { }
    });
    ResponseVanityLink.Data data = await(resolved).data;
    assertEquals(created.get().data.objectId, String.valueOf(data.objectId));
    assertEquals("run-42", data.name);
    assertEquals("share", data.linkType);
    assertEquals("email", data.channel.name);
  }
}
