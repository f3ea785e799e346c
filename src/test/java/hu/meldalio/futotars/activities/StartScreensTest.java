/*
 * Robolectric tests that drive the app from its splash and main screens through the drawer, tabs,
 * calendar, race, impressum and developer settings screens. Each test starts from setUp's state:
 * the stub server is running, the SDK's stored settings point at the stub with an empty token, and
 * no user is signed in. A test then sets onboarding flags and possibly a session, builds
 * activities, and checks what they started, showed or stored. The helpers share a few rules: the
 * paused main looper only runs work when idled, and started() drains each activity's queue of
 * started intents, so every call sees only newer starts. Tests that add rows to the shared
 * database delete them again at their end.
 */
package hu.meldalio.futotars.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Spinner;

import com.google.android.gms.common.api.GoogleApiClient;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.UserPrefs;
import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.collection.migration.UserMigrator;
import hu.meldalio.futotars.collection.model.workout.sensor.SensorSettings;
import hu.meldalio.futotars.fragments.PlanFixtures;
import hu.meldalio.futotars.ui.views.EventCalendarView;
import hu.meldalio.futotars.util.TrainingCalendarUtils;
import hu.meldalio.futotarsbackend.model.ClientProperty;
import hu.meldalio.futotarsbackend.model.Race;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The start and the main screens, from the launcher on, with the Application from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    /**
     * The manifest's Application, fetched anew before each test because each test gets its own
     * Application.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The splash's config fetch, the calendar data and the impressum's documents go to this
        // server over real HTTP, so it has to be up before any screen is built.
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        // the in-app SDK (started by the config's components) talks to the stub, which refuses it
        // without a token, so it leaves no state there for the SDK's own tests
        app.getSharedPreferences("_RokoMobi", 0).edit()
                .putString("apiUrl", StubServer.BASE_URL + "sdk").putString("apiToken", "").commit();
        // Signing out before every test means the main screen hands over to sign-in unless a test
        // calls signIn() first.
        UserManager.getInstance().logout(app, new GoogleApiClient.Builder(app).build());
    }

    private void signIn() {
        // Gives the already active user a stored session, which is enough for the main screen to
        // stay open instead of starting SignInActivity.
        UserManager.getInstance().getActiveUser().saveSession(app, "stub-session", 2);
    }

    /**
     * Setting ONBOARD_A keeps the main screen from opening the first onboarding tour at start, as
     * the onboarding test shows by leaving it unset.
     */
    private static void setFlags(String... keys) {
        for (String key : keys) {
            UserPrefs.setFlag(key);
        }
    }

    /**
     * Advances the paused main looper's clock by the given time and runs every task that falls
     * due; idle(0) runs only the tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Checks once, then polls up to 300 times, each round giving the looper 20 ms of its clock and
     * the JVM 20 ms of real time, so background threads such as migration or HTTP calls can
     * finish; about 6 s of real time in total before assertTrue fails the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        for (int i = 0; i < 300 && !met; i++) {
            idle(20);
            Thread.sleep(20);
            met = condition.call();
        }
        assertTrue(met);
    }

    /** The class names of the activities started from the activity since the last look. */
    private static List<String> started(Activity activity) {
        // Each call empties the shadow's queue, so a second call returns only activities started
        // after the first; calendarShows… relies on this to drop earlier starts before tapping a
        // day.
        List<String> names = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            names.add(next.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Collects the text of every TextView (buttons included) in depth-first order, whatever its
     * visibility; a TextView's own children are not visited since it is not a ViewGroup.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    /**
     * Stores a settings JSON whose current and force version codes are the arguments, and stamps
     * the update check with the present time. With (3305, 0) the main screen shows the privacy
     * notice and then the optional update prompt; with (3305, 3305) it shows the forced one.
     */
    private static void cacheVersionConfig(int current, int force) {
        UserPrefs.setSettingsContent("{\"current_version_code\":" + current + ",\"force_version_code\":" + force
                + ",\"force_min_os\":0,\"force_message\":\"Kötelező frissítés\",\"update_message\":\"Új verzió\","
                + "\"store_url\":\"https://example.org/store\",\"privacy_message\":\"Adatkezelés\",\"roko_components\":[]}");
        UserPrefs.setSettingsUpdateCheck(System.currentTimeMillis());
    }

    @Test
    public void splashMigratesLegacyDataChecksTheConfigAndOpensMainThenSignIn() throws Exception {
        // Only the first tour is marked, so the flow reaches MainActivity and then sign-in without
        // an onboarding start in between.
        setFlags("ONBOARD_A");
        // The sandbox is shared, so a database file left by an earlier run is removed before the
        // legacy one is rebuilt from scratch.
        AppContext.getInstance().getContext().deleteDatabase("futotars_v4.db");
        // Builds a schema-version-2 legacy database with one finished workout session whose
        // user_id is empty, so the migrator has something to carry over.
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(
                AppContext.getInstance().getContext().getDatabasePath("futotars_v4.db"), null);
        legacy.execSQL("CREATE TABLE user (userid TEXT, email TEXT)");
        legacy.execSQL("CREATE TABLE workout_session (_id INTEGER PRIMARY KEY, user_id TEXT, workout_session_uuid TEXT,"
                + " finish_date INTEGER, sport_type INTEGER, manual_entry INTEGER, start_date INTEGER, active_time_taken INTEGER,"
                + " start_lat REAL, start_lng REAL, workout_day_uuid INTEGER, contest_uuid INTEGER, workout_type INTEGER,"
                + " distance_taken REAL, avg_speed REAL, max_speed REAL, calories_burned REAL, remark TEXT, locally_deleted INTEGER)");
        legacy.execSQL("CREATE TABLE lap_data (session_id INTEGER, time_in_seconds INTEGER, timestamp INTEGER, distance_in_meters REAL)");
        legacy.execSQL("CREATE TABLE location (session_id INTEGER, timestamp INTEGER, latitude REAL, longitude REAL)");
        legacy.execSQL("CREATE TABLE session_event (session_id INTEGER, timestamp INTEGER, event INTEGER)");
        legacy.execSQL("INSERT INTO workout_session (_id, user_id, finish_date, sport_type, start_date, active_time_taken,"
                + " workout_type, distance_taken) VALUES (3, '', 1473933700000, 1, 1473933000000, 700, 1, 2000)");
        legacy.setVersion(2);
        legacy.close();
        // Until migration has run the active user is not marked as safe; the same check after the
        // splash shows the migration completed.
        assertFalse(UserMigrator.isSafeToMigrate(UserManager.getInstance().getActiveUser()));

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash shows a progress dialog while it migrates, checked right after setup before
        // any idling.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The splash starts MainActivity only after its background work, hence polling instead of
        // a single idle.
        waitFor(() -> started(splash).contains(MainActivity.class.getName()));
        assertTrue(splash.isFinishing());
        assertTrue(UserMigrator.isSafeToMigrate(UserManager.getInstance().getActiveUser()));
        SQLiteDatabase db = DataManager.getInstance().openDatabase();
        // The migrated session is stored under -1473933700000, the negated finish_date of the
        // legacy row.
        assertNotNull(DataManager.getInstance().getLocationDao().loadSession(db, -1473933700000L));
        DataManager.getInstance().closeDatabase();
        // The settings from the stub's config arrive on their own, possibly after the main screen
        // has already been started.
        waitFor(() -> UserPrefs.getSettings() != null);
        assertEquals("https://example.org/store", UserPrefs.getSettings().getStoreUrl());

        // no one is signed in: the main screen hands over to sign-in
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(started(main).contains(SignInActivity.class.getName()));
        assertTrue(main.isFinishing());
        // Removes the legacy file so later tests do not migrate it again.
        AppContext.getInstance().getContext().deleteDatabase("futotars_v4.db");
    }

    @Test
    public void privacyNoticeThenUpdatePromptsFollowTheConfig() {
        setFlags("ONBOARD_A");
        signIn();
        // The cached config has no force code, so after the privacy notice only the optional
        // update is offered.
        cacheVersionConfig(3305, 0);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Adatkezelés", shadowOf(privacy).getMessage().toString());
        // Accepting the notice stores the config's current version code, 3305, as the accepted
        // privacy version.
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's handling is posted, so the looper has to run before the stored value and the
        // next dialog can be checked.
        idle(0);
        assertEquals(3305, UserPrefs.getPrivacyVersion());

        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Új verzió", shadowOf(optional).getMessage().toString());
        // Declining the optional update sets a warning time in the future and leaves the main
        // screen open.
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(UserPrefs.getSettingsUpdateWarn() > System.currentTimeMillis());
        assertFalse(main.isFinishing());

        // With the force code equal to the current one, a fresh main screen shows the forced
        // prompt, and declining it finishes the activity.
        cacheVersionConfig(3305, 3305);
        Activity forced = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog force = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Kötelező frissítés", shadowOf(force).getMessage().toString());
        force.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(forced.isFinishing());
    }

    @Test
    public void tabsAndDrawerItemsOpenTheirScreens() {
        // ONBOARD_B is left unset, and selecting tab 1 is followed by exactly one OnBoardActivity
        // start while tab 2 starts nothing.
        setFlags("ONBOARD_A", "ONBOARD_C");
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        List<String> fromTabs = started(main);
        assertEquals(1, fromTabs.size());
        assertEquals(OnBoardActivity.class.getName(), fromTabs.get(0));

        NavigationView drawer = main.findViewById(R.id.navigation_top);
        NavigationView drawerBottom = main.findViewById(R.id.navigation_bottom);
        // Drawer items are fired through their menus; idle(200) lets the posted handling run
        // before the pager or the started queue is read.
        drawer.getMenu().performIdentifierAction(R.id.drawer_home, 0);
        idle(200);
        assertEquals(0, pager.getCurrentItem());
        drawerBottom.getMenu().performIdentifierAction(R.id.drawer_impressum, 0);
        idle(200);
        assertTrue(started(main).contains(ImpressumActivity.class.getName()));
        drawerBottom.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        idle(200);
        // the task holds the main screen below settings, so leaving settings stays in the app
        assertTrue(started(main).containsAll(Arrays.asList(MainActivity.class.getName(), UserSettingsActivity.class.getName())));
    }

    @Test
    public void onboardingShowsAOnceAndTheDrawerTourRunsAThenBThenC() {
        // No onboarding flag is set, so the main screen opens the first tour at once, with
        // ONBOARD_A true in its intent.
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent first = shadowOf(main).getNextStartedActivity();
        assertTrue(first.getBooleanExtra("ONBOARD_A", false));
        Activity tour = Robolectric.buildActivity(OnBoardActivity.class, first).setup().get();
        tour.findViewById(R.id.skip).performClick();
        // Skipping the first tour starts nothing further, and a new main screen then starts
        // nothing, since the tour has been recorded as seen.
        assertNull(shadowOf(tour).getNextStartedActivity());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());

        ((NavigationView) main.findViewById(R.id.navigation_top)).getMenu().performIdentifierAction(R.id.drawer_onboard, 0);
        idle(200);
        // The drawer's tour item starts two activities in order: the first tour's intent, taken
        // here, and then a MainActivity.
        Intent next = shadowOf(main).getNextStartedActivity();
        // the tour opens over the main screen, which stays below it
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Walks the chain: the first intent has neither the B nor the C extra, and each later one
        // has its own key set true; every skip finishes its screen and starts the next, and after
        // C nothing is started.
        for (String key : new String[]{"ONBOARD_A", "ONBOARD_B", "ONBOARD_C"}) {
            tour = Robolectric.buildActivity(OnBoardActivity.class, next).setup().get();
            assertEquals(key, key.equals("ONBOARD_A"), !next.hasExtra("ONBOARD_B") && !next.hasExtra("ONBOARD_C"));
            assertTrue(key, key.equals("ONBOARD_A") || next.getBooleanExtra(key, false));
            tour.findViewById(R.id.skip).performClick();
            assertTrue(tour.isFinishing());
            next = shadowOf(tour).getNextStartedActivity();
        }
        assertNull(next);
    }

    /**
     * A supported one-hour race of sport 1, with a link built from its id.
     */
    private static Race race(long id, long start, String name) {
        Race race = new Race();
        race.setId(id);
        race.setSportId(1L);
        race.setStartDate(start);
        race.setEndDate(start + 3600000L);
        race.setIsSupported(true);
        race.setName(name);
        race.setLink("https://example.org/race/" + id);
        return race;
    }

    @Test
    public void calendarShowsTheMonthsSessionsPlanDaysAndRacesAndMovesBetweenMonths() throws Exception {
        setFlags("ONBOARD_A", "ONBOARD_B");
        signIn();
        // Seeds the plans; plan day 9201 belongs to plan 9020, whose title "Terv 9020" the
        // calendar then shows.
        PlanFixtures.seed();
        long month = TrainingCalendarUtils.getFirstDayOfMonth(System.currentTimeMillis());
        long userId = UserManager.getInstance().getActiveUser().getUserId();
        SQLiteDatabase db = DataManager.getInstance().openDatabase();
        // Session 7001 starts one hour into the month (day 1); 7002 starts 90000000 ms, i.e. 25 h,
        // in (day 2) and is linked to plan day 9201; 7003 starts ten days before the month, in the
        // previous month.
        Object[][] sessions = {{7001L, month + 3600000L, null}, {7002L, month + 90000000L, 9201L}, {7003L, month - 86400000L * 10, null}};
        for (Object[] s : sessions) {
            // Each session ends 30 minutes after its start, with 5000 distance and 1800000 total
            // time; a null fifth value leaves the session without a plan day.
            db.execSQL("INSERT INTO training_session (id, user_id, sport_id, started_on, completed_on, training_plan_day_id,"
                    + " distance, total_time) VALUES (?, ?, 1, ?, ?, ?, 5000, 1800000)",
                    new Object[]{s[0], userId, s[1], (Long) s[1] + 1800000L, s[2]});
        }
        // The race starts five days after the month's first moment, on day 6, so that grid marks
        // days 1, 2 and 6.
        DataManager.getInstance().getWorkoutDao().save(db, race(8001L, month + 86400000L * 5, "Tavaszi futás"));
        DataManager.getInstance().closeDatabase();

        // Opens the main screen straight on tab 1, the calendar list.
        Intent intent = new Intent(app, MainActivity.class).putExtra("home_tab", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View calendar = main.findViewById(R.id.calendarList);
        // List rows only appear once the views are laid out, so each poll lays out again before
        // looking for the race name.
        waitFor(() -> {
            layoutTall(main);
            return texts(calendar).contains("Tavaszi futás");
        });
        List<String> shown = texts(calendar);
        assertTrue(shown.toString(), shown.contains("Terv 9020"));
        // A session without a plan day is listed under the custom-training label, beside the
        // plan-linked one.
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.training_custom)));

        // the month grid: this month marks the two sessions' days and the race's, the month before its session's
        ViewPager months = main.findViewById(R.id.calendarPager);
        // Tapping the month header shows the month grid pager; idling and layout let its pages
        // build.
        main.findViewById(R.id.monthContainer).performClick();
        idle(1000);
        layoutTall(main);
        assertTrue(markedDays(monthPage(months, month)).containsAll(java.util.Arrays.asList("1", "2", "6")));
        // Moves one page back without animation, to the previous month.
        months.setCurrentItem(months.getCurrentItem() - 1, false);
        idle(1000);
        layoutTall(main);
        // One millisecond before this month's first moment lies in the previous month, so this
        // yields that month's first day.
        long before = TrainingCalendarUtils.getFirstDayOfMonth(month - 1);
        EventCalendarView shownPage = monthPage(months, before);
        assertTrue(markedDays(shownPage).contains("21"));
        // a new filter reloads the grid while it is shown: its session days still open their results
        ((Spinner) main.findViewById(R.id.eventTypes)).setSelection(1);
        // A one-element array lets the lambda hand back the found cell. The poll waits for the
        // previous month's page to become a different view object than before the filter change,
        // and for that page to mark at least one day.
        View[] day = new View[1];
        waitFor(() -> {
            layoutTall(main);
            EventCalendarView page = monthPage(months, before);
            List<View> cells = page == shownPage ? new ArrayList<>() : markedCells(page);
            day[0] = cells.isEmpty() ? null : cells.get(0);
            return day[0] != null;
        });
        // Drops any starts recorded so far, so the check below sees only the day tap's start.
        started(main);
        day[0].performClick();
        assertEquals(Arrays.asList(TrainingResultActivity.class.getName()), started(main));
        // PlanFixtures' database is shared with the other screen tests
        db = DataManager.getInstance().openDatabase();
        db.execSQL("DELETE FROM training_session WHERE id IN (7001, 7002, 7003)");
        db.execSQL("DELETE FROM race WHERE id = 8001");
        DataManager.getInstance().closeDatabase();
    }

    /**
     * A 3000 px tall window so lists and grids lay out many more rows than an 800 px screen would.
     */
    private static void layoutTall(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 3000);
    }

    /**
     * Searches only the pages the pager currently holds as children, matching the page's month
     * start in ms; a month not built yet fails the test.
     */
    private static EventCalendarView monthPage(ViewPager pager, long month) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            EventCalendarView page = pager.getChildAt(i).findViewById(R.id.calendar);
            if (page.getMonthInMs() == month) {
                return page;
            }
        }
        throw new AssertionError("no page for " + month);
    }

    /** The day cells that the month grid marks with events. */
    private static List<View> markedCells(View view) {
        List<View> marked = new ArrayList<>();
        if (view.getTag(R.string.calendar_locale) != null) {
            marked.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                marked.addAll(markedCells(((ViewGroup) view).getChildAt(i)));
            }
        }
        return marked;
    }

    /** The day numbers that the month grid marks with events. */
    private static List<String> markedDays(View view) {
        List<String> marked = new ArrayList<>();
        for (View cell : markedCells(view)) {
            marked.addAll(texts(cell));
        }
        return marked;
    }

    @Test
    public void raceOpensFromItsCardAndFromItsDeepLink() {
        setFlags("ONBOARD_A");
        signIn();
        SQLiteDatabase db = DataManager.getInstance().openDatabase();
        // The race starts one day from now, and the main screen's first race card is expected to
        // show it.
        DataManager.getInstance().getWorkoutDao().save(db, race(8002L, System.currentTimeMillis() + 86400000L, "Őszi maraton"));
        DataManager.getInstance().closeDatabase();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.firstRace).findViewById(R.id.info).performClick();
        Intent fromCard = shadowOf(main).getNextStartedActivity();
        assertEquals(RaceActivity.class.getName(), fromCard.getComponent().getClassName());
        Activity race = Robolectric.buildActivity(RaceActivity.class, fromCard).setup().get();
        assertEquals("Őszi maraton", ((TextView) race.findViewById(R.id.title)).getText().toString());

        // The deep link has to resolve to RaceActivity through the manifest, and that screen loads
        // the same race from the URI alone.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("futotars://race/8002")).setPackage(app.getPackageName());
        assertEquals(RaceActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity linked = Robolectric.buildActivity(RaceActivity.class, link).setup().get();
        assertEquals("Őszi maraton", ((TextView) linked.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void impressumOpensThePrivacyDocumentViewer() throws Exception {
        setFlags("ONBOARD_A");
        signIn();
        // The impressum text is stored as a client property under the key "impressum", which the
        // impressum screen loads into its WebView.
        ClientProperty text = new ClientProperty();
        text.setId(1L);
        text.setPropKey("impressum");
        text.setPropValue("Kiadó: Futótárs");
        SQLiteDatabase db = DataManager.getInstance().openDatabase();
        DataManager.getInstance().getSessionDao().save(db, text);
        DataManager.getInstance().closeDatabase();

        Activity impressum = Robolectric.buildActivity(ImpressumActivity.class).setup().get();
        assertTrue(shadowOf((WebView) impressum.findViewById(R.id.impressum)).getLastLoadData().data.contains("Kiadó: Futótárs"));
        impressum.findViewById(R.id.privacy).performClick();
        Intent viewer = shadowOf(impressum).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        Activity pdf = Robolectric.buildActivity(PdfViewerActivity.class, viewer).setup().get();
        String page = shadowOf((WebView) pdf.findViewById(R.id.pdfView)).getLastLoadedUrl();
        // The viewer's address is the pdf_url string with the privacy_url string appended.
        assertEquals(app.getString(R.string.pdf_url) + app.getString(R.string.privacy_url), page);
        // the viewer page shows the document, which is served
        assertTrue(new String(fetch(page), StandardCharsets.UTF_8).contains("data=\"" + app.getString(R.string.privacy_url) + "\""));
        // ISO-8859-1 maps each byte to one char, so the PDF header can be matched as text.
        assertTrue(new String(fetch(app.getString(R.string.privacy_url)), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    }

    /**
     * Fails the test on any status other than 200 before reading the whole body.
     */
    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void developerSettingsSaveTheSensorSettings() {
        setFlags("ONBOARD_A");
        signIn();
        Activity settings = Robolectric.buildActivity(DevelopmentSettingsActivity.class).setup().get();
        SeekBar interval = settings.findViewById(R.id.locationInterval);
        int before = interval.getProgress();
        // A right d-pad key on the SeekBar raises its progress by its key increment.
        interval.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int after = interval.getProgress();
        assertTrue(after > before);
        // The progress is in seconds, while the stored location interval is in milliseconds: a
        // progress of 5 is stored as 5000.
        assertEquals(after * 1000, SensorSettings.getLocationInterval(app, 1));

        // A fresh screen reads the stored interval back into the bar and shows it in seconds in
        // the label.
        Activity reopened = Robolectric.buildActivity(DevelopmentSettingsActivity.class).setup().get();
        assertEquals(after, ((SeekBar) reopened.findViewById(R.id.locationInterval)).getProgress());
        assertEquals("Helymeghatározás gyakorisága: " + after + " s",
                ((TextView) reopened.findViewById(R.id.locationIntervalLabel)).getText().toString());
    }
}
