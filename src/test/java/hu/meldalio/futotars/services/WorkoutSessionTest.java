/*
 * The tests act as a small service host. setUp makes BackgroundService bindable, and runUntil
 * repeatedly drains the main looper, runs every service the app started, creating it on first use,
 * and moves the shadow clock forward 100 ms until a condition holds. The media info provider
 * records every clip the player opens into played, so assertions compare resource URIs in play
 * order. The first test runs a whole session: countdown, GPS fixes, pause and resume from the
 * notification, stop, and the saved result. The other two send minute-mark broadcasts straight
 * through SummaryBroadcaster to a registered AudioReceiver.
 */
package hu.meldalio.futotars.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;

import hdopen.vivicitta.R;
import hu.meldalio.futotars.activities.TrainingResultActivity;
import hu.meldalio.futotars.audio.AudioReceiver;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.dao.TrainingSessionDao;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanPartEntry;
import hu.meldalio.futotars.collection.model.user.UserProfileModel;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.sensor.SensorSettings;
import hu.meldalio.futotars.collection.model.workout.session.SessionInfo;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryDistance;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryPlan;
import hu.meldalio.futotarsbackend.model.Settings;
import hu.meldalio.futotarsbackend.model.TrainingPlanDayUnit;
import hu.meldalio.futotarsbackend.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The workout engine as SessionActivity drives it: TrainingServiceManager and BackgroundServiceManager, with
 * the test standing in for the system (it runs the services the app starts and hands out their binders), GPS
 * fixes fed through the location shadow and played clips read from the media player shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutSessionTest {
    private Application app;
    /**
     * The key is the service's fully qualified class name; each controller is created once and
     * reused for every later start command, and tearDown destroys them all.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Synchronized because the provider adds entries from the audio thread while the test thread
     * reads the list.
     */
    private final List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());
    /**
     * Collects the values BackgroundServiceManager passes to the countdown callback.
     */
    private final List<Integer> ticks = new ArrayList<>();
    /**
     * Incremented before each start command, so the start ids are 1, 2, 3 and so on.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the filters' speed limit raised (as the developer settings do), so fixes a second apart may be 600 m apart
        SensorSettings.setSpeed(app, 1, 1000f);
        // A 1 ms duration with no preparation delay lets each clip finish almost at once, so a
        // sequence plays through quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1, 0);
        });
        // BackgroundService is bound before anything starts it, so its binder must be registered
        // in advance.
        bindable(BackgroundService.class.getName());
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
    }

    /** As the system does on the first bind or start: creates the service and hands out its binder. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> bindable(String type) throws ClassNotFoundException {
        // The cast is unchecked; a name that is not on the classpath throws
        // ClassNotFoundException.
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(type);
        ServiceController<? extends Service> controller = Robolectric.buildService(service).create();
        services.put(type, controller);
        // After this registration, every bindService to this component receives the binder that
        // onBind returned here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                controller.get().onBind(new Intent(app, service)));
        return controller;
    }

    /** Runs what the app started, and lets the clock and the audio thread move, until the condition holds. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        // 400 rounds of 100 ms give 40 s of simulated time and at least 2 s of real sleeping
        // before the assertion fails.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Services that were not seen before go through bindable first; the looper is idled
            // after each command so that work posted by onStartCommand runs before the next intent
            // is handled.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String type = started.getComponent().getClassName();
                ServiceController<? extends Service> service = services.containsKey(type) ? services.get(type) : bindable(type);
                service.withIntent(started).startCommand(0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The condition is checked only once the looper is idle and every pending start has
            // been handled.
            if (condition.call()) return;
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            // A real pause, so the audio thread can make progress between rounds.
            Thread.sleep(5);
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * The URIs use the app's own package name so that they compare equal to the DataSources the
     * player recorded.
     */
    private List<DataSource> clips(int... raw) {
        List<DataSource> list = new ArrayList<>();
        for (int id : raw) list.add(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)));
        return list;
    }

    private void fix(double latitude) throws InterruptedException {
        // the sensor stamps fixes with their arrival time and measures speed between them; the GPS
        // provider delivers at most one fix per requested interval (2 s)
        Thread.sleep(1100);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // Only the latitude changes, so every distance runs north to south: 0.0054 degrees is
        // about 0.0054 × 111 km ≈ 600 m.
        location.setLongitude(19.04);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(Notification notification, int index) {
        // Reads the intent stored in the action's PendingIntent, so the test can check which
        // action it carries.
        return shadowOf(notification.actions[index].actionIntent).getSavedIntent();
    }

    @Test
    public void sessionCountsDownTracksPausesAndIsSavedOnStop() throws Exception {
        UserProfileModel runner = new UserProfileModel();
        runner.setGenderEnum(User.GenderEnumEnum.MALE);
        runner.setWeight(70);
        SessionState state = new SessionState(1, runner);
        // The first fix is measured from this start point.
        state.setStartLocation(new LatLng(47.5, 19.04));

        TrainingServiceManager training = new TrainingServiceManager(app, state);
        BackgroundServiceManager countdown = new BackgroundServiceManager(ticks::add);
        countdown.bind(app, state);
        // Waits until the app has started TrainingService, so its controller and binder exist
        // before connect binds to it.
        runUntil(() -> services.containsKey(TrainingService.class.getName()));
        training.connect(app, null);

        // the default settings count down from 10: prepare clip, 10 .. 1, "have a good run", then the start
        runUntil(() -> training.getState() == 1 && played.size() == 12);
        assertEquals(clips(R.raw.prepare_for_run_short, R.raw.num_10, R.raw.num_9, R.raw.num_8, R.raw.num_7, R.raw.num_6,
                R.raw.num_5, R.raw.num_4, R.raw.num_3, R.raw.num_2, R.raw.num_1, R.raw.have_a_good_run), played);
        // Only the last eleven ticks are compared, from 10 down to 0, so earlier callbacks do not
        // affect the check.
        assertEquals(Arrays.asList(10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0), ticks.subList(ticks.size() - 11, ticks.size()));
        countdown.setStarted(app, true);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(2000L, shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // 2 x ~600 m: the first kilometre lap closes and is announced (time, distance, average pace)
        played.clear();
        // 47.5 to 47.5054 to 47.5108 is two steps of about 600 m, about 1200 m in all, which
        // passes the first kilometre.
        fix(47.5054);
        fix(47.5108);
        // The pace clip ends the lap announcement, so once it appears the whole sequence has
        // played.
        runUntil(() -> played.size() > 0 && played.contains(clips(R.raw.minutes_per_km).get(0)));
        assertEquals(clips(R.raw.your_running_time).get(0), played.get(0));
        assertTrue(played.containsAll(clips(R.raw.distance_covered, R.raw.kilometer, R.raw.meter, R.raw.on_average)));
        SessionInfo info = training.getSessionInfo(0);
        assertNotNull(info);

        TrainingService service = (TrainingService) services.get(TrainingService.class.getName()).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("PAUSE", action(ongoing, 0).getAction());
        assertEquals("STOP", action(ongoing, 1).getAction());

        // pause from the notification: a fix during the pause counts no distance
        ongoing.actions[0].actionIntent.send();
        runUntil(() -> training.getState() == 2);
        // This fix is about 0.0092° ≈ 1020 m away and must add nothing while paused.
        fix(47.52);
        ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("RESUME", action(ongoing, 0).getAction());
        ongoing.actions[0].actionIntent.send();
        runUntil(() -> training.getState() == 1);
        // Measured from the last counted fix at 47.5108, this adds another 0.0054° ≈ 600 m, for
        // about 1800 m in total; measuring from the paused fix would give only about 1620 m.
        fix(47.5162);

        training.stop();
        runUntil(() -> training.getState() == 3);
        // Stopping opens the result screen, carrying the session id as the "sessionid" extra.
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(TrainingResultActivity.class.getName(), result.getComponent().getClassName());
        long id = result.getLongExtra("sessionid", 0);
        assertEquals(state.getSessionId(), id);

        TrainingSessionDao dao = DataManager.getInstance().getLocationDao();
        SQLiteDatabase db = DataManager.getInstance().openDatabase();
        SessionTracker saved = dao.loadSession(db, id);
        SummaryDistance[] laps = dao.queryLapDistances(db, id);
        LocationPoint[] points = dao.queryLocationPointsForSession(db, id);
        DataManager.getInstance().closeDatabase();
        // Three segments of about 600 m give about 1800 m, checked within ±30 m.
        assertEquals(1800f, saved.getSessionSummary().getDistance(), 30f);
        assertTrue(saved.getSessionSummary().getCalories() > 0);
        assertTrue(saved.getSessionSummary().getAvgSpeed() > 0);
        assertTrue(saved.getSessionSummary().getMaxSpeed() > 0);
        // One full kilometre lap plus the remaining lap of roughly 800 m.
        assertEquals(2, laps.length);
        assertFalse(points.length < 6);
    }

    /**
     * Every unit made here belongs to plan day 1.
     */
    private static TrainingPlanDayUnit unit(long id, int position, int meters, int seconds, long type) {
        TrainingPlanDayUnit unit = new TrainingPlanDayUnit();
        unit.setId(id);
        unit.setTrainingPlanDayId(1L);
        unit.setPosition(position);
        unit.setNumMeters(meters);
        unit.setNumSeconds(seconds);
        unit.setSportUnitTypeId(type);
        return unit;
    }

    @Test
    public void minuteAnnouncementOncePerMarkAndNextStageAfterADistancePart() throws Exception {
        // M5 announces every five minutes; the setting lives on the active user, so it is put back
        // to OFF at the end.
        UserManager.getInstance().getActiveUser().getSettings()
                .setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.M5);
        // The receiver plays the clips for each broadcast and is unregistered at the end of the
        // test.
        BroadcastReceiver audio = AudioReceiver.register(app);
        SessionState state = new SessionState(1, new UserProfileModel());
        // Starting 300000 ms = 5 minutes ago and updating elapsed time puts the state exactly on
        // the five-minute mark.
        state.start(System.currentTimeMillis() - 300000L);
        state.updateElapsed();

        // five minutes in: running time, 5 minutes (no distance or pace yet); a second broadcast at the same mark is silent
        SummaryBroadcaster.broadcast(app, "hu.meldalio.futotars.training.lap.minute", state, new Summary(), null, null, null);
        runUntil(() -> played.size() == 3);
        SummaryBroadcaster.broadcast(app, "hu.meldalio.futotars.training.lap.minute", state, new Summary(), null, null, null);
        // One round of the looper followed by 300 ms of real time gives the second broadcast a
        // chance to play something before the check that only three clips were played.
        runUntil(() -> true);
        Thread.sleep(300);
        assertEquals(clips(R.raw.your_running_time, R.raw.num_5, R.raw.minute), played);

        // a 400 m slow run is over, a 1 minute walk begins: beep (the finished part was distance-based), next stage
        played.clear();
        SQLiteDatabase db = DataManager.getInstance().openDatabase();
        // The units are stored so that their types can be looked up: 501 is a 400 m type 3 part
        // and 502 a 60 s type 2 part, which is announced as walking.
        DataManager.getInstance().getStatsDao().saveUnit(db, unit(501, 1, 400, 0, 3));
        DataManager.getInstance().getStatsDao().saveUnit(db, unit(502, 2, 0, 60, 2));
        DataManager.getInstance().closeDatabase();
        List<TrainingPlanPartEntry> parts = new ArrayList<>(Arrays.asList(
                new TrainingPlanPartEntry(501, 400, 0, 0), new TrainingPlanPartEntry(502, 0, 60000, 0)));
        // Both laps share the same parts list.
        List<SummaryPlan> laps = Arrays.asList(new SummaryPlan(null, parts), new SummaryPlan(null, parts));
        new SummaryBroadcaster(app, state).broadcastPlanPart(new Summary(), laps, parts);
        runUntil(() -> played.size() == 5);
        // The beep belongs to the finished distance part; "1 minute" comes from the next part's
        // 60000 ms.
        assertEquals(clips(R.raw.beep, R.raw.next_stage, R.raw.num_1, R.raw.minute, R.raw.walking), played);
        app.unregisterReceiver(audio);
        UserManager.getInstance().getActiveUser().getSettings()
                .setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.OFF);
    }

    @Test
    public void announcementsGoOnAfterTheAudioFocusIsLostMidClip() throws Exception {
        UserManager.getInstance().getActiveUser().getSettings()
                .setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.M5);
        BroadcastReceiver audio = AudioReceiver.register(app);
        // the first clip of the five-minute mark is still playing when a notification takes the focus for a moment
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        SessionState state = new SessionState(1, new UserProfileModel());
        state.start(System.currentTimeMillis() - 300000L);
        state.updateElapsed();
        SummaryBroadcaster.broadcast(app, "hu.meldalio.futotars.training.lap.minute", state, new Summary(), null, null, null);
        runUntil(() -> played.size() == 1);
        // The last focus request is the one made for this announcement, so its listener receives
        // the simulated changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss followed by a gain, as when a notification takes the audio focus for a
        // moment.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        // the ten-minute mark is announced again
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1, 0);
        });
        played.clear();
        SessionState later = new SessionState(1, new UserProfileModel());
        // 600000 ms = 10 minutes, a new mark, so a full three-clip announcement is expected.
        later.start(System.currentTimeMillis() - 600000L);
        later.updateElapsed();
        SummaryBroadcaster.broadcast(app, "hu.meldalio.futotars.training.lap.minute", later, new Summary(), null, null, null);
        runUntil(() -> played.size() == 3);
        assertEquals(clips(R.raw.your_running_time, R.raw.num_10, R.raw.minute), played);
        app.unregisterReceiver(audio);
        UserManager.getInstance().getActiveUser().getSettings()
                .setAnnouncementFrequencyMinutesEnum(Settings.AnnouncementFrequencyMinutesEnumEnum.OFF);
    }
}
