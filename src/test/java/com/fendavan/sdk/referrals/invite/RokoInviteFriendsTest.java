/*
 * Robolectric test that signs a user in, opens the invite dialog on a plain activity and presses
 * its share button. It then checks that the share fragment lists the expected channels in order,
 * with one grid column per channel.
 */
package com.fendavan.sdk.referrals.invite;

import static com.fendavan.sdk.SdkStub.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.fendavan.sdk.R;
import com.fendavan.sdk.SdkStub;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.base.RokoReferralsChannel;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RokoInviteFriendsTest {

  /**
   * Returns the fragment only once it has a view, so the waits don't act on a fragment that is
   * added but not yet laid out.
   */
  private static Fragment shown(Activity activity, String tag) {
    Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
    return fragment != null && fragment.getView() != null ? fragment : null;
  }

  @Test
  public void inviteDialogSharesThroughTheListedChannels() throws Exception {
    Application app = SdkStub.start();
    AtomicReference<Response> signedIn = new AtomicReference<>();
    RokoAccount.setUser(app, "csilla", null, null, new ResponseCallback() {
      @Override public void success(Response response) { signedIn.set(response); }
      @Override public void failure(Response response) { }
    });
    await(signedIn);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    RokoInviteFriends.show(activity);
    await(() -> shown(activity, "roko_referrals_invite") != null);
    RokoInviteFriends invite = (RokoInviteFriends) shown(activity, "roko_referrals_invite");
    // Waits for the share button to become visible before asserting the invite label and clicking
    // it.
    await(() -> invite.shareButton.getVisibility() == View.VISIBLE);
    assertEquals("Invite contacts", invite.inviteButton.getText().toString());
    invite.shareButton.performClick();

    await(() -> shown(activity, "roko_referrals_share") != null);
    InviteFriendsShare share = (InviteFriendsShare) shown(activity, "roko_referrals_share");
    await(() -> share.mChannelGridView.getAdapter() != null);
    ListAdapter channels = share.mChannelGridView.getAdapter();
    // Channel types in the expected adapter order; the count must match too, so an extra or
    // missing channel fails.
    String[] types = {"email", "sms", "twitter", "facebook", "copy"};
    assertEquals(types.length, channels.getCount());
    for (int i = 0; i < types.length; i++) {
      assertEquals(types[i], ((RokoReferralsChannel) channels.getItem(i)).channelType);
    }
    // The grid has as many columns as channels, laying all five out in a single row.
    assertEquals(types.length, share.mChannelGridView.getNumColumns());
  }
}
