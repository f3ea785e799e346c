/*
 * Runs the screen before a training session. It hosts a TrainingStartFragment and runs a GPS
 * provider between onResume and onPause. The signal shows in a GPS widget, and a "GPS off" dialog
 * appears when location is disabled. A choice from the plan picker is stored as a plan day id, a
 * single part entry, or neither for free training. startTraining turns that choice into a
 * SessionState parcel for SessionActivity. Start is immediate only once a signal of level 1 or
 * more has arrived; otherwise a GPS alert dialog offers an instant start, cancel or back.
 */
package hu.meldalio.futotars.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanPartEntry;
import hu.meldalio.futotars.collection.model.workout.sensor.GPSSignal;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.dialog.GpsAlertDialog;
import hu.meldalio.futotars.dialog.GpsOffDialog;
import hu.meldalio.futotars.dialog.PlanPickerDialog;
import hu.meldalio.futotars.fragments.TrainingStartFragment;
import hu.meldalio.futotars.listeners.GpsLocationProvider;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.TrainingPlanMaps;
import hu.meldalio.futotars.ui.widget.GPSView;
import hu.meldalio.futotarsbackend.model.TrainingSession;

/**
 * The page where a session can be started. Optionally a plan is selected.
 */
public class TrainingStartActivity extends BaseActivity implements
        GpsAlertDialog.GpsAlertListener, GpsOffDialog.GpsOffListener, PlanPickerDialog.PlanPickerListener, GpsLocationProvider.Listener {

    private GpsAlertDialog gpsDialog;
    private GpsOffDialog gpsOffDialog;
    private PlanPickerDialog planListener;
    private TrainingStartFragment trainingFragment;

    /**
     * After onItemSelected, at most one of planDayId and planParts is non-null; startTraining then
     * also fills planParts from the chosen day's units.
     */
    private Long planDayId;
    private String planDayLabel;
    private TrainingPlanPartEntry[] planParts;

    /**
     * Null until the provider first reports, which onStartClick treats the same as no fix.
     */
    private GPSSignal lastGpsSignal;
    private GPSView gpsWidget;
    private GpsLocationProvider gpsSensor;

    /**
     * True only between onResume and onPause; dialogs are shown only while it is true, because
     * DialogFragment.show commits a transaction, which is not allowed once state has been saved.
     */
    private boolean resumed;
    /**
     * Once the user refuses, onResume stops asking again for as long as this instance lives.
     */
    private boolean permissionDenied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSubScreen = true;
        setContentView(R.layout.activity_training_start);

        gpsSensor = new GpsLocationProvider(getApplicationContext());
        // The listener is attached before onResume starts the GPS, so no early signal is missed.
        gpsSensor.setListener(this);

        // Fragment for training preset creation
        trainingFragment = new TrainingStartFragment();
        // Plan picking dialog
        planListener = new PlanPickerDialog();
        // The fragment gets the picker dialog; choices from it come back here through
        // onItemSelected.
        trainingFragment.setNoticeDialog(planListener);
        // Different GPS alerts
        gpsDialog = new GpsAlertDialog();
        gpsOffDialog = new GpsOffDialog();

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // startTraining finds the fragment by this tag, so the two strings must stay equal.
        transaction.replace(R.id.content, trainingFragment, "TrainingStartFragment");
        transaction.commit();

        gpsWidget = (GPSView) findViewById(R.id.gpsWidget);

        if (gpsWidget != null) {
            // The widget shows zero strength until the first onSignalChanged.
            gpsWidget.setSignalStrength(0);
        }
    }

    /**
     * Shows the dialog when GPS is off and the screen is resumed and the dialog is not already
     * added; dismisses it when GPS is on, allowing state loss so the call cannot fail after state
     * is saved.
     */
    private void updateGpsOffDialog(boolean enabled) {
        if (!enabled) {
            if (!gpsOffDialog.isAdded() && resumed) {
                gpsOffDialog.show(getSupportFragmentManager(), "GPSOffDialog");
            }
        } else {
            if (gpsOffDialog != null && gpsOffDialog.isAdded()) {
                gpsOffDialog.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Location runs only while the screen is in the foreground; onPause stops it.
        gpsSensor.startGps(getApplicationContext());
        // Reads the current setting directly, so returning from the location settings updates the
        // dialog at once.
        updateGpsOffDialog(GPSSignal.isGpsEnabled(this));

        if (!AppLogger.hasFineLocationPermission(this)) {
            // on Android 6 we have to explicitly request the locate permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionDenied) {
                // Request code 50 must match the check in onRequestPermissionsResult.
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                }, 50);
            }
        }

        AnalyticsTracker.getInstance().trackScreen("training start");
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(req, permissions, grantResults);

        if (req == 50) {
            // An empty result array also counts as a denial. Only the first entry, fine location,
            // is checked.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Set before the dialog, so the onResume that follows the permission prompt does
                // not ask again.
                permissionDenied = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Futotars_AlertDialog);
                builder.setMessage(R.string.training_alert_gps_permission_denied)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog also closes the screen, since a session is
                                // not started here without location.
                                finish();
                            }
                        });
                builder.show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        gpsSensor.stopGps(getApplicationContext());
    }

    @Override
    public void onSignalChanged(GPSSignal signal) {
        AppLogger.logInfo(signal.getLevel());
        // Kept for the level check in onStartClick.
        lastGpsSignal = signal;
        gpsWidget.setSignalStrength(signal.getLevel());
    }

    @Override
    public void onGpsStatusChanged(boolean enabled) {
        updateGpsOffDialog(enabled);
    }

    @Override
    public void onItemSelected(PlanPickerDialog.PlanItem item) {
        if (item != null) {
            // An item with an id and no entry is a plan day, whose parts are loaded later in
            // startTraining. An item with an entry is a single part.
            if (item.entry == null && item.longId != null) {
                planDayId = item.longId;
                planParts = null;
            } else {
                // The free row's item carries neither an entry nor an id: a free training.
                planParts = item.entry == null ? null : new TrainingPlanPartEntry[]{
                        item.entry
                };
                planDayId = null;
            }
            trainingFragment.selectOption(item);
            // The label is passed on by onDayClick when it opens the day screen.
            planDayLabel = item.label;
        } else {
            // A null item clears the selection but leaves the label and the fragment's display
            // unchanged.
            planDayId = null;
            planParts = null;
        }
    }

    public void onStartClick(View v) {
        // For example, level 0 or no report yet opens the alert, while level 1 or above starts at
        // once.
        if (lastGpsSignal != null && lastGpsSignal.getLevel() >= 1) {
            startTraining();
        } else {
            if (!gpsDialog.isAdded() && resumed) {
                gpsDialog.show(getSupportFragmentManager(), "GPSDialogFragment");
            }
        }
    }

    public void onDayClick(View v) {
        // Opening a day's details only makes sense when a plan day, not a single part or free
        // training, is selected.
        if (planDayId == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("plan_day_id", planDayId);
        bundle.putString("plan_day_label", planDayLabel);
        openScreen(TrainingPlanDayActivity.class, bundle);
    }

    @Override
    public void onCancel() {
        // Dismisses only a dialog that is both added and resumed.
        if (getSupportFragmentManager() != null && gpsDialog != null
                && gpsDialog.isAdded() && gpsDialog.isResumed()) {
            gpsDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onInstantStart() {
        if (getSupportFragmentManager() != null && gpsDialog != null
                && gpsDialog.isAdded() && gpsDialog.isResumed()) {
            gpsDialog.dismissAllowingStateLoss();
        }
        // Starts whatever the signal, so the start location below may be missing and is then left
        // unset.
        startTraining();
    }

    /**
     * Starts the training with the currently selected arguments.
     */
    private void startTraining() {
        // The fragment is found by tag; if it is not found, nothing starts.
        TrainingStartFragment startFragment = (TrainingStartFragment) getSupportFragmentManager()
                .findFragmentByTag("TrainingStartFragment");
        if (startFragment != null) {
            SessionState state = new SessionState(
                    startFragment.getSportId(),
                    UserManager.getInstance().getActiveUserProfile());
            Location location = gpsSensor.getLastLocation();

            if (location != null) {
                state.setStartLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            }

            // A chosen plan day's parts are loaded at each start. After this, both planParts and
            // planDayId are set, which the analytics branch below relies on.
            if (planDayId != null) {
                // The day's units are read again at each start.
                planParts = TrainingPlanMaps.toPartEntries(
                        DataManager.getInstance().getStatsDao().findUnitsByDay(planDayId));
                state.setTrainingPlanDayId(planDayId);
                state.setMovementType(TrainingSession.MovementTypeEnumEnum.TRAINING);
            } else {
                state.setMovementType(TrainingSession.MovementTypeEnumEnum.FREETRAINING);
            }
            state.setPlanParts(planParts);
            Bundle bundle = new Bundle();
            bundle.putParcelable("state", state);
            // The session screen is opened before the analytics events are sent.
            openScreen(SessionActivity.class, bundle);
            String typeName = AnalyticsTracker.getActivityTypeName(state.getSportId());
            // There are three analytics cases. A plan day sends labels taken from its first part,
            // a single part sends "training", and free training sends "free".
            if (planParts != null) {
                if (planDayId != null) {
                    // Only the first part is read, so this relies on the day having at least one
                    // unit.
                    TrainingPlanPartEntry part = planParts[0];
                    if (part.hasDistance()) {
                        AnalyticsTracker.getInstance().trackEventWithLabel(typeName, "distance", FormatUtils.formatPreciseKm(part.getDistance()));
                    }
                    if (part.hasDuration()) {
                        AnalyticsTracker.getInstance().trackEventWithLabel(typeName, "time", FormatUtils.formatSignedElapsed(part.getDurationInMinutes()));
                    }
                    if (part.hasElevationGain()) {
                        AnalyticsTracker.getInstance().trackEventWithLabel(typeName, "calorie", FormatUtils.formatKcal(part.getElevationGain()));
                    }
                } else {
                    AnalyticsTracker.getInstance().trackEvent(typeName, "training");
                }
            } else {
                AnalyticsTracker.getInstance().trackEvent(typeName, "free");
            }
        }
    }

    @Override
    public void onBack() {
        // Leaving from the dialog closes the whole screen.
        finish();
    }

    @Override
    public void onRetry() {
        // Opens the system location settings; onResume checks the setting again when the user
        // returns.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        if (getSupportFragmentManager() != null && gpsOffDialog != null
                && gpsOffDialog.isAdded() && gpsOffDialog.isResumed()) {
            gpsOffDialog.dismissAllowingStateLoss();
        }
    }
}
