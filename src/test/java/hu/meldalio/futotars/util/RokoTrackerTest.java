/*
 * Drives RokoTracker against the stub server's SDK API. When the version config enables the
 * "Instabot" component, configure starts an SDK session, and a training count report sends the
 * milestone event. The seeded event action for that milestone then opens the in-app overlay with
 * its message. With an empty component list, no milestone is recorded in the SDK's preferences.
 * The helpers build a VersionConfig from a JSON array of components and search the events the stub
 * server has collected.
 */
package hu.meldalio.futotars.util;

import static com.fendavan.sdk.SdkStub.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.push.inapp.InAppActivity;
import com.google.gson.Gson;

import hu.meldalio.futotars.util.component.VersionConfig;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SdkApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RokoTrackerTest {

  /**
   * Wraps the array in a roko_components object and parses it with Gson, so config("[]") yields an
   * empty component list.
   */
  private static VersionConfig config(String components) {
    return new Gson().fromJson("{\"roko_components\":" + components + "}", VersionConfig.class);
  }

  private static boolean received(String event) {
    // Iterates under the list's own monitor, so that writers synchronizing on the same list can't
    // change it mid-loop.
    synchronized (SdkApi.served.events) {
      for (Map<String, Object> e : SdkApi.served.events) {
        if (event.equals(e.get("name"))) return true;
      }
    }
    return false;
  }

  @Test
  public void enabledSdkStartsSendsMilestonesAndShowsTheInApp() throws Exception {
    StubServer.ensureStarted();
    Application app = RuntimeEnvironment.getApplication();
    // The SDK's preferences get the stub server's address and a token before the tracker is
    // created and configured, so the SDK's requests go to the stub.
    app.getSharedPreferences("_RokoMobi", Context.MODE_PRIVATE).edit()
        .putString("apiUrl", StubServer.BASE_URL + "sdk").putString("apiToken", "futotars-test").commit();
    RokoTracker tracker = new RokoTracker(app);

    tracker.configure(app, config("[\"Instabot\"]"));
    final String device = RokoMobi.getSettings().getDeviceId();
    // Waits until the SDK's session id matches the one the server stored for this device and the
    // event actions have arrived. A report made earlier could find no action to open the overlay.
    await(() -> RokoMobi.getSettings().getSessionId().equals(SdkApi.served.sessionsByDevice.get(device))
        && !RokoMobi.getSettings().eventActionList.isEmpty());

    // A count of 12 has passed the 10 milestone, so the event expected below is training_count_10.
    tracker.reportTrainingCount(app, 12);
    // Besides the milestone and the SDK's init event, this waits for an activity start, which is
    // the overlay the milestone's action opens.
    await(() -> received("training_count_10") && received("_ROKO.SDK.Init")
        && shadowOf(app).peekNextStartedActivity() != null);

    // the seeded event action for this milestone opens its overlay
    Intent inApp = shadowOf(app).getNextStartedActivity();
    assertNotNull(inApp);
    assertEquals(InAppActivity.class.getName(), inApp.getComponent().getClassName());
    // setup() runs the activity through create, start and resume with the captured intent, as the
    // system would.
    InAppActivity activity = Robolectric.buildActivity(InAppActivity.class, inApp).setup().get();
    TextView message = activity.findViewById(R.id.preview_message);
    // The message is awaited rather than read at once, because it may be filled in after setup
    // returns.
    await(() -> "10 trainings done, well run!".contentEquals(message.getText()));
  }

  @Test
  public void disabledSdkSendsNothing() {
    Application app = RuntimeEnvironment.getApplication();
    RokoTracker tracker = new RokoTracker(app);
    tracker.configure(app, config("[]"));
    // Counts of 500 would pass any milestone if the SDK were enabled.
    tracker.reportTrainingCount(app, 500);
    tracker.reportAppTrainingCount(app, 500);
    // a sent milestone would be remembered
    assertEquals(0, app.getSharedPreferences("ROKO_DATA", Context.MODE_PRIVATE).getInt("TRAINING_NUM_SENT", 0));
  }
}
