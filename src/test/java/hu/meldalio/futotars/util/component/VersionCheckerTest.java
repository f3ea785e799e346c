/*
 * Tests VersionChecker's fetch-or-cache decision against the stub server's setup JSON, and what it
 * delivers when the download fails. Each check reports through Callback2.onDataLoaded into the
 * delivered field. The check helper clears that field, starts a check and pumps the main looper
 * until the callback fires. The last-update time in UserPrefs chooses between the cached text and
 * a download, so each case sets it before checking.
 */
package hu.meldalio.futotars.util.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import hu.meldalio.futotars.collection.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The setup JSON from the stub server (setup_url), cached for setup_check seconds. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
  /**
   * The last config handed to onDataLoaded; null means nothing has arrived yet.
   */
  private VersionConfig delivered;

  private final VersionChecker.Callback2 screen = new VersionChecker.Callback2() {
    @Override
    public void onCancel() {
    }

    @Override
    public void onDataLoaded(VersionConfig config) {
      delivered = config;
    }
  };

  /**
   * Polls at most 1500 times at 10 ms, about 15 s, idling the main looper each round so a posted
   * callback runs. Returns null if nothing arrived in that time.
   */
  private VersionConfig check(VersionChecker checker) throws InterruptedException {
    delivered = null;
    checker.check();
    for (int i = 0; i < 1500 && delivered == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return delivered;
  }

  @Test
  public void configIsFetchedThenServedFromTheCacheUntilTheIntervalIsOver() throws Exception {
    StubServer.ensureStarted();
    VersionChecker checker = new VersionChecker(RuntimeEnvironment.getApplication());
    checker.setCallback(screen);

    // A last-check time of 0 lies far past any interval, so this check downloads.
    UserPrefs.setSettingsUpdateCheck(0L);
    VersionConfig fetched = check(checker);
    assertEquals(Integer.valueOf(1), fetched.getCurrentVersionCode());
    assertTrue(fetched.getAnalytics());
    // The downloaded config is also cached, and UserPrefs.getSettings returns the same version
    // code.
    assertEquals(fetched.getCurrentVersionCode(), UserPrefs.getSettings().getCurrentVersionCode());

    // within the interval the cached text is delivered at once, without a download
    UserPrefs.setSettingsContent("{\"current_version_code\":7}");
    checker.check();
    // No looper idling is needed: the cached value 7 reaches the callback before check returns.
    assertEquals(Integer.valueOf(7), delivered.getCurrentVersionCode());

    // once the interval (setup_check, 3600 s) is over, the server is asked again
    UserPrefs.setSettingsUpdateCheck(System.currentTimeMillis() - 3601000L);
    assertEquals(Integer.valueOf(1), check(checker).getCurrentVersionCode());
  }

  @Test
  public void aFailedDownloadDeliversTheCachedForcedConfig() throws Exception {
    StubServer.ensureStarted();
    VersionChecker checker = new VersionChecker(RuntimeEnvironment.getApplication());
    checker.setCallback(screen);
    // setupUrl is private. Reflection points the checker at each failing address in turn.
    java.lang.reflect.Field url = VersionChecker.class.getDeclaredField("setupUrl");
    url.setAccessible(true);
    // The cached text forces version 4000. Against app version 3304, evaluate gives 2 only for
    // this cached config, not for the server's config with version 1.
    UserPrefs.setSettingsContent("{\"current_version_code\":4000,\"force_version_code\":4000,\"force_min_os\":0}");
    // a non-200 answer, a host that can't be reached, then one that accepts but never answers
    try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
      for (String setupUrl : new String[] {"http://127.0.0.1:18080/setup/none.json", "http://127.0.0.1:1/",
          "http://127.0.0.1:" + silent.getLocalPort() + "/"}) {
        url.set(checker, setupUrl);
        // Reset on each round, so every URL is actually requested instead of the cache being used.
        UserPrefs.setSettingsUpdateCheck(0L);
        assertEquals(2, VersionStatus.evaluate(check(checker), 28, 3304));
      }
    }
  }
}
