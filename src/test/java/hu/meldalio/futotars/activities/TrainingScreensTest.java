package hu.meldalio.futotars.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Spinner;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.fragments.PlanFixtures;
import hu.meldalio.futotarsbackend.model.PlannedMovement;
import hu.meldalio.futotarsbackend.model.TrainingSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/** The training screens from their start, on the app's own BaseApplication. */
@RunWith(RobolectricTestRunner.class)
public class TrainingScreensTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static <T extends Activity> T start(Class<T> screen, Intent extras) {
        T activity = Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void fix(double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(19.04);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static SessionState startPressed(TrainingStartActivity screen) {
        screen.findViewById(R.id.startButton).performClick();
        return next(screen, SessionActivity.class).getParcelableExtra("state");
    }

    @Test
    public void sportAndTargetAreChosenAndTheSessionStarts() {
        PlanFixtures.seed();
        PlannedMovement plan = new PlannedMovement();
        plan.setId(-1L);
        plan.setUserId(UserManager.getInstance().getActiveUser().getUserId());
        plan.setTrainingPlanId(9020L);
        plan.setMovementTypeEnum(PlannedMovement.MovementTypeEnumEnum.TRAININGPLAN);
        plan.setStartDatetime(System.currentTimeMillis());
        DataManager.getInstance().getProfileDao().replaceTrainingPlan(plan);

        TrainingStartActivity screen = start(TrainingStartActivity.class, new Intent());
        fix(47.5, 5);
        // running preselects the plan's first open day
        SessionState state = startPressed(screen);
        assertEquals(9201L, state.getTrainingPlanDayId());
        assertEquals(TrainingSession.MovementTypeEnumEnum.TRAINING, state.getMovementType());
        assertEquals(2, state.getPlanParts().length);

        screen.findViewById(R.id.distanceContainer).performClick();
        state = startPressed(screen);
        assertEquals(500f, state.getPlanParts()[0].getDistance(), 0f);
        assertEquals(0L, state.getTrainingPlanDayId());
        screen.findViewById(R.id.timeContainer).performClick();
        assertEquals(300000L, startPressed(screen).getPlanParts()[0].getDuration());
        screen.findViewById(R.id.calorieContainer).performClick();
        assertEquals(25f, startPressed(screen).getPlanParts()[0].getElevationGain(), 0f);

        // cycling has no plan card: a free training
        ((Spinner) screen.findViewById(R.id.sport_selector)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, screen.findViewById(R.id.planCard).getVisibility());
        state = startPressed(screen);
        assertEquals(2, state.getSportId());
        assertNull(state.getPlanParts());
        assertEquals(TrainingSession.MovementTypeEnumEnum.FREETRAINING, state.getMovementType());
    }

    private static Dialog dialog(FragmentActivity screen, String tag) {
        DialogFragment fragment = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    @Test
    public void gpsOffAndNoFixDialogsLeadToTheSettingsOrAnInstantStart() {
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TrainingStartActivity screen = start(TrainingStartActivity.class, new Intent());
        dialog(screen, "GPSOffDialog").findViewById(R.id.positive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(dialog(screen, "GPSOffDialog"));
        // switched on, off and on again while the screen is open
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog(screen, "GPSOffDialog"));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowLooper.idleMainLooper();
        assertNull(dialog(screen, "GPSOffDialog"));

        // a fix too coarse for a signal: start asks first; cancel stays, start anyway goes
        fix(47.5, 100);
        screen.findViewById(R.id.startButton).performClick();
        ShadowLooper.idleMainLooper();
        dialog(screen, "GPSDialogFragment").findViewById(R.id.negative).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(dialog(screen, "GPSDialogFragment"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.startButton).performClick();
        ShadowLooper.idleMainLooper();
        dialog(screen, "GPSDialogFragment").findViewById(R.id.positive).performClick();
        assertEquals(47.5, next(screen, SessionActivity.class).<SessionState>getParcelableExtra("state").getStartLocation().latitude, 0);
    }
}
