/*
 * Robolectric tests of the share sheet. One creates a link on the stub server and shows a
 * RokoShare with it, waits for the five channel pictures and picks the first channel. It then
 * checks the mail intent and the Shared event the server records, and builds a sheet for a content
 * id and waits for its scheme. The other shows a sheet, saves state and clears the dialog's static
 * savedObject map as a new process would start, then checks that the restored activity has no
 * sheet.
 */
package com.fendavan.sdk.share;

import static com.fendavan.sdk.SdkStub.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.fendavan.sdk.R;

import com.fendavan.sdk.SdkStub;
import com.fendavan.sdk.links.ResponseCreateLink;
import com.fendavan.sdk.links.RokoLinkType;
import com.fendavan.sdk.links.RokoLinks;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RokoShareTest {

  @SuppressWarnings("unchecked")
  private static Map<String, Object> sharedEvent() {
    synchronized (SdkStub.server().events) {
      for (Map<String, Object> event : SdkStub.server().events) {
        Map<String, Object> properties = (Map<String, Object>) event.get("properties");
        if ("_ROKO.Share.Shared".equals(event.get("name")) && "run-7".equals(properties.get("contentId"))) {
          return properties;
        }
      }
    }
    return null;
  }

  @Test
  public void shareSheetSharesContentWithACreatedLink() throws Exception {
    Application app = SdkStub.start();
    AtomicReference<ResponseCreateLink> created = new AtomicReference<>();
    RokoLinks.createLinkWithName("run-7", RokoLinkType.SHARE, "https://example.org/runs/7", RokoShareChannelType.EMAIL,
        null, null, new RokoLinks.CallbackCreateLink() {
          @Override public void success(ResponseCreateLink response) { created.set(response); }
          @Override public void failure(String str) { }
        });
    String link = await(created).data.link;
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    RokoShare share = new RokoShare("run-7");
    share.text = "My 10 km run";
    share.contentURL = link;
    share.show(activity);
    GridView[] grid = new GridView[1];
    // The dialog, its grid and the grid's adapter appear in stages, so each is checked for null
    // before the adapter count is used.
    await(() -> {
      RokoShareDialog dialog = (RokoShareDialog) activity.getFragmentManager().findFragmentByTag("roko_share");
      grid[0] = dialog == null || dialog.mChannelGridView == null ? null : dialog.mChannelGridView;
      return grid[0] != null && grid[0].getAdapter() != null;
    });
    assertEquals(5, grid[0].getAdapter().getCount());
    RokoShareDialog sheet = (RokoShareDialog) activity.getFragmentManager().findFragmentByTag("roko_share");
    assertEquals(View.VISIBLE, sheet.mBackground.getVisibility());
    // each channel shows its picture, which the server serves
    ImageView[] pictures = new ImageView[5];
    for (int i = 0; i < 5; i++) {
      // Views are built straight from the adapter, and each image loads asynchronously from the
      // server until every drawable is set.
      pictures[i] = grid[0].getAdapter().getView(i, null, grid[0]).findViewById(R.id.share_item_id);
    }
    await(() -> Arrays.stream(pictures).allMatch(picture -> picture.getDrawable() != null));
    // Position 0 is the first channel, which the assertions below expect to be email.
    grid[0].performItemClick(null, 0, 0);

    Intent chooser = shadowOf(app).getNextStartedActivity();
    // The started intent is a chooser; the actual ACTION_SENDTO mail intent rides in its
    // EXTRA_INTENT.
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    assertTrue(text, text.contains("My 10 km run") && text.contains(link));
    await(() -> sharedEvent() != null);
    assertEquals("_ROKO.DeepLink", sharedEvent().get("contentType"));
    assertEquals("email", sharedEvent().get("channelName"));

    // a sheet built for a content id loads its scheme
    RokoShareDialog built = RokoShareDialog.buildControllerWithContentId("run-8", app);
    assertEquals("run-8", built.shareManager.contentId);
    await(() -> built.shareManager.shareScheme != null);
  }

  @Test
  public void shareSheetRestoredInANewProcessGoesAway() throws Exception {
    SdkStub.start();
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    new RokoShare("run-9").show(controller.get());
    shadowOf(Looper.getMainLooper()).idle();
    Bundle state = new Bundle();
    controller.saveInstanceState(state);
    // a new process starts without the share managers that the old one kept
    Field saved = RokoShareDialog.class.getDeclaredField("savedObject");
    // The static map is private, so reflection opens it, and clearing it leaves the dialog in the
    // state a fresh process would have.
    saved.setAccessible(true);
    ((Map<?, ?>) saved.get(null)).clear();

    // After restoring from the bundle and idling, no fragment may remain under the roko_share tag.
    Activity restored = Robolectric.buildActivity(Activity.class).create(state).start().postCreate(state).resume().visible().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(restored.getFragmentManager().findFragmentByTag("roko_share"));
  }
}
