/*
 * Drives the app's sign-in, profile and settings screens under Robolectric, then checks the result
 * in UserManager's active session and, for edits, in what StubServer returns on a fresh login. The
 * google.signin.account and facebook.login.account system properties pick the account that the
 * Google and Facebook flows finish with; with neither set, those flows end without one. waitFor
 * runs the main looper while it polls for asynchronous results. runStartedServices runs the
 * services the app started and records their worker threads for tearDown to join. Editing tests
 * go: email sign-in, wait for MainActivity, run services, edit, pause, run services again, poll
 * the backend.
 */
package hu.meldalio.futotars.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.UserPrefs;
import hu.meldalio.futotars.collection.model.user.UserSession;
import hu.meldalio.futotars.collection.model.user.UserSettings;
import hu.meldalio.futotars.tasks.LoginTask;
import hu.meldalio.futotarsbackend.model.LoginResponse;
import hu.meldalio.futotarsbackend.model.Settings;
import hu.meldalio.futotarsbackend.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * The sign-in, profile and settings jobs from each screen's start, against the stub backend, with
 * the sign-in stand-ins completing sign-in for the account that the test names.
 */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
    /**
     * The Robolectric application, used as the context for session reads and as the place where
     * started services are queued.
     */
    private Application app;
    /** The threads that the started services run their tasks on. */
    private final List<Thread> serviceWork = new ArrayList<>();

    @Before
    public void setUp() {
        // The backend is brought up before any screen or LoginTask in the test reaches it.
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        // each job starts signed out, as after a logout
        UserManager.getInstance().logout(app, new GoogleApiClient.Builder(app).build());
        // The Facebook SDK's own login is cleared as well, so a Facebook login from an earlier
        // test cannot carry over.
        LoginManager.getInstance().logOut();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Without these properties the Google and Facebook flows return no account, which
        // cancelledSignInLeavesTheUserSignedOut relies on, so each test's choice is removed here.
        System.clearProperty("google.signin.account");
        System.clearProperty("facebook.login.account");
        // a started sync finishes in the process that started it, before the next test's process
        for (Thread work : serviceWork) work.join();
    }

    /**
     * Checks the condition once, then up to 400 more times, each time after running the main
     * looper's queued work and sleeping 20 ms, so a waiting test gives up after about 8 s of
     * sleep. The final assertTrue turns a timeout into a test failure, and an exception thrown by
     * the condition ends the wait at once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        for (int i = 0; i < 400 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            met = condition.call();
        }
        assertTrue(met);
    }

    /** Runs the sign-in screen that the host started for a result and hands its answer back. */
    private static void completeStartedSignIn(Activity host) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The screen is only created, not resumed, so the result it reports must already be set in
        // onCreate. If the host started nothing for a result, started is null and this line
        // throws.
        Activity screen = Robolectric.buildActivity(
                Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).create().get();
        // Hands the screen's result code and data to the host's onActivityResult under the same
        // intent, as the system would once the screen finished.
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Runs the services the app started (the GCM stand-in's task service), as the system would. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // Drains the queue of started service intents; each service is created and given
        // onStartCommand with flags 0 and start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1).get();
            // Any live thread whose class is nested in the service's class, or in one of its
            // supertypes, counts as that service's work and is kept for tearDown to join. Threads
            // of other classes are not tracked.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getEnclosingClass() != null && thread.getClass().getEnclosingClass().isInstance(service)) {
                    serviceWork.add(thread);
                }
            }
        }
    }

    /** Whether MainActivity was started since the last look (the app's started activities, seen through any of them). */
    private static boolean startedMain(Activity activity) {
        // Consumes the started-activity queue, so a second call sees only activities started after
        // the first call.
        return started(activity, MainActivity.class) != null;
    }

    /** The intent that started the screen since the last look, or null. */
    private static Intent started(Activity activity, Class<? extends Activity> screen) {
        Intent next;
        // Intents for other screens are popped and dropped on the way, so a later call cannot find
        // them.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    private UserSession activeUser() {
        // Read anew on each call, since login and logout replace the active session.
        return UserManager.getInstance().getActiveUser();
    }

    private static Activity signInByEmail(String email, String password) {
        // setup() takes the screen to resumed. The click only starts the login, whose result
        // arrives later, so callers wait on startedMain or on a dialog.
        Activity screen = Robolectric.buildActivity(SignInTelekomActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.forward).performClick();
        return screen;
    }

    /** What the stub backend holds for the account, read back by logging in again. */
    private static LoginResponse serverState(String email, String password) throws Exception {
        // An AtomicReference carries the answer across, since the callback may run on a thread
        // other than the polling one.
        final AtomicReference<LoginResponse> answer = new AtomicReference<>();
        new LoginTask(email, password, 2, new LoginTask.LoginCallback() {
            @Override
            public void onSuccess(LoginResponse result, int tag) {
                answer.set(result);
            }

            // onError leaves answer unset, so a failed login makes the waitFor below fail after
            // its timeout.
            @Override
            public void onError(int status, int tag) {
            }
        }).login();
        // waitFor also runs the main looper, which the callback needs if it is posted there.
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void googleSignInLogsInToTheBackendAndOpensMain() throws Exception {
        // Names the account, as JSON with an email and a displayName, that the Google flow
        // completes with.
        System.setProperty("google.signin.account", "{\"email\":\"anna@gmail.example\",\"displayName\":\"Kiss Anna\"}");
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.gButton).performClick();
        // The Google button starts its sign-in screen for a result. Running that screen returns
        // the account to SignInActivity, which goes on to the backend login awaited below.
        completeStartedSignIn(signIn);

        waitFor(() -> startedMain(signIn));
        assertNotNull(activeUser().getSessionId(app));
        // The Google path records login provider 1; the other tests check 0 for Facebook and 2 for
        // email.
        assertEquals(1, activeUser().getLoginProvider(app));
        assertEquals("anna@gmail.example", activeUser().getProfile().getEmail());
        assertEquals("Kiss Anna", activeUser().getProfile().getName());
    }

    @Test
    public void facebookLoginSignsInWithTheGraphProfile() throws Exception {
        // The profile the Facebook flow completes with: id, name, gender and a birthday written
        // month/day/year.
        System.setProperty("facebook.login.account",
                "{\"id\":\"70001\",\"name\":\"Nagy Bea\",\"gender\":\"female\",\"birthday\":\"12/31/1990\"}");
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.fButton).performClick();
        completeStartedSignIn(signIn);

        waitFor(() -> startedMain(signIn));
        assertEquals(0, activeUser().getLoginProvider(app));
        User profile = activeUser().getProfile();
        // The profile carries no email, so the stored email is formed from the Facebook id.
        assertEquals("70001@users.example", profile.getEmail());
        assertEquals("Nagy Bea", profile.getName());
        assertEquals(User.GenderEnumEnum.FEMALE, profile.getGenderEnum());
        // Only the year part of the birthday is kept.
        assertEquals(Integer.valueOf(1990), profile.getBirthYear());
    }

    @Test
    public void cancelledSignInLeavesTheUserSignedOut() throws Exception {
        // No account property is set, so both the Google and the Facebook flow come back without
        // an account.
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.gButton).performClick();
        completeStartedSignIn(signIn);
        signIn.findViewById(R.id.fButton).performClick();
        completeStartedSignIn(signIn);
        // Runs any work the two results posted, so the checks below see it.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(startedMain(signIn));
        assertNull(activeUser().getSessionId(app));
    }

    @Test
    public void emailSignInOpensMainAndAWrongPasswordShowsTheError() throws Exception {
        Activity signIn = signInByEmail("cili@mail.example", "titok1");
        waitFor(() -> startedMain(signIn));
        assertEquals(2, activeUser().getLoginProvider(app));
        // Kept to show that the failed login below leaves the existing session in place.
        String session = activeUser().getSessionId(app);

        Activity again = signInByEmail("cili@mail.example", "rossz");
        // The error dialog appears only after the backend answers, so the test polls until it
        // shows.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.signin_error_text), message.getText().toString());
        assertFalse(startedMain(again));
        assertEquals(session, activeUser().getSessionId(app));
    }

    @Test
    public void profileEditsAreSavedAndSynced() throws Exception {
        Activity signIn = signInByEmail("dora@mail.example", "titok2");
        waitFor(() -> startedMain(signIn));
        runStartedServices();

        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class).setup();
        FragmentActivity profile = controller.get();
        profile.findViewById(R.id.username).performClick();
        // Idling lets the fragment transaction that shows UserNameDialog complete, so the fragment
        // and its dialog exist when looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog nameDialog = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("UserNameDialog")).getDialog();
        ((EditText) nameDialog.findViewById(R.id.username)).setText("Fekete Dóra");
        nameDialog.findViewById(R.id.ok).performClick();
        ((EditText) profile.findViewById(R.id.weight)).setText("58");
        // The name edit and the weight typed straight into its field are in the active session
        // after the pause, as the next checks show.
        controller.pause();

        assertEquals("Fekete Dóra", activeUser().getProfile().getName());
        assertEquals(Integer.valueOf(58), activeUser().getProfile().getWeight());
        // Runs the services started by the edits, whose worker threads carry the change to the
        // backend. The server is then polled by logging in again until the new name shows.
        runStartedServices();
        waitFor(() -> "Fekete Dóra".equals(serverState("dora@mail.example", "titok2").getUser().getName()));
        assertEquals(Integer.valueOf(58), serverState("dora@mail.example", "titok2").getUser().getWeight());
    }

    @Test
    public void aPickedImageWhoseFileCanNotBeReadIsShownUncropped() {
        FragmentActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        ImageView photo = profile.findViewById(R.id.profile_image);
        Drawable before = photo.getDrawable();
        // The result points at a file that is never created in the cache directory. Request code
        // 200 and RESULT_OK are fed to the fragment as if the picker had answered.
        profile.getSupportFragmentManager().findFragmentByTag("UserProfileFragment").onActivityResult(200,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "missing.jpg"))));
        // The image view still gets a new drawable when the file cannot be read.
        assertNotSame(before, photo.getDrawable());
    }

    @Test
    public void logoutClearsTheSessionAndLandsOnSignIn() throws Exception {
        Activity signIn = signInByEmail("emma@mail.example", "titok3");
        waitFor(() -> startedMain(signIn));
        UserPrefs.setFlag("ONBOARD_A"); // the tour was seen on the main screen after signing in

        Activity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // The logout needs no wait: the session is gone as soon as the click returns.
        profile.findViewById(R.id.logout_cardview).performClick();

        assertNull(activeUser().getSessionId(app));
        // The profile screen goes to MainActivity. With no session, MainActivity finishes during
        // setup and sends the user on to SignInActivity, which stays open.
        Intent toMain = started(profile, MainActivity.class);
        assertNotNull(toMain);
        Activity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertTrue(main.isFinishing());
        Intent toSignIn = started(main, SignInActivity.class);
        assertNotNull(toSignIn);
        Activity landed = Robolectric.buildActivity(SignInActivity.class, toSignIn).setup().get();
        assertFalse(landed.isFinishing());
        assertNotNull(landed.findViewById(R.id.gButton));
    }

    @Test
    public void settingsChangesAreSavedAndSynced() throws Exception {
        Activity signIn = signInByEmail("flora@mail.example", "titok4");
        waitFor(() -> startedMain(signIn));
        runStartedServices();

        ActivityController<UserSettingsActivity> controller = Robolectric.buildActivity(UserSettingsActivity.class).setup();
        FragmentActivity settings = controller.get();
        // The picks at indexes 4 and 3 are stored as M5 and S20, and the pace_change click leaves
        // pace-change announcements off, as the checks below show. The km-based announcement reads
        // OFF.
        settings.findViewById(R.id.announcement_actual_time).performClick();
        pick(settings, R.id.act_time_minute, 4);
        pick(settings, R.id.countdownsec, 3);
        settings.findViewById(R.id.pace_change).performClick();
        // Pausing puts the choices into the active user's settings, which are read back below.
        controller.pause();

        UserSettings saved = activeUser().getSettings();
        assertEquals(Settings.AnnouncementFrequencyMinutesEnumEnum.M5, saved.getAnnouncementFrequencyMinutesEnum());
        assertEquals(Settings.AnnouncementFrequencyKmsEnumEnum.OFF, saved.getAnnouncementFrequencyKmsEnum());
        assertEquals(Settings.CountdownEnumEnum.S20, saved.getCountdownEnum());
        assertFalse(saved.getAnnouncePaceChange());
        runStartedServices();
        // The server copy has no settings until the sync from the services run above lands, so the
        // test polls until they appear.
        waitFor(() -> serverState("flora@mail.example", "titok4").getSettings() != null);
        Settings synced = serverState("flora@mail.example", "titok4").getSettings();
        assertEquals(Settings.AnnouncementFrequencyMinutesEnumEnum.M5, synced.getAnnouncementFrequencyMinutesEnum());
        assertEquals(Settings.CountdownEnumEnum.S20, synced.getCountdownEnum());

        // switched off, then back on with no value picked: the countdown stays off
        for (int i = 0; i < 2; i++) {
            // A fresh screen each round starts from the stored value, so the first click turns the
            // countdown off and the second turns it back on with no value picked.
            controller = Robolectric.buildActivity(UserSettingsActivity.class).setup();
            controller.get().findViewById(R.id.countwodnswitch_compat).performClick();
            controller.pause();
            assertEquals(Settings.CountdownEnumEnum.OFF, activeUser().getSettings().getCountdownEnum());
        }
    }

    /** Opens the option picker of a settings field and picks the option at the index. */
    private static void pick(FragmentActivity settings, int field, int index) {
        settings.findViewById(field).performClick();
        // Idling completes the transaction that shows NoticeDialogFragment before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment")).getDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(index);
        picker.findViewById(R.id.button).performClick();
    }
}
