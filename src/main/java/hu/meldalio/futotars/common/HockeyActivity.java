/*
 * Activity base class that, on every resume, registers the HockeyApp crash manager and starts
 * usage tracking, then stops tracking on pause.
 */
package hu.meldalio.futotars.common;

import android.support.v7.app.AppCompatActivity;

import hdopen.vivicitta.R;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.Tracking;

public class HockeyActivity extends AppCompatActivity{

    @Override
    protected void onResume() {
        super.onResume();
        // Registration repeats on each resume; the app id comes from string resources.
        onCancel();

        Tracking.startUsage(this);
    }

    @Override
    protected void onPause() {
        // Tracking stops before super.onPause so the usage span closes while the activity is still
        // resumed.
        Tracking.stopUsage(this);
        super.onPause();
    }

    private void onCancel() {

        CrashManager.register(this, this.getResources().getString(R.string.HOCKEY_APP_ID),
                new CrashManagerListener() {
                    @Override
                    public boolean shouldAutoUploadCrashes() {
                        // Crash reports are uploaded without asking the user.
                        return true;
                    }
                });
    }
}
