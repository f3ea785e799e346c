package hu.meldalio.futotars.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.app.Service;
import android.content.ComponentName;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import hu.meldalio.futotars.TrainingInterface;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanPartEntry;
import hu.meldalio.futotars.collection.model.workout.sensor.SensorSettings;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.services.BackgroundService;
import hu.meldalio.futotars.services.TrainingService;
import hu.meldalio.futotars.util.FormatUtils;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.android.controller.ServiceController;

/** The training screens from their start, on the app's own BaseApplication. */
@RunWith(RobolectricTestRunner.class)
public class TrainingScreensTest {
    private Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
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


    /** As the system does on the first bind or start: creates the service and hands out its binder. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> bindable(String type) throws ClassNotFoundException {
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(type);
        ServiceController<? extends Service> controller = Robolectric.buildService(service).create();
        services.put(type, controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), controller.get().onBind(new Intent(app, service)));
        return controller;
    }

    /** Runs the services the app started, the main looper and the clock, until the condition holds. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String type = started.getComponent().getClassName();
                (services.containsKey(type) ? services.get(type) : bindable(type)).withIntent(started).startCommand(0, i);
                ShadowLooper.idleMainLooper();
            }
            if (condition.call()) return;
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        throw new AssertionError("condition not reached");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theLiveSessionShowsTheRunAndPausesContinuesAndStops() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1, 0));
        SensorSettings.setSpeed(app, 1, 1000f); // fixes a second apart may be 600 m apart
        TrainingInterface training = TrainingInterface.TrainingStub.asInterface(
                bindable(TrainingService.class.getName()).get().onBind(null));
        bindable(BackgroundService.class.getName());
        SessionState state = new SessionState(1, UserManager.getInstance().getActiveUserProfile());
        state.setPlanParts(new TrainingPlanPartEntry[]{new TrainingPlanPartEntry(2000f, 0L, 0f)});
        state.setStartLocation(new LatLng(47.5, 19.04));
        SessionActivity screen = start(SessionActivity.class, new Intent().putExtra("state", state));

        // the countdown is skipped
        runUntil(() -> dialog(screen, "CounterDialogFragment") != null);
        dialog(screen, "CounterDialogFragment").findViewById(R.id.instantStart).performClick();
        runUntil(() -> training.getStatus() == 1);
        View appBar = screen.findViewById(R.id.appBar);
        View paceBar = screen.findViewById(R.id.secondaryAppBar);
        for (double latitude = 47.5; latitude < 47.511; latitude += 0.0054) {
            Thread.sleep(1100);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            fix(latitude, 5);
        }
        runUntil(() -> training.getSessionInfo(0).getSummary().getDistance() > 1000
                && text(appBar, com.fendavan.sdk.R.id.text).equals(FormatUtils.formatPreciseKm(
                        2000f - training.getSessionInfo(0).getSummary().getDistance())));
        Summary summary = training.getSessionInfo(0).getSummary();
        assertEquals(FormatUtils.formatPaceOrSpeed(1, summary.getAvgSpeed()), text(paceBar, R.id.avgPaceTV));
        assertEquals(FormatUtils.formatKcal(summary.getCalories()), text(paceBar, R.id.customTV));
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen.findViewById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
        List<LatLng> route = map[0].getPolylines().get(map[0].getPolylines().size() - 1).getPoints();
        // each tracked point drawn once, however often the screen refreshes
        assertTrue(route.size() <= training.getSessionInfo(0).getPoints().size());
        assertEquals(47.5108, route.get(route.size() - 1).latitude, 1e-9);

        View controls = screen.findViewById(R.id.controlBar);
        controls.findViewById(R.id.pauseContinueControl).performClick();
        runUntil(() -> training.getStatus() == 2);
        assertEquals(View.VISIBLE, controls.findViewById(R.id.stopControl).getVisibility());
        controls.findViewById(R.id.pauseContinueControl).performClick();
        runUntil(() -> training.getStatus() == 1);
        controls.findViewById(R.id.pauseContinueControl).performClick();
        runUntil(() -> training.getStatus() == 2);
        controls.findViewById(R.id.stopControl).performClick();
        runUntil(() -> training.getSessionInfo(0).getState().isCompleted());
        assertEquals(TrainingResultActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
