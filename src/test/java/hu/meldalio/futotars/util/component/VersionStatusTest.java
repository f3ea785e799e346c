/*
 * Checks VersionStatus.evaluate(config, OS level, app version) against one setup config with
 * current version 10, forced version 8 and minimum OS 21. Versions 10, 9 and 7 on OS 28 give 0, 1
 * and 2. Version 7 on OS 19 gives 0. The test also checks that the app's string resources load
 * under Robolectric.
 */
package hu.meldalio.futotars.util.component;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import com.google.gson.Gson;
import hdopen.vivicitta.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VersionStatusTest {

  @Test
  public void updateDecisionFollowsTheSetupJson() {
    VersionConfig config = new Gson().fromJson(
        "{\"current_version_code\":10,\"force_version_code\":8,\"force_min_os\":21}", VersionConfig.class);
    assertEquals(0, VersionStatus.evaluate(config, 28, 10));
    // 9 lies below current_version_code 10 but not below force_version_code 8, giving 1.
    assertEquals(1, VersionStatus.evaluate(config, 28, 9));
    // 7 is below force_version_code 8, giving 2.
    assertEquals(2, VersionStatus.evaluate(config, 28, 7));
    // below the minimum OS nobody is asked to update
    assertEquals(0, VersionStatus.evaluate(config, 19, 7));
    // the resource apk that aapt made is the one Robolectric loads
    assertEquals("Futótárs", RuntimeEnvironment.getApplication().getString(R.string.app_name));
  }
}
