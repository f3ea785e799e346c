/*
 * Lets the user edit the active user's settings through a SettingsFragment. Picker results go back
 * to the fragment by request code. Changed settings are saved through the settings DAO and queued
 * for sync when the user has a session id.
 */
package hu.meldalio.futotars.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.model.user.UserSettings;
import hu.meldalio.futotars.dialog.ListPickerDialog;
import hu.meldalio.futotars.fragments.SettingsFragment;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.services.NetworkGcmTaskService;

/**
 * The page where the user's settings can be modified.
 */
public class UserSettingsActivity extends BaseActivity implements ListPickerDialog.PickerDialogEventListener, SettingsFragment.SettingsChangeListener {

    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);
        settingsFragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        // The fragment's arguments carry the active user under "USRENTITY".
        bundle.putSerializable("USRENTITY", UserManager.getInstance().getActiveUser());
        settingsFragment.setArguments(bundle);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.content, settingsFragment, "SettingsFragment");
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackScreen("settings");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onItemPicked(int row, String optionText, int requestCode) {
        // The request code tells the fragment which option to update, and the row is the picked
        // index.
        settingsFragment.setOptionText(requestCode, row);
    }


    @Override
    public void onSettingsChanged(UserSettings settings) {
        DataManager.getInstance().getSettingsDao().saveSettings(settings);
        // Without a session id the change is only stored locally.
        if (UserManager.getInstance().getActiveUser().getSessionId(this) != null)
            NetworkGcmTaskService.scheduleUserDataSync(this);
    }

    @Override
    protected int getDrawerSelectionId() {
        // Marks the settings entry as selected in the drawer.
        return R.id.drawer_settings;
    }
}
