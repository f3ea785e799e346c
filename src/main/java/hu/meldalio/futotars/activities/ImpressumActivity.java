/*
 * Shows ImpressumFragment in the activity_base content container and reports an impress screen
 * view to analytics on every resume.
 */
package hu.meldalio.futotars.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.fragments.ImpressumFragment;
import hu.meldalio.futotars.util.AnalyticsTracker;

public class ImpressumActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, new ImpressumFragment(),
                "ImpressumFragment");
        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackScreen("impress");
    }

    /**
     * Returning this id checks the impressum entry in the drawer, and picking that entry again
     * only closes the drawer.
     */
    @Override
    protected int getDrawerSelectionId() {
        return R.id.drawer_impressum;
    }
}
