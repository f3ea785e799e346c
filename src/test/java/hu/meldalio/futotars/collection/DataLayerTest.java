/*
 * Exercises the data layer through the DataManager singleton and its DAOs. Sessions tracked with
 * SessionTracker are saved and read back, training plans are stored and queried with their days
 * and units, and TimelineCache is built over saved sessions and races. UserManager logs users in
 * and out, UserMigrator carries a legacy futotars_v4.db across, and CalorieCalculator is checked
 * against known values. Writes and the session queries take a handle from dm.openDatabase() and
 * give it back with dm.closeDatabase(). A locally saved session is keyed by its negated start
 * time, a migrated one by its negated finish time.
 */
package hu.meldalio.futotars.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.AccessToken;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.collection.dao.PlannedMovementDao;
import hu.meldalio.futotars.collection.dao.RaceDao;
import hu.meldalio.futotars.collection.dao.SportDao;
import hu.meldalio.futotars.collection.dao.TrainingPlanDao;
import hu.meldalio.futotars.collection.dao.TrainingSessionDao;
import hu.meldalio.futotars.collection.migration.UserMigrator;
import hu.meldalio.futotars.util.TrainingCalendarUtils;
import hu.meldalio.futotars.collection.model.FeedItem;
import hu.meldalio.futotars.collection.model.PlannedMovementItem;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDetails;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanUnit;
import hu.meldalio.futotars.collection.model.user.UserProfileModel;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryDistance;
import hu.meldalio.futotars.collection.model.workout.summary.calorie.CalorieCalculator;
import hu.meldalio.futotarsbackend.model.PlannedMovement;
import hu.meldalio.futotarsbackend.model.Race;
import hu.meldalio.futotarsbackend.model.Settings;
import hu.meldalio.futotarsbackend.model.SportUnitType;
import hu.meldalio.futotarsbackend.model.TrainingPlan;
import hu.meldalio.futotarsbackend.model.TrainingPlan.TrainingPlanLevelEnumEnum;
import hu.meldalio.futotarsbackend.model.TrainingPlanDay;
import hu.meldalio.futotarsbackend.model.TrainingPlanDayUnit;
import hu.meldalio.futotarsbackend.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/** The data layer on the shipped FutotarsV5.db. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Taken from AppContext; used to build trackers and calorie calculators and to find the legacy
     * database path.
     */
    private Context context;
    private DataManager dm;

    @Before
    public void setUp() {
        context = AppContext.getInstance().getContext();
        // DataManager is a singleton, so every test here works on the same instance.
        dm = DataManager.getInstance();
    }

    /**
     * clear() zeroes every field first, so only the given fields count: the 15th of the month at
     * 10:00 local time, with seconds and milliseconds at 0. The month is zero-based as in
     * Calendar, so midMonth(2019, 3) falls in the fourth month.
     */
    private static long midMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, 15, 10, 0);
        return c.getTimeInMillis();
    }

    /** A tracked run of 14 points 111 m apart: 1.55 km, two laps. */
    private SessionTracker track(long start) {
        SessionState state = new SessionState(1, UserManager.getInstance().getActiveUserProfile());
        state.start(start);
        SessionTracker tracker = new SessionTracker(context, state,
                new CalorieCalculator(context, 1, User.GenderEnumEnum.MALE, 70), null, null);
        LocationPoint prev = null;
        // Fifteen points, i from 0 to 14, each 30 s after the last and 0.001° of latitude (about
        // 111 m) further north, make 14 gaps: about 1557 m in 420 s. Each point is built from the
        // previous one, and only the first is marked start.
        for (int i = 0; i < 15; i++) {
            prev = new LocationPoint(prev, start + i * 30000L, new LatLng(47.5 + i * 0.001, 19.04), 110, i == 0 ? "start" : "run");
            tracker.addLocationPoint(prev);
        }
        // The state is finished at the last point's time before the tracker itself finishes.
        state.finish(start + 14 * 30000L);
        tracker.finish();
        return tracker;
    }

    @Test
    public void sessionWithLapsAndPointsIsSavedAndReadBack() {
        long start = midMonth(2019, 3);
        SessionTracker tracker = track(start);
        // getLocationDao hands back the TrainingSessionDao.
        TrainingSessionDao dao = dm.getLocationDao();
        SQLiteDatabase db = dm.openDatabase();
        dao.saveSession(db, tracker.getState(), tracker);

        // A locally saved session is looked up by its negated start time.
        SessionTracker read = dao.loadSession(db, -start);
        SummaryDistance[] laps = dao.queryLapDistances(db, -start);
        LocationPoint[] points = dao.queryLocationPointsForSession(db, -start);
        dm.closeDatabase();

        assertEquals(start, read.getSessionSummary().getStartTime());
        // Distance is compared within 0.5 m, since it comes back as a float.
        assertEquals(tracker.getSessionSummary().getDistance(), read.getSessionSummary().getDistance(), 0.5f);
        assertEquals(tracker.getSessionSummary().getTotalTime(), read.getSessionSummary().getTotalTime());
        assertTrue(read.getSessionSummary().getCalories() > 0);
        // About 1557 m splits into one full 1000 m lap and one partial lap.
        assertEquals(2, laps.length);
        assertEquals(1000f, laps[0].getDistance(), 1f);
        assertEquals(15, points.length);
        assertEquals("start", points[0].poiType);
        // The last point lies at 47.5 + 14 × 0.001 = 47.514.
        assertEquals(47.514, points[14].position.latitude, 1e-9);
    }

    @Test
    public void trainingPlansByLevelDaysUnitsAndActivePlanReplacement() {
        // getStatsDao hands back the TrainingPlanDao.
        TrainingPlanDao plans = dm.getStatsDao();
        SQLiteDatabase db = dm.openDatabase();
        SportUnitType slow = new SportUnitType();
        slow.setId(3L);
        slow.setSportId(1L);
        slow.setName("lassú futás");
        // Sport unit type 3 is stored first so that the unit saved below can resolve its name
        // through it.
        dm.getPlanDao().saveSportUnitType(db, slow);
        TrainingPlanLevelEnumEnum[] levels = {TrainingPlanLevelEnumEnum.NOTRAINING, TrainingPlanLevelEnumEnum.EASY, TrainingPlanLevelEnumEnum.ADVANCED};
        // Plans 10, 11 and 12 get the three levels in that order.
        for (int p = 0; p < levels.length; p++) {
            TrainingPlan plan = new TrainingPlan();
            plan.setId(10L + p);
            plan.setTrainingPlanTypeId(1L);
            plan.setTrainingPlanLevelEnum(levels[p]);
            plan.setName("terv " + p);
            plans.savePlan(db, plan);
        }
        // plan 10: day positions 1 (run), 2 (rest), 3 (run), 8 (run), saved out of order
        int[] positions = {8, 2, 1, 3};
        for (int position : positions) {
            TrainingPlanDay day = new TrainingPlanDay();
            // Day ids are 100 plus the position, so day 101 is position 1 and day 108 is position
            // 8.
            day.setId(100L + position);
            day.setTrainingPlanId(10L);
            day.setPosition(position);
            day.setIsRestDay(position == 2);
            plans.saveDay(db, day);
        }
        // One 600 s unit of type 3 at position 1 on day 101.
        TrainingPlanDayUnit unit = new TrainingPlanDayUnit();
        unit.setId(1000L);
        unit.setTrainingPlanDayId(101L);
        unit.setSportUnitTypeId(3L);
        unit.setPosition(1);
        unit.setNumSeconds(600);
        plans.saveUnit(db, unit);
        dm.closeDatabase();

        // The EASY lookup matches two of the three plans, the ADVANCED lookup one.
        assertEquals(2, plans.findPlansByLevel(TrainingPlanLevelEnumEnum.EASY).length);
        assertEquals(1, plans.findPlansByLevel(TrainingPlanLevelEnumEnum.ADVANCED).length);
        TrainingPlanDetails details = plans.findPlanById(10L);
        assertEquals(4, details.getDays().size());
        // Days come back in position order, whatever order they were saved in.
        assertEquals(Integer.valueOf(1), details.getDays().get(0).getPosition());
        List<TrainingPlanUnit> units = plans.findUnitsByDay(101L);
        assertEquals("lassú futás", units.get(0).getSportUnitType().getName());
        // getWeekNumbers maps day id to week number: day 103 (position 3) gets week 2 and day 108
        // (position 8) gets week 1.
        assertEquals(Integer.valueOf(2), plans.getWeekNumbers(10L).get(103L));
        assertEquals(Integer.valueOf(1), plans.getWeekNumbers(10L).get(108L));
        // a plan started on Friday 23 March 2018 is on its third day on Sunday, when the clocks go forward
        TimeZone zone = TimeZone.getDefault();
        // The zone is forced so the span crosses the switch to summer time. It is put back in
        // finally so later tests keep the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Budapest"));
        try {
            PlannedMovementItem started = new PlannedMovementItem();
            started.setStartDatetime(new GregorianCalendar(2018, Calendar.MARCH, 23, 9, 0).getTimeInMillis());
            started.setTrainingPlan(details);
            long sunday = new GregorianCalendar(2018, Calendar.MARCH, 25, 18, 0).getTimeInMillis();
            // Counting the start day as day 1, two days later lands on the day at position 3.
            assertEquals(Integer.valueOf(3), started.getDayAt(sunday).getPosition());
        } finally {
            TimeZone.setDefault(zone);
        }

        // the adopted plan is the active one; adopting another soft-deletes a synced one
        PlannedMovementDao movements = dm.getProfileDao();
        long userId = UserManager.getInstance().getActiveUser().getUserId();
        // A plan with the positive id 5 is adopted first, then one with the negative id -7. The
        // checks below show id 5 listed as deleted and -7 as unsynced, its client id being its own
        // id.
        assertTrue(movements.replaceTrainingPlan(movement(5L, 10L, userId)));
        assertEquals(Long.valueOf(10L), movements.loadActiveTrainingPlan().getTrainingPlanId());
        assertTrue(movements.replaceTrainingPlan(movement(-7L, 12L, userId)));
        PlannedMovementItem active = movements.loadActiveTrainingPlan();
        assertEquals(Long.valueOf(12L), active.getTrainingPlanId());
        assertEquals(Long.valueOf(-7L), active.getId());
        db = dm.openDatabase();
        assertEquals(5L, (long) movements.getDeletedIds(db).get(0));
        assertEquals(Long.valueOf(-7L), movements.getUnsynced(db)[0].getClientId());
        dm.closeDatabase();
    }

    /**
     * Builds a training-plan movement for the given user and plan, starting now.
     */
    private static PlannedMovement movement(long id, long planId, long userId) {
        PlannedMovement pm = new PlannedMovement();
        pm.setId(id);
        pm.setUserId(userId);
        pm.setTrainingPlanId(planId);
        pm.setStartDatetime(System.currentTimeMillis());
        pm.setMovementTypeEnum(PlannedMovement.MovementTypeEnumEnum.TRAININGPLAN);
        return pm;
    }

    @Test
    public void calendarTimelineListsTheMonthsSessionsAndRaces() {
        long month = midMonth(2018, 5);
        SessionTracker tracker = track(month);
        SQLiteDatabase db = dm.openDatabase();
        dm.getLocationDao().saveSession(db, tracker.getState(), tracker);
        Race race = new Race();
        race.setId(77L);
        race.setSportId(1L);
        // The race starts one day (86 400 000 ms) after the session and ends an hour after that,
        // since 90 000 000 ms is 25 h.
        race.setStartDate(month + 86400000L);
        race.setEndDate(month + 90000000L);
        race.setIsSupported(true);
        race.setName("Futóverseny");
        dm.getWorkoutDao().save(db, race);
        dm.closeDatabase();

        TimelineCache timeline = new TimelineCache();
        // reload reads the saved sessions and races into the cache.
        timeline.reload();
        List<FeedItem> items = timeline.getItemsAt(month);
        // The month holds both the session and the race.
        assertEquals(2, items.size());
        // Mode 3 narrows the month to one of its two items.
        timeline.setMode(3);
        assertEquals(1, timeline.getItemsAt(month).size());
        // A month with no items gives null, not an empty list.
        assertNull(timeline.getItemsAt(midMonth(2000, 0)));
    }

    @Test
    public void calendarTimelineIncludesTheCurrentMonthWhenAllItsDataLiesAhead() {
        long now = System.currentTimeMillis();
        Race race = new Race();
        race.setId(78L);
        race.setSportId(1L);
        // Two calls to getNextMonth put the race two months ahead of now.
        race.setStartDate(TrainingCalendarUtils.getNextMonth(TrainingCalendarUtils.getNextMonth(now)));
        race.setEndDate(race.getStartDate() + 3600000L);
        race.setIsSupported(true);
        race.setName("Jövő évi futás");
        dm.getWorkoutDao().save(dm.openDatabase(), race);
        dm.closeDatabase();

        TimelineCache timeline = new TimelineCache();
        timeline.reload();
        // The current month still gets window 0 when all data lies ahead. The count of 3 covers
        // the current month, the next one and the race's month.
        assertEquals(0, timeline.indexOfWindow(TrainingCalendarUtils.getFirstDayOfMonth(now)));
        assertEquals(3, timeline.getWindowCount());
    }

    @Test
    public void loginAndLogoutChangeTheActiveUser() {
        UserManager users = UserManager.getInstance();
        User server = new User();
        server.setId(42L);
        server.setEmail("futo@example.com");
        server.setName("Futó Ferenc");
        Settings settings = new Settings();
        // A Facebook token is set so that the logout below can be shown to clear it.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user"));

        // Login provider 0, a session id and the server user become the active user.
        users.saveUser(context, 0, "session-42", settings, server, new UserProfileModel());
        assertEquals(42L, users.getActiveUser().getUserId());
        assertEquals("futo@example.com", users.getActiveUserProfile().getEmail());
        assertEquals("session-42", users.getActiveUser().getSessionId(context));

        // After logout the active user has id 0 and no session, and the Facebook token is gone,
        // yet user 42 can still be read by id.
        users.logout(context, new GoogleApiClient());
        assertEquals(0L, users.getActiveUser().getUserId());
        assertNull(users.getActiveUser().getSessionId(context));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNotNull(users.getUser(42L));
    }

    @Test
    public void theActiveUserStaysResolvedAfterThreeOtherUsersAreRead() {
        UserManager users = UserManager.getInstance();
        // Three other users are stored through getSettingsDao().saveProfile.
        for (long id = 101; id <= 103; id++) {
            User other = new User();
            other.setId(id);
            dm.getSettingsDao().saveProfile(other);
        }
        long active = users.getActiveUser().getUserId();
        // Reading each of them by id must not change which user getActiveUser returns.
        for (long id = 101; id <= 103; id++) {
            assertNotNull(users.getUser(id));
        }
        assertEquals(active, users.getActiveUser().getUserId());
    }

    @Test
    public void trimmedLapsAddUpToTheSessionWhenTimeAndDistanceEndInTheSameLap() {
        SessionTracker tracker = track(midMonth(2019, 5)); // about 1557 m in 420 s
        long start = tracker.getSessionSummary().getStartTime();
        // Three laps of 300 s and 1000 m each. The session, about 1557 m in 420 s, ends in the
        // second lap by both time and distance. trimLaps therefore drops the third lap and cuts
        // the second to about 557 m and 120 s, so the two kept laps add up to the session.
        SummaryDistance[] laps = {new SummaryDistance(300, 1000, start, start + 300000L),
                new SummaryDistance(300, 1000, start + 300000L, start + 600000L),
                new SummaryDistance(300, 1000, start + 600000L, start + 900000L)};
        SummaryDistance[] kept = SummaryDistance.trimLaps(tracker, laps);
        assertEquals(2, kept.length);
        assertEquals(tracker.getSessionSummary().getDistance(), kept[0].getDistance() + kept[1].getDistance(), 0.01f);
        assertEquals(420L, kept[0].getTotalTimeSeconds() + kept[1].getTotalTimeSeconds());
    }

    @Test
    public void legacyWorkoutArrivesWithLapsAndPoints() {
        // The legacy database is created at the path that the migration below picks it up from.
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("futotars_v4.db"), null);
        legacy.execSQL("CREATE TABLE user (userid TEXT, email TEXT)");
        legacy.execSQL("CREATE TABLE workout_session (_id INTEGER PRIMARY KEY, user_id TEXT, workout_session_uuid TEXT,"
                + " finish_date INTEGER, sport_type INTEGER, manual_entry INTEGER, start_date INTEGER, active_time_taken INTEGER,"
                + " start_lat REAL, start_lng REAL, workout_day_uuid INTEGER, contest_uuid INTEGER, workout_type INTEGER,"
                + " distance_taken REAL, avg_speed REAL, max_speed REAL, calories_burned REAL, remark TEXT, locally_deleted INTEGER)");
        legacy.execSQL("CREATE TABLE lap_data (session_id INTEGER, time_in_seconds INTEGER, timestamp INTEGER, distance_in_meters REAL)");
        legacy.execSQL("CREATE TABLE location (session_id INTEGER, timestamp INTEGER, latitude REAL, longitude REAL)");
        legacy.execSQL("CREATE TABLE session_event (session_id INTEGER, timestamp INTEGER, event INTEGER)");
        // start and finish are 700 000 ms apart, which matches active_time_taken of 700 s.
        long start = midMonth(2016, 8), finish = start + 700000L;
        legacy.execSQL("INSERT INTO workout_session (_id, user_id, finish_date, sport_type, start_date, active_time_taken,"
                + " start_lat, start_lng, workout_type, distance_taken, avg_speed, calories_burned, remark) VALUES"
                + " (3, '', ?, 1, ?, 700, 47.5, 19.04, 1, 2000, 350, 140, 'régi futás')", new Object[]{finish, start});
        // Lap rows hold running totals: 340 s at 1000 m, then 700 s at 2000 m. The second migrated
        // lap is therefore 700 − 340 = 360 s (360 000 ms) over 2000 − 1000 = 1000 m.
        legacy.execSQL("INSERT INTO lap_data VALUES (3, 340, ?, 1000), (3, 700, ?, 2000)", new Object[]{start, start + 340000L});
        // Two location rows and two session events become four points, the first marked start and
        // the last marked stop at the last location's latitude of 47.51.
        legacy.execSQL("INSERT INTO location VALUES (3, ?, 47.5, 19.04), (3, ?, 47.51, 19.04)", new Object[]{start + 1000L, finish - 1000L});
        legacy.execSQL("INSERT INTO session_event VALUES (3, ?, 0), (3, ?, 3)", new Object[]{start, finish});
        legacy.setVersion(2);
        legacy.close();

        UserMigrator.migrate(UserManager.getInstance().getActiveUser());

        TrainingSessionDao dao = dm.getLocationDao();
        SQLiteDatabase db = dm.openDatabase();
        // A migrated session is keyed by its negated finish time, not by its start time.
        SessionTracker session = dao.loadSession(db, -finish);
        SummaryDistance[] laps = dao.queryLapDistances(db, -finish);
        LocationPoint[] points = dao.queryLocationPointsForSession(db, -finish);
        dm.closeDatabase();
        assertEquals(700000L, session.getSessionSummary().getTotalTime());
        assertEquals(2000f, session.getSessionSummary().getDistance(), 0f);
        assertEquals("régi futás", session.getUserComment());
        assertEquals(2, laps.length);
        assertEquals(360000L, laps[1].getTotalTime());
        assertEquals(1000f, laps[1].getDistance(), 0f);
        assertEquals(4, points.length);
        assertEquals("start", points[0].poiType);
        assertEquals("stop", points[3].poiType);
        assertEquals(47.51, points[3].position.latitude, 1e-9);
        // Once this migration has gone through, isSafeToMigrate reports true for the active user.
        assertTrue(UserMigrator.isSafeToMigrate(UserManager.getInstance().getActiveUser()));
    }

    @Test
    public void legacyWorkoutsThatCanNotBeReadAreTriedAgain() {
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("futotars_v4.db"), null);
        legacy.execSQL("CREATE TABLE user (userid TEXT, email TEXT)");
        // This workout_session table has only three columns, so the row cannot be read as a
        // workout. migrate then leaves isSafeToMigrate false, and the row is tried again.
        legacy.execSQL("CREATE TABLE workout_session (_id INTEGER PRIMARY KEY, user_id TEXT, finish_date INTEGER)");
        legacy.execSQL("INSERT INTO workout_session VALUES (3, '', 1470000000000)");
        legacy.close();

        UserMigrator.migrate(UserManager.getInstance().getActiveUser());

        assertFalse(UserMigrator.isSafeToMigrate(UserManager.getInstance().getActiveUser()));
    }

    @Test
    public void caloriesForAKnownDistanceAndPace() {
        CalorieCalculator calculator = new CalorieCalculator(context, 1, User.GenderEnumEnum.MALE, 75);
        // 1 km in 5:50 (10.3 km/h): the 10 km/h band, 70-80 kg row of CalorieConsumption.json
        assertEquals(71f, calculator.getCalories(350000L, 1000f), 0.01f);
        // The second calculator takes sport id 3 with a 60 kg female: 1 km in 700 s (about 5.1
        // km/h) gives 29.
        CalorieCalculator walker = new CalorieCalculator(context, 3, User.GenderEnumEnum.FEMALE, 60);
        assertEquals(29f, walker.getCalories(700000L, 1000f), 0.01f);
    }
}
