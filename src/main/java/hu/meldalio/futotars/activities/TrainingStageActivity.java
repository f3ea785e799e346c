package hu.meldalio.futotars.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.fragments.SportStagesFragment;

/**
 * Developer test screen, opened from the developer settings: hosts SportStagesFragment, which lists
 * the stages of a fixed plan day.
 */
public class TrainingStageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isSubScreen = true;

        setContentView(R.layout.activity_base);
        setToolbarTitle(getString(R.string.settings_dev_test_screen));

        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content, new SportStagesFragment(), "SportStagesFragment");
        fragmentTransaction.commit();
    }
}
