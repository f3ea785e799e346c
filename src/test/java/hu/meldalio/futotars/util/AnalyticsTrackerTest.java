/*
 * With analytics switched on in the cached setup JSON, a screen view and the app-start event both
 * reach the GoogleAnalytics hit list, and the screen view carries the session timeout from that
 * JSON. The test writes the settings first and then builds a new tracker, so that the tracker
 * reads them. It then inspects the last two recorded hits.
 */
package hu.meldalio.futotars.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;

import hu.meldalio.futotars.collection.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

  @Test
  public void screensAndEventsReachTheTrackerThatTheConfigTurnsOn() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // the setup JSON as VersionChecker caches it
    UserPrefs.setSettingsContent("{\"analytics\":true,\"analytics_session_timeout\":120}");

    // the tracker reads it when a process first uses it; this test's may not be the first in the sandbox
    Constructor<AnalyticsTracker> firstUse = AnalyticsTracker.class.getDeclaredConstructor(Context.class);
    // The constructor is private. Reflection gives a fresh instance built after
    // setSettingsContent, whatever instance the process already holds.
    firstUse.setAccessible(true);
    AnalyticsTracker tracker = firstUse.newInstance(context);

    tracker.trackScreen("race");
    tracker.sendAppStart(context);

    List<Map<String, String>> hits = GoogleAnalytics.getInstance(context).getHits();
    // Hits are read from the end in call order: the second to last is from trackScreen and the
    // last from sendAppStart. Hits from earlier tests stay ahead of these two; with three hits in
    // the list, these are indices 1 and 2.
    Map<String, String> screen = hits.get(hits.size() - 2);
    assertEquals("screenview", screen.get("&t"));
    assertEquals("race", screen.get("&cd"));
    // The session timeout arrives as the string form of analytics_session_timeout from the
    // settings JSON.
    assertEquals("120", screen.get("&sessionTimeout"));
    Map<String, String> start = hits.get(hits.size() - 1);
    assertEquals("application", start.get("&ec"));
    assertEquals("start", start.get("&ea"));
  }
}
