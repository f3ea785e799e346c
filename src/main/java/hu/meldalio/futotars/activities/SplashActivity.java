/*
 * Shows the splash layout, runs a user data migration first when UserMigrator reports it is not
 * safe to skip, then starts background services and opens MainActivity. Both paths end in
 * proceed(), which keeps the splash visible for at least two seconds counted from onCreate. A
 * progress dialog covers the migration, and the activity is the VersionChecker callback, so
 * version config arriving later is passed to the application's service hub.
 */
package hu.meldalio.futotars.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.fendavan.sdk.R;

import hu.meldalio.futotars.BaseApplication;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.migration.MigrationTask;
import hu.meldalio.futotars.collection.migration.UserMigrator;
import hu.meldalio.futotars.collection.model.user.UserSession;
import hu.meldalio.futotars.services.NetworkGcmTaskService;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.util.BackendHelper;
import hu.meldalio.futotars.util.UiHelper;
import hu.meldalio.futotars.util.component.VersionChecker;
import hu.meldalio.futotars.util.component.VersionConfig;

public class SplashActivity extends AppCompatActivity implements VersionChecker.Callback2 {

    /**
     * Taken in onCreate before any migration starts, so migration time counts toward the
     * two-second minimum.
     */
    private long splashStartTime;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, as does the status bar colour below.
        AnalyticsTracker.getInstance().sendAppStart(this);

        UiHelper.setStatusBarColor(this, R.attr.colorAccent);

        super.onCreate(savedInstanceState);

        setContentView(hdopen.vivicitta.R.layout.activity_splash);

        final UserSession session = UserManager.getInstance().getActiveUser();
        splashStartTime = System.currentTimeMillis();

        // When migration is needed, proceed() runs only from the task's completion callback, after
        // the dialog is hidden.
        if (!UserMigrator.isSafeToMigrate(session)) {
            showLoadingDialog();

            final MigrationTask migrationTask = new MigrationTask(session, new MigrationTask.MigrationCallback() {
                @Override
                public void onComplete() {
                    hideLoadingDialog();
                    proceed(session);
                }
            });
            migrationTask.execute();
        } else {
            // Posting defers proceed() until after onCreate has returned, so both branches reach
            // proceed() from a later main-thread message.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    proceed(session);
                }
            });
        }
    }

    /**
     * Clearing the field lets a later showLoadingDialog create a new dialog.
     */
    private synchronized void hideLoadingDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private synchronized void showLoadingDialog() {
        // Only one dialog is shown at a time; a second call while one is open does nothing.
        if (progressDialog == null) {
            progressDialog = UiHelper.showProgressDialog(this, hdopen.vivicitta.R.string.action_loading_trainings);
        }
    }

    private void proceed(final UserSession session) {
        // Keep the splash screen visible for at least two seconds
        final long remainingTime = 2000L - (System.currentTimeMillis() - splashStartTime);

        if (remainingTime > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openMainActivity();
                }
            }, remainingTime);
            // Services start right away in both branches; only opening MainActivity is delayed.
            initServices(session);
        } else {
            initServices(session);
            openMainActivity();
        }
    }

    private void initServices(UserSession session) {
        BackendHelper.scheduleSyncIfStale(this, false);
        // The callback is set before check() so the result reaches onDataLoaded here.
        VersionChecker.from(this).setCallback(this);
        VersionChecker.from(this).check();
        // Per-user data sync is scheduled only when the session holds a session id.
        if (session.getSessionId(getApplicationContext()) != null) {
            NetworkGcmTaskService.scheduleUserDataSync(getApplicationContext());
        }
    }

    @Override
    public void onCancel() {
    }

    private void openMainActivity() {
        final Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    public void onDataLoaded(VersionConfig config) {
        // The config is applied only when the application object is a BaseApplication; otherwise
        // it is dropped.
        if (getApplicationContext() instanceof BaseApplication) {
            ((BaseApplication) getApplicationContext()).getServiceHub().configure(this, config);
        }
    }
}
