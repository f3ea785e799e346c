/*
 * Shows one race: the race id comes either from a long "race" extra or from a view intent whose
 * URI host is "race" and whose path holds the id. With no usable id the activity finishes at once;
 * otherwise it places a RaceFragment for that id in the content container and reports the "race"
 * screen to analytics on every resume.
 */
package hu.meldalio.futotars.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.fragments.RaceFragment;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.util.AppLogger;

public class RaceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSubScreen = true;
        setContentView(R.layout.activity_base);

        // -1 means no id was found; it is tested only after both sources have been tried.
        long raceId = -1;
        if (getIntent().hasExtra("race")) {
            raceId = getIntent().getLongExtra("race", 0);
        } else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Uri data = getIntent().getData();
            if ("race".equals(data.getHost())) {
                try {
                    raceId = Long.parseLong(data.getPath().replaceFirst("/", ""));
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        }
        if (raceId == -1) {
            finish();
            return;
        }

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.content, RaceFragment.newInstance(raceId), "RaceFragment");
        trans.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackScreen("race");
    }
}
