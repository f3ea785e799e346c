/*
 * Lets the user edit the active user's profile through a UserProfileFragment and handles the
 * fragment's callbacks. Saving writes the profile through the settings DAO and schedules a data
 * sync when the user has a session id. Logout goes through a Google sign-in client that is
 * connected in onStart and disconnected in onStop. It then resets counters and replaces the screen
 * with MainActivity. A name from the name dialog is handed to the fragment.
 */
package hu.meldalio.futotars.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.model.user.UserProfileModel;
import hu.meldalio.futotars.dialog.UserNameDialog;
import hu.meldalio.futotars.fragments.UserProfileFragment;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.util.UiHelper;
import hu.meldalio.futotars.services.NetworkGcmTaskService;

/**
 * A screen where the profile of the user can be modified.
 */
public class UserProfileActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener,
        UserNameDialog.UserNameListener, UserProfileFragment.ProfileListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSubScreen = true;

        // The client is only built here; connecting waits for onStart.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .build();
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        setContentView(R.layout.activity_base);

        // The toolbar is tinted with the theme's accent colour.
        setToolbarColor(UiHelper.resolveThemeColor(this, com.fendavan.sdk.R.attr.colorAccent), false);

        profileFragment =  new UserProfileFragment();
        Bundle bundle = new Bundle();
        // The fragment receives the active user under "USRENTITY", the same key
        // UserSettingsActivity uses.
        bundle.putSerializable("USRENTITY", UserManager.getInstance().getActiveUser());
        profileFragment.setArguments(bundle);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.content, profileFragment, "UserProfileFragment");
        transaction.commit();
    }

    GoogleApiClient googleApiClient;
    private UserProfileFragment profileFragment;

    @Override
    protected void onStart() {
        super.onStart();
        // The connection follows onStart and onStop, so it is held only while the screen is
        // visible.
        googleApiClient.connect(2);
    }

    @Override
    protected void onStop() {
        super.onStop();
        googleApiClient.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackScreen("profile");
    }

    /**
     * Connection failures are not handled.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    public void onProfileSaved(UserProfileModel model) {
        DataManager.getInstance().getSettingsDao().saveProfile(model);
        // Users without a session id only get the local save.
        if(UserManager.getInstance().getActiveUser().getSessionId(this) != null)
            NetworkGcmTaskService.scheduleUserDataSync(this);
    }


    @Override
    public void onLogout() {
        // Logout is given the sign-in client built in onCreate.
        UserManager.getInstance().logout(this, googleApiClient);
        getDependencies().resetCounters();
        replaceScreen(MainActivity.class);
        AnalyticsTracker.getInstance().trackEvent("user", "logout");
    }

    @Override
    public void onNameEntered(String name) {
        // The name is dropped if there is no fragment.
        if (profileFragment!=null)
            profileFragment.setUserName(name);
    }
}
