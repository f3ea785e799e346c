/*
 * Robolectric tests that drive the training screens through whole user flows: choosing a sport and
 * target on the start screen, the GPS dialogs, a live session backed by the bound training and
 * background services, the saved-result and details screens, manual entry with sync against a stub
 * backend, and sharing. Helpers build each screen, feed simulated location fixes and pump the main
 * looper. `runUntil` also delivers every service start the app issues and advances the shadow
 * clock until a condition holds. Services created by `bindable` are kept in one map so each class
 * gets a single instance per test, and `tearDown` destroys them all.
 */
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.database.Cursor;
import android.widget.NumberPicker;

import com.google.android.gms.gcm.TaskParams;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import hu.meldalio.futotars.TrainingInterface;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanPartEntry;
import hu.meldalio.futotars.collection.model.workout.sensor.SensorSettings;
import hu.meldalio.futotars.collection.dao.TrainingSessionDao;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotars.collection.model.user.UserProfileModel;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.fragments.TrainingResultEditFragment;
import hu.meldalio.futotars.services.NetworkGcmTaskService;
import hu.meldalio.futotars.tasks.LoginTask;
import hu.meldalio.futotarsbackend.model.LoginResponse;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryDistance;
import hu.meldalio.futotars.services.BackgroundService;
import hu.meldalio.futotars.services.TrainingService;
import hu.meldalio.futotars.util.FormatUtils;

import java.time.Duration;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/** The training screens from their start, on the app's own BaseApplication. */
@RunWith(RobolectricTestRunner.class)
public class TrainingScreensTest {
    /**
     * The application under test, fetched afresh in setUp for each test.
     */
    private Application app;
    /**
     * Service controllers keyed by fully qualified class name. `bindable` fills it, `runUntil`
     * reuses an entry instead of building a second instance, and `tearDown` destroys every entry.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before any screen starts, so the screens run as if
        // the user had allowed location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // Every service built during the test is destroyed here, so none outlives its test.
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
    }

    /**
     * The component is set on the given intent, so callers may pass a bare `new Intent()` with
     * extras or an intent taken from `next`. `setup()` runs the activity through create, start and
     * resume to visible. Idling the main looper afterwards lets work the screen posted during
     * startup run before any assertion.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent extras) {
        T activity = Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Simulates a GPS fix at the given latitude, a fixed longitude of 19.04 and the given accuracy
     * in metres. It is stamped with the current wall clock and the current elapsed realtime, which
     * the shadow clock controls, then the looper is idled so listeners receive it.
     */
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

    /**
     * Pops the next activity the screen started and asserts it is of the expected class, returning
     * its intent so the caller can read extras or start it.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Each press yields a fresh started intent, so the same screen can be pressed repeatedly and
     * each resulting SessionState inspected.
     */
    private static SessionState startPressed(TrainingStartActivity screen) {
        screen.findViewById(R.id.startButton).performClick();
        return next(screen, SessionActivity.class).getParcelableExtra("state");
    }

    @Test
    public void sportAndTargetAreChosenAndTheSessionStarts() {
        // Plan 9020 becomes the active user's training plan starting now. The assertions below
        // expect the start screen to pick its first open day, id 9201, with two parts.
        PlanFixtures.seed();
        PlannedMovement plan = new PlannedMovement();
        plan.setId(-1L);
        plan.setUserId(UserManager.getInstance().getActiveUser().getUserId());
        plan.setTrainingPlanId(9020L);
        plan.setMovementTypeEnum(PlannedMovement.MovementTypeEnumEnum.TRAININGPLAN);
        plan.setStartDatetime(System.currentTimeMillis());
        DataManager.getInstance().getProfileDao().replaceTrainingPlan(plan);

        TrainingStartActivity screen = start(TrainingStartActivity.class, new Intent());
        // A 5 m fix counts as good enough for the start button to go straight to the session. The
        // other test's 100 m fix raises a dialog instead.
        fix(47.5, 5);
        // running preselects the plan's first open day
        SessionState state = startPressed(screen);
        assertEquals(9201L, state.getTrainingPlanDayId());
        assertEquals(TrainingSession.MovementTypeEnumEnum.TRAINING, state.getMovementType());
        assertEquals(2, state.getPlanParts().length);
        // a second start from the same screen is again the plan day's training
        state = startPressed(screen);
        assertEquals(9201L, state.getTrainingPlanDayId());
        assertEquals(TrainingSession.MovementTypeEnumEnum.TRAINING, state.getMovementType());

        // Choosing the distance target turns the start into a single-part target of 500 m with no
        // plan day (id 0). The time target then gives 300000 ms (5 minutes), and the calorie
        // container a part with 25 as elevation gain.
        screen.findViewById(R.id.distanceContainer).performClick();
        // with no plan day chosen the plan card's details open nothing
        screen.onDayClick(null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        state = startPressed(screen);
        assertEquals(500f, state.getPlanParts()[0].getDistance(), 0f);
        assertEquals(0L, state.getTrainingPlanDayId());
        screen.findViewById(R.id.timeContainer).performClick();
        assertEquals(300000L, startPressed(screen).getPlanParts()[0].getDuration());
        screen.findViewById(R.id.calorieContainer).performClick();
        assertEquals(25f, startPressed(screen).getPlanParts()[0].getElevationGain(), 0f);

        // cycling has no plan card: a free training
        ((Spinner) screen.findViewById(R.id.sport_selector)).setSelection(1);
        // Spinner selection reaches the listener through the looper, so it must be idled before
        // the plan card's visibility is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, screen.findViewById(R.id.planCard).getVisibility());
        state = startPressed(screen);
        // Selector position 1 maps to sport id 2.
        assertEquals(2, state.getSportId());
        assertNull(state.getPlanParts());
        assertEquals(TrainingSession.MovementTypeEnumEnum.FREETRAINING, state.getMovementType());
    }

    /**
     * Returns null when no fragment has the tag, so `assertNull` on it checks that a dialog was
     * dismissed and removed.
     */
    private static Dialog dialog(FragmentActivity screen, String tag) {
        DialogFragment fragment = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    @Test
    public void gpsOffAndNoFixDialogsLeadToTheSettingsOrAnInstantStart() {
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With the GPS provider off before the screen starts, the screen opens the GPSOffDialog
        // during startup.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TrainingStartActivity screen = start(TrainingStartActivity.class, new Intent());
        dialog(screen, "GPSOffDialog").findViewById(R.id.positive).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's positive button opens the system location settings and removes the dialog.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(dialog(screen, "GPSOffDialog"));
        // switched on, off and on again while the screen is open
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning the provider on and straight off again reopens the dialog; turning it back on
        // closes it. The screen therefore follows provider changes while it is open.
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
        // Starting anyway carries the coarse fix as the session's start location, so its latitude
        // is 47.5.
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
        // Runs at most 300 rounds, so at 100 ms per round the shadow clock moves at most 30 s
        // before the AssertionError. In each round the looper runs, every pending started-service
        // intent is delivered through `onStartCommand` (creating the service on first sight), and
        // then the condition is checked.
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
            // The 5 ms real sleep lets work on other threads advance between rounds.
            Thread.sleep(5);
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * The view with the id must be a TextView, or the cast fails.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theLiveSessionShowsTheRunAndPausesContinuesAndStops() throws Exception {
        // Any media source gets a 1 ms duration and no preparation delay, so sounds the session
        // plays can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1, 0));
        SensorSettings.setSpeed(app, 1, 1000f); // fixes a second apart may be 600 m apart
        // The training service's binder is wrapped as the TrainingInterface proxy, through which
        // the test reads status and session data as the screen does.
        TrainingInterface training = TrainingInterface.TrainingStub.asInterface(
                bindable(TrainingService.class.getName()).get().onBind(null));
        // The background service is only registered, so the screen's bind to it connects to a
        // built instance.
        bindable(BackgroundService.class.getName());
        SessionState state = new SessionState(1, UserManager.getInstance().getActiveUserProfile());
        // Sport 1 with one 2000 m distance part, so the app bar shows the distance left until 2000
        // m.
        state.setPlanParts(new TrainingPlanPartEntry[]{new TrainingPlanPartEntry(2000f, 0L, 0f)});
        state.setStartLocation(new LatLng(47.5, 19.04));
        SessionActivity screen = start(SessionActivity.class, new Intent().putExtra("state", state));

        // the countdown is skipped
        runUntil(() -> dialog(screen, "CounterDialogFragment") != null);
        dialog(screen, "CounterDialogFragment").findViewById(R.id.instantStart).performClick();
        // Status 1 is what the service reports while recording and 2 while paused, as the pause
        // and continue clicks below show.
        runUntil(() -> training.getStatus() == 1);
        View appBar = screen.findViewById(R.id.appBar);
        View paceBar = screen.findViewById(R.id.secondaryAppBar);
        // Latitudes 47.5, 47.5054 and 47.5108 give three fixes, since 47.5162 fails the bound.
        // Each 0.0054° step is about 600 m, about 1200 m in all. Each fix follows 1.1 s of real
        // time and 2 s of shadow clock.
        for (double latitude = 47.5; latitude < 47.511; latitude += 0.0054) {
            Thread.sleep(1100);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            fix(latitude, 5);
        }
        // Waits until over 1000 m is tracked and the app bar shows the distance left. For example,
        // 1200 m tracked shows 800 m formatted by formatPreciseKm.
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
        // The route ends at the last fix, 47.5108.
        assertEquals(47.5108, route.get(route.size() - 1).latitude, 1e-9);
        assertEquals(R.drawable.home_bug, map[0].getMarkers().get(0).getIcon().resourceId);
        // The camera follows the last fix at zoom 16.
        assertEquals(47.5108, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, map[0].getCameraPosition().zoom, 0f);

        View controls = screen.findViewById(R.id.controlBar);
        controls.findViewById(R.id.pauseContinueControl).performClick();
        runUntil(() -> training.getStatus() == 2);
        // While paused the stop control is visible.
        assertEquals(View.VISIBLE, controls.findViewById(R.id.stopControl).getVisibility());
        controls.findViewById(R.id.pauseContinueControl).performClick();
        runUntil(() -> training.getStatus() == 1);
        controls.findViewById(R.id.pauseContinueControl).performClick();
        runUntil(() -> training.getStatus() == 2);
        controls.findViewById(R.id.stopControl).performClick();
        // Pause, continue, pause and stop: stop only follows a pause here, and completion is then
        // read back through the service.
        runUntil(() -> training.getSessionInfo(0).getState().isCompleted());
        // A completed session starts the result screen, read from the application's
        // started-activity queue.
        assertEquals(TrainingResultActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // For sport 1 the pace labels show minutes per kilometre.
        assertEquals("Tempó", text(paceBar, R.id.paceUnitTV));
        assertEquals("átl. tempó (perc/km)", text(paceBar, R.id.avgPaceUnitTV));

        // a cycling session shows speed
        SessionState cycling = new SessionState(2, UserManager.getInstance().getActiveUserProfile());
        ActivityController<SessionActivity> cyclingScreen = Robolectric.buildActivity(SessionActivity.class,
                new Intent(app, SessionActivity.class).putExtra("state", cycling)).setup();
        View speedBar = cyclingScreen.get().findViewById(R.id.secondaryAppBar);
        assertEquals("km/h", text(speedBar, R.id.paceUnitTV));
        assertEquals("átl. sebesség (km/h)", text(speedBar, R.id.avgPaceUnitTV));
        cyclingScreen.pause();
    }

    /**
     * One lap of one segment from `start` lasting `millis` and covering `meters`; the last three
     * segment values are zero.
     */
    private static SummaryDistance lap(long start, long millis, float meters) {
        SummaryDistance lap = new SummaryDistance();
        lap.appendSegment(start, start + millis, millis, meters, 0, 0);
        return lap;
    }

    /** A tracked 3.5 km run of 17:30 with four laps and three points, saved as the training service saves it. */
    private static long trackedRun() {
        long start = 1500000000000L;
        SessionState state = new SessionState(-start, 1, UserManager.getInstance().getActiveUserProfile());
        state.start(start);
        state.finish(start + 1050000L);
        Summary summary = new Summary();
        summary.setStartTime(start);
        summary.setStopTime(start + 1050000L);
        summary.setTotalTime(1050000L);
        summary.setDistance(3500f);
        // 300 here matches 1050 s over 3.5 km, that is 300 s per km, shown as 05'00''/km.
        summary.setAvgSpeed(300f);
        summary.setCalories(260f);
        SQLiteDatabase db = DataManager.getInstance().openDatabase();
        TrainingSessionDao dao = DataManager.getInstance().getLocationDao();
        dao.saveSession(db, state, new SessionTracker(state, summary));
        for (SummaryDistance lap : new SummaryDistance[]{lap(start, 300000, 1000), lap(start + 300000, 270000, 1000),
                lap(start + 570000, 330000, 1000), lap(start + 900000, 150000, 500)}) {
            dao.saveLap(db, -start, lap);
        }
        for (int i = 0; i < 3; i++) {
            // Points 400000 ms apart at latitudes 47.50, 47.51 and 47.52, with accuracy 100.
            dao.saveLocationPoint(db, -start, new LocationPoint(start + i * 400000L, new LatLng(47.5 + i * 0.01, 19.04), 100, "run"));
        }
        // The database is closed after the writes so the screens open it anew.
        DataManager.getInstance().closeDatabase();
        return -start;
    }

    @Test
    public void aTrackedResultShowsItsFiguresAndItsRouteMap() {
        long id = trackedRun();
        TrainingResultActivity result = start(TrainingResultActivity.class, new Intent().putExtra("sessionid", id).putExtra("notsaved", true));
        assertEquals(FormatUtils.formatPreciseKm(3500f), text(result.findViewById(R.id.distance), R.id.data));
        assertEquals(FormatUtils.formatSignedElapsed(1050), text(result.findViewById(R.id.time), R.id.data));
        assertEquals(FormatUtils.formatKcal(260f), text(result.findViewById(R.id.calorie), R.id.data));
        // Average pace 1050 s ÷ 3.5 km = 300 s/km, formatted as 05'00''/km.
        assertEquals("05'00''/km", text(result.findViewById(R.id.average_speed), R.id.data));

        // Tapping the map opens the details screen, which is then started from the intent the
        // result screen issued.
        result.findViewById(R.id.map).performClick();
        TrainingDetailsActivity details = start(TrainingDetailsActivity.class, next(result, TrainingDetailsActivity.class));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) details.getSupportFragmentManager().findFragmentById(R.id.content)).getMapAsync(googleMap -> map[0] = googleMap);
        // The polyline has the three saved points. The start pin sits at the first point and the
        // stop pin at the last, and the camera is centred at 47.51 between them.
        assertEquals(3, map[0].getPolylines().get(0).getPoints().size());
        List<Marker> markers = map[0].getMarkers();
        assertEquals(R.drawable.start_pin, markers.get(1).getIcon().resourceId);
        assertEquals(47.50, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals(R.drawable.stop_pin, markers.get(3).getIcon().resourceId);
        assertEquals(47.52, markers.get(3).getPosition().latitude, 1e-9);
        assertEquals(47.51, map[0].getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void theLapListMarksTheFastestAndSlowestLap() {
        long id = trackedRun();
        // No "notsaved" extra is passed here, unlike the route test.
        TrainingResultActivity result = start(TrainingResultActivity.class, new Intent().putExtra("sessionid", id));
        result.findViewById(R.id.lap_times).performClick();
        TrainingDetailsActivity details = start(TrainingDetailsActivity.class, next(result, TrainingDetailsActivity.class));

        RecyclerView list = details.findViewById(R.id.lapList);
        RecyclerView.Adapter adapter = list.getAdapter();
        // One row per saved lap. Rows are created and bound through the adapter directly, so each
        // row's views can be read without a laid-out list.
        assertEquals(4, adapter.getItemCount());
        View[] rows = new View[4];
        for (int i = 0; i < 4; i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(holder, i);
            rows[i] = holder.itemView;
        }
        // Lap 1 at 5:00/km is unmarked. Lap 2 at 4:30/km (the fastest) and lap 3 at 5:30/km (the
        // slowest) show the indicator.
        assertEquals(View.INVISIBLE, rows[0].findViewById(R.id.lapIndicatorIV).getVisibility());
        assertEquals(View.VISIBLE, rows[1].findViewById(R.id.lapIndicatorIV).getVisibility());
        assertEquals(View.VISIBLE, rows[2].findViewById(R.id.lapIndicatorIV).getVisibility());
        // running total: 5:00 + 4:30 = 9:30 after the second lap
        assertTrue(text(rows[1], R.id.lapTimeTV).contains("09:30"));
        // 270 s over 1000 m gives 04'30''/km.
        assertEquals("04'30''/km", text(rows[1], R.id.lapPaceTV));
    }

    /** Signs in on the stub backend as the sign-in screen does. */
    private void login(String email) throws InterruptedException {
        // The callback result is captured in an array and the latch releases on success or error,
        // so the test thread can wait on the async login.
        LoginResponse[] result = new LoginResponse[1];
        CountDownLatch done = new CountDownLatch(1);
        new LoginTask(email, "jelszo", 7, new LoginTask.LoginCallback() {
            @Override
            public void onSuccess(LoginResponse response, int tag) {
                result[0] = response;
                done.countDown();
            }

            @Override
            public void onError(int status, int tag) {
                done.countDown();
            }
        }).login();
        // Fails if the task reports neither outcome within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The signed-in session, settings and user from the backend are stored as the active user,
        // so the later sync runs against this account.
        UserManager.getInstance().saveUser(app, 2, result[0].getSessionId(), result[0].getSettings(),
                result[0].getUser(), new UserProfileModel());
    }

    /** Runs the user data sync that the screen scheduled, as the task service would. */
    private void sync() {
        Intent task;
        // Started-service intents before the sync one are drained and dropped until the one tagged
        // "user_data_sync" appears.
        while (!"user_data_sync".equals((task = shadowOf(app).getNextStartedService()).getStringExtra("tag"))) {
        }
        // The task service runs the sync with the scheduled extras. 0 is the GCM network manager's
        // success result.
        assertEquals(0, Robolectric.setupService(NetworkGcmTaskService.class).onRunTask(new TaskParams("user_data_sync", task.getBundleExtra("extras"))));
    }

    /**
     * Columns come back as id, sport_id, distance, total_time, is_manual_entry at indices 0–4.
     * Callers close the database after reading.
     */
    private static Cursor sessionsStartedOn(long startedOn) {
        return DataManager.getInstance().openDatabase().rawQuery(
                "SELECT id, sport_id, distance, total_time, is_manual_entry FROM training_session WHERE started_on = ?",
                new String[]{String.valueOf(startedOn)});
    }

    /**
     * Values pair with ids by index. Each NumberPicker is set, then the dialog's button confirms.
     */
    private static void pick(DialogFragment picker, int[] ids, int... values) {
        for (int i = 0; i < ids.length; i++) ((NumberPicker) picker.getDialog().findViewById(ids[i])).setValue(values[i]);
        picker.getDialog().findViewById(R.id.button).performClick();
    }

    @Test
    public void aManualResultIsEnteredEditedAndDeletedAndSyncs() throws Exception {
        StubServer.ensureStarted();
        // A fresh address each run gives a new account on the stub backend.
        login("manual" + System.nanoTime() + "@example.org");
        TrainingResultActivity entry = start(TrainingResultActivity.class, new Intent());
        // A new entry has nothing to delete, so the delete button is hidden.
        assertEquals(View.GONE, entry.findViewById(R.id.deleteButton).getVisibility());
        TrainingResultEditFragment edit = (TrainingResultEditFragment) entry.getSupportFragmentManager().findFragmentByTag("TrainingResult");
        // the date and time pickers hand back 10 March 2024, 7:30
        View date = entry.findViewById(R.id.date);
        date.findViewById(R.id.data1).performClick();
        // The picker callbacks are called directly on the edit fragment with the chosen values, as
        // the pickers would on confirm.
        edit.onDateSet((DatePickerDialog) entry.getFragmentManager().findFragmentByTag("DatePicker"), 2024, Calendar.MARCH, 10);
        date.findViewById(R.id.data2).performClick();
        edit.onTimeSet((TimePickerDialog) entry.getFragmentManager().findFragmentByTag("DateTimePicker"), 7, 30, 0);
        entry.findViewById(R.id.distance).findViewById(R.id.data).performClick();
        ShadowLooper.idleMainLooper();
        pick((DialogFragment) entry.getSupportFragmentManager().findFragmentByTag("DistancePicker"),
                new int[]{R.id.kilometerPicker, R.id.meterPicker}, 5, 2);
        entry.findViewById(R.id.time).findViewById(R.id.data).performClick();
        ShadowLooper.idleMainLooper();
        pick((DialogFragment) entry.getSupportFragmentManager().findFragmentByTag("TimePicker"),
                new int[]{R.id.hourPicker, R.id.minutePicker, R.id.secondPicker}, 0, 26, 0);
        // pace and calories follow distance and duration
        assertEquals("05'00''/km", text(entry.findViewById(R.id.average_speed), R.id.data));
        assertTrue(edit.getSummary().getCalories() > 0);
        ((Spinner) entry.findViewById(R.id.sport_selector)).setSelection(2); // walking
        ShadowLooper.idleMainLooper();
        entry.findViewById(R.id.saveButton).performClick();
        // Saving finishes the screen.
        assertTrue(entry.isFinishing());

        Calendar started = Calendar.getInstance();
        started.setTimeInMillis(edit.getSummary().getStartTime());
        assertEquals(7, started.get(Calendar.HOUR_OF_DAY));
        assertEquals(10, started.get(Calendar.DAY_OF_MONTH));
        long startedOn = started.getTimeInMillis();
        Cursor saved = sessionsStartedOn(startedOn);
        assertTrue(saved.moveToFirst());
        // Selector position 2 was saved as sport id 3, with 5200 m, 1560000 ms and the
        // manual-entry flag set.
        assertEquals(3, saved.getInt(1));
        assertEquals(5200f, saved.getFloat(2), 0f);
        assertEquals(1560000L, saved.getLong(3));
        assertEquals(1, saved.getInt(4));
        long clientId = saved.getLong(0);
        // Before sync the stored id is negative.
        assertTrue(clientId < 0);
        DataManager.getInstance().closeDatabase();
        // opened from the calendar, then synced while open: the backend's id replaced the client one
        TrainingResultActivity editor = start(TrainingResultActivity.class, new Intent().putExtra("sessionid", clientId).putExtra("is", true));
        sync();
        ShadowLooper.idleMainLooper();
        saved = sessionsStartedOn(startedOn);
        assertTrue(saved.moveToFirst());
        long id = saved.getLong(0);
        DataManager.getInstance().closeDatabase();
        // After sync the same start time finds a positive id.
        assertTrue(id > 0);

        // edited on the open screen: 6 km, still one session
        editor.findViewById(R.id.distance).findViewById(R.id.data).performClick();
        ShadowLooper.idleMainLooper();
        pick((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("DistancePicker"),
                new int[]{R.id.kilometerPicker, R.id.meterPicker}, 6, 0);
        editor.findViewById(R.id.saveButton).performClick();
        sync();
        saved = sessionsStartedOn(startedOn);
        assertTrue(saved.moveToFirst());
        assertEquals(6000f, saved.getFloat(2), 0f);
        // Still a single row for that start time, and no completed sessions remain unsynced, so
        // the edit updated the synced session.
        assertEquals(1, saved.getCount());
        DataManager.getInstance().closeDatabase();
        assertEquals(0, DataManager.getInstance().getLocationDao().getCompletedUnsyncedSessions(DataManager.getInstance().openDatabase()).length);
        DataManager.getInstance().closeDatabase();

        // deleted: gone once the backend has it deleted too
        start(TrainingResultActivity.class, new Intent().putExtra("sessionid", id).putExtra("is", true)).findViewById(R.id.deleteButton).performClick();
        sync();
        SQLiteDatabase db = DataManager.getInstance().openDatabase();
        assertNull(DataManager.getInstance().getLocationDao().loadSession(db, id));
        DataManager.getInstance().closeDatabase();
    }

    /**
     * Opens the share dialog, taps the option at position `source`, and returns the intent wrapped
     * in the system chooser.
     */
    private Intent shared(TrainingResultActivity result, int source) {
        result.findViewById(R.id.shareButton).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) dialog(result, "ShareDialog")).getListView().performItemClick(null, source, source);
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharingSendsTheResultAsImageAndTextOrAsText() throws Exception {
        TrainingResultActivity result = start(TrainingResultActivity.class, new Intent().putExtra("sessionid", trackedRun()));
        // The expected share text for sport 1, 3.5 km, 17:30 and 05'00''/km. It ends with the
        // average pace label.
        String text = FormatUtils.formatShareText(1, result, FormatUtils.formatDecimal(3.5f), FormatUtils.formatSignedElapsed(1050), "05'00''/km");
        assertTrue(text, text.endsWith("átlagtempó: 05'00''/km"));

        // Option 0 shares a PNG through the app's file provider together with the text. The image
        // is written to share.png in the cache directory and must decode to a non-empty bitmap.
        Intent image = shared(result, 0);
        assertEquals("image/png", image.getType());
        assertEquals(text, image.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("hu.meldalio.futotars.fileprovider", uri.getAuthority());
        Bitmap picture = BitmapFactory.decodeFile(new File(result.getCacheDir(), "share.png").getPath());
        assertTrue(picture.getWidth() > 0 && picture.getHeight() > 0);

        // Option 1 shares the same text alone, with no stream attached.
        Intent plain = shared(result, 1);
        assertEquals("text/plain", plain.getType());
        assertEquals(text, plain.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(plain.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
