/*
 * Drives the sync, login and measurement tasks against a stub server. runScheduled takes
 * started-service intents until it finds the wanted tag, then runs NetworkGcmTaskService.onRunTask
 * on the test thread and expects success. login waits on a latch for LoginTask, and saveRun writes
 * a local session whose client id is its negated start time. The tests cover uploading and later
 * downloading measurements, a core-data sync scheduled while offline, and a user sync refused with
 * 401.
 */
package hu.meldalio.futotars.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.google.android.gms.gcm.TaskParams;
import com.google.android.gms.maps.model.LatLng;

import hu.meldalio.futotars.activities.TrainingResultActivity;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.UserPrefs;
import hu.meldalio.futotars.collection.dao.TrainingSessionDao;
import hu.meldalio.futotars.collection.model.user.UserProfileModel;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryDistance;
import hu.meldalio.futotars.collection.model.workout.summary.calorie.CalorieCalculator;
import hu.meldalio.futotars.services.NetworkGcmTaskService;
import hu.meldalio.futotars.util.BackendHelper;
import hu.meldalio.futotarsbackend.model.LoginResponse;
import hu.meldalio.futotarsbackend.model.TrainingPlan;
import hu.meldalio.futotarsbackend.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The sync, login and measurement tasks against the stub backend, started as the app schedules them. */
@RunWith(RobolectricTestRunner.class)
public class SyncTasksTest {
    private Context context;
    private DataManager dm;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        context = RuntimeEnvironment.getApplication();
        dm = DataManager.getInstance();
    }

    /** Runs the next task that was handed to NetworkGcmTaskService, after checking its tag. */
    private Intent runScheduled(String tag) {
        Intent intent;
        do {
            intent = shadowOf((Application) context).getNextStartedService();
            assertNotNull("no " + tag + " task scheduled", intent);
        } while (!tag.equals(intent.getStringExtra("tag")));
        assertEquals(NetworkGcmTaskService.class.getName(), intent.getComponent().getClassName());
        NetworkGcmTaskService service = Robolectric.setupService(NetworkGcmTaskService.class);
        assertEquals(0, service.onRunTask(new TaskParams(tag, intent.getBundleExtra("extras"))));
        return intent;
    }

    /** E-mail login through LoginTask, stored as the sign-in screen stores it. */
    private LoginResponse login(String email) throws InterruptedException {
        // Single-element array, since the anonymous callback cannot assign to a local variable.
        final LoginResponse[] result = new LoginResponse[1];
        final CountDownLatch done = new CountDownLatch(1);
        new LoginTask(email, "jelszo", 7, new LoginTask.LoginCallback() {
            @Override
            public void onSuccess(LoginResponse response, int tag) {
                // A response is accepted only if it comes back with the tag 7 passed in; onError
                // leaves the result null, so the assertion below reports "login failed".
                result[0] = tag == 7 ? response : null;
                done.countDown();
            }

            @Override
            public void onError(int status, int tag) {
                done.countDown();
            }
        }).login();
        // Waits up to 10 s for either callback.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull("login failed", result[0]);
        UserManager.getInstance().saveUser(context, 2, result[0].getSessionId(), result[0].getSettings(),
                result[0].getUser(), new UserProfileModel());
        return result[0];
    }

    /** A 15-point run, ended by its stop point, of the active user, saved as the training service saves it. */
    private long saveRun(long start) {
        SessionState state = new SessionState(1, UserManager.getInstance().getActiveUserProfile());
        state.start(start);
        SessionTracker tracker = new SessionTracker(context, state,
                new CalorieCalculator(context, 1, User.GenderEnumEnum.MALE, 70), null, null);
        LocationPoint prev = null;
        for (int i = 0; i < 15; i++) {
            // Points are 30 s apart and 0.001° ≈ 111 m apart, so 14 steps cover about 1556 m and
            // give two laps, 1000 m and about 556 m; the last latitude is 47.5 + 14 × 0.001 =
            // 47.514.
            prev = new LocationPoint(prev, start + i * 30000L, new LatLng(47.5 + i * 0.001, 19.04), 110, i == 0 ? "start" : i == 14 ? "stop" : "run");
            tracker.addLocationPoint(prev);
        }
        // Finishes at 14 × 30000 = 420000 ms, the time of the stop point.
        state.finish(start + 14 * 30000L);
        tracker.finish();
        SQLiteDatabase db = dm.openDatabase();
        dm.getLocationDao().saveSession(db, state, tracker);
        dm.closeDatabase();
        // The client id is the negated start time, and the later lookups by clientId depend on
        // that.
        return -start;
    }

    @Test
    public void loginSyncUploadThenTheMeasurementsComeBackToASessionWithoutThem() throws Exception {
        // The email is made unique with nanoTime, so each run signs in as a new user on the stub
        // server.
        LoginResponse login = login("sync" + System.nanoTime() + "@example.org");
        assertEquals(login.getUser().getId().longValue(), UserManager.getInstance().getActiveUser().getUserId());
        long start = 1554000000000L;
        long clientId = saveRun(start);

        runScheduled("user_data_sync");
        // the server's id replaced the client id on the session, its laps and points
        Intent upload = runScheduled("upload_training_data");
        long serverId = upload.getBundleExtra("extras").getLong("sessionid");
        assertTrue(serverId > 0);
        // The first broadcast is the id change, and it carries the old client id.
        Intent update = shadowOf((Application) context).getBroadcastIntents().get(0);
        assertEquals("hu.meldalio.futotars.session.update", update.getAction());
        assertEquals(clientId, update.getLongExtra("oldid", 0));
        TrainingSessionDao dao = dm.getLocationDao();
        SQLiteDatabase db = dm.openDatabase();
        assertNull(dao.loadSession(db, clientId));
        assertEquals(2, dao.queryLapDistances(db, serverId).length);

        // the session as it comes from the server to another device: without laps and points
        db.delete("lap", "training_session_id = ?", new String[] {String.valueOf(serverId)});
        db.delete("location", "training_session_id = ?", new String[] {String.valueOf(serverId)});
        assertFalse(dao.hasLaps(db, serverId));
        dm.closeDatabase();

        // the result screen downloads them, and hears of it after a garbage collection that comes
        // first, since the download's save waits for this transaction
        db = dm.openDatabase();
        db.beginTransaction();
        TrainingResultActivity result;
        try {
            result = Robolectric.buildActivity(TrainingResultActivity.class,
                    new Intent(context, TrainingResultActivity.class).putExtra("sessionid", serverId)).setup().get();
            System.gc();
            // The transaction is still open here, so the download cannot have been saved yet and
            // onCancel still returns true.
            assertTrue(result.onCancel());
        } finally {
            db.endTransaction();
            dm.closeDatabase();
        }
        // After the transaction ends, polls every 20 ms for up to 10 s until onCancel turns false.
        for (int i = 0; i < 500 && result.onCancel(); i++) {
            Thread.sleep(20);
        }
        assertFalse(result.onCancel());
        db = dm.openDatabase();
        SummaryDistance[] laps = dao.queryLapDistances(db, serverId);
        LocationPoint[] points = dao.queryLocationPointsForSession(db, serverId);
        dm.closeDatabase();
        // The first downloaded lap is the full kilometre, and it starts at the session start.
        assertEquals(1000f, laps[0].getDistance(), 1f);
        assertEquals(start, laps[0].getStartTime());
        assertEquals(15, points.length);
        assertEquals("start", points[0].poiType);
        assertEquals(47.514, points[14].position.latitude, 1e-9);
    }

    @Test
    public void coreDataSyncScheduledOfflineRunsOnceGcmStartsItAndStampsTheSync() throws Exception {
        // offline, the task is left to GcmNetworkManager, which starts the service with it
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        long before = UserPrefs.getCoreDataSync();
        BackendHelper.scheduleSyncIfStale(context, false);
        Intent scheduled = shadowOf((Application) context).getNextStartedService();
        assertEquals("core_data", scheduled.getStringExtra("tag"));
        // Starts the service with the scheduled intent, as GcmNetworkManager would; the task runs
        // off the test thread, so its sync stamp is polled.
        Robolectric.buildService(NetworkGcmTaskService.class, scheduled).create().startCommand(0, 1);
        for (int i = 0; i < 500 && UserPrefs.getCoreDataSync() == before; i++) {
            Thread.sleep(20);
        }
        // The stamp must be from the last minute, not the earlier value.
        assertTrue(System.currentTimeMillis() - UserPrefs.getCoreDataSync() < 60000L);
        TrainingPlan[] easy = dm.getStatsDao().findPlansByLevel(TrainingPlan.TrainingPlanLevelEnumEnum.EASY);
        assertTrue(easy.length > 0);
        // The downloaded core data includes EASY plans, and the first of them has days.
        assertFalse(dm.getStatsDao().findDaysByPlan(dm.getStatsDao().findPlanById(easy[0].getId())).isEmpty());
    }

    @Test
    public void aRefusedUserSyncLeavesTheLocalSessionUnsynced() throws Exception {
        String email = "expired" + System.nanoTime() + "@example.org";
        LoginResponse login = login(email);
        long clientId = saveRun(1556000000000L);
        // the session id has expired on the server: 401
        BackendHelper.storeCredentials(email, "expired-session");
        runScheduled("user_data_sync");

        // After a refused sync, the user's sync stamp stays at 0.
        assertEquals(0L, UserPrefs.getUserDataSync(login.getUser().getId()));
        SQLiteDatabase db = dm.openDatabase();
        assertNotNull(dm.getLocationDao().loadSession(db, clientId));
        assertEquals(15, dm.getLocationDao().queryLocationPointsForSession(db, clientId).length);
        boolean pending = false;
        // The session must still be listed among the completed unsynced sessions.
        for (SessionTracker unsynced : dm.getLocationDao().getCompletedUnsyncedSessions(db)) {
            pending |= unsynced.getState().getSessionId() == clientId;
        }
        dm.closeDatabase();
        assertTrue(pending);
    }
}
