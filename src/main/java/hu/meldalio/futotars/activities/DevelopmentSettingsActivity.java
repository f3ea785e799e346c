/*
 * Hosts DevelopmentSettingsFragment in the content container of activity_base, replacing it on
 * each create.
 */
package hu.meldalio.futotars.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.fragments.DevelopmentSettingsFragment;

/**
 * Activity for Development fragment.
 */
public class DevelopmentSettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content,
                new DevelopmentSettingsFragment(),
                "DevelopmentSettingsFragment");
        ft.commit();
    }

    /**
     * Has the View parameter that a layout onClick handler needs. It toggles the shared theme,
     * which only shows in activities created afterwards.
     */
    public void changeTheme(View sender) {
        BaseActivity.changeTheme();
    }
}
