/*
 * Robolectric tests of the training-plan list, details, day and stage screens on PlanFixtures'
 * data. setUp seeds the fixtures and clears stored plans, so no plan is current at the start of a
 * test. Screens are built by start(), which points the given intent at the screen and runs the
 * main looper; next() checks which activity a screen started, and answer() taps a button on the
 * latest dialog. The adoption test walks through adopt, delete and adopt again, each step
 * depending on what the previous one left in the database.
 */
package hu.meldalio.futotars.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.UserPrefs;
import hu.meldalio.futotars.fragments.PlanFixtures;
import hu.meldalio.futotars.fragments.TrainingPlanDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/** The plan screens from their start, on plans 9020 and 9021 (INTERMEDIATE) of PlanFixtures. */
@RunWith(RobolectricTestRunner.class)
public class TrainingPlanScreensTest {
    /**
     * The context returned by PlanFixtures.seed(), used for strings and for saving the session.
     */
    private Context context;
    private DataManager dm;

    @Before
    public void setUp() {
        context = PlanFixtures.seed();
        dm = DataManager.getInstance();
        dm.getProfileDao().clearTrainingPlans(); // no current plan
    }

    /**
     * setClass changes the caller's intent to target the screen; idling afterwards runs work
     * posted during setup, such as loading, before any assertion.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent extras) {
        T activity = Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Takes the oldest start not yet read from the activity's queue; if nothing was started the
     * call on the null intent throws.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The latest dialog has to be a support AlertDialog, or the cast fails; idling runs what the
     * click posted.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private TrainingPlanDetailsActivity details(long planId) {
        return start(TrainingPlanDetailsActivity.class, new Intent().putExtra("plan_id", planId));
    }

    /**
     * Inserts a session on plan day 9201 with only id, user, sport, day and start set; the id is
     * the negated start time, so a start of 1000 gives the id -1000, which is returned.
     */
    private long sessionOfDay9201(long startedOn) {
        SQLiteDatabase db = dm.openDatabase();
        db.execSQL("INSERT INTO training_session (id, user_id, sport_id, training_plan_day_id, started_on) VALUES (?,?,1,9201,?)",
                new Object[]{-startedOn, UserManager.getInstance().getActiveUser().getUserId(), startedOn});
        dm.closeDatabase();
        return -startedOn;
    }

    @Test
    public void thePlansOfALevelAreListedAndATappedPlanOpensItsDetails() {
        // Among the INTERMEDIATE plans the row titled "Terv 9020" is tapped, and the details
        // screen gets 9020 as plan_id.
        TrainingPlansActivity plans = start(TrainingPlansActivity.class, new Intent().putExtra("plan_level", "INTERMEDIATE"));
        ViewGroup list = plans.findViewById(R.id.plans);
        View plan = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && "Terv 9020".contentEquals(title.getText())) {
                plan = list.getChildAt(i);
            }
        }
        plan.performClick();
        assertEquals(9020L, next(plans, TrainingPlanDetailsActivity.class).getLongExtra("plan_id", 0));
    }

    @Test
    public void aPlanIsAdoptedFromAChosenWeekKeepingOrDeletingItsSessionsAndTheCurrentPlanIsRemoved() {
        // Adding a week and then setting Monday gives the Monday of next week at the present time
        // of day; the session falls one day later.
        Calendar monday = Calendar.getInstance();
        monday.add(Calendar.WEEK_OF_YEAR, 1);
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        sessionOfDay9201(monday.getTimeInMillis() + 86400000L);
        // the plans tab of the main screen, from which the user went to the plan
        UserManager.getInstance().getActiveUser().saveSession(context, "stub-session", 2);
        UserPrefs.setFlag("ONBOARD_A");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("home_tab", 2)).setup().pause();

        TrainingPlanDetailsActivity screen = details(9020L);
        TrainingPlanDetailFragment fragment = (TrainingPlanDetailFragment) screen.getSupportFragmentManager().findFragmentByTag("TrainingPlanDetailsFragment");
        screen.findViewById(R.id.startDate).performClick(); // the week picker opens; the chosen week comes back through onDateSet
        ShadowLooper.idleMainLooper();
        // Hands the chosen Monday to the fragment directly, as the picker would.
        fragment.onDateSet(null, monday.get(Calendar.YEAR), monday.get(Calendar.MONTH), monday.get(Calendar.DAY_OF_MONTH));
        screen.findViewById(R.id.setButton).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE); // keep the session
        main.newIntent(next(screen, MainActivity.class)).resume(); // CLEAR_TOP | SINGLE_TOP: back to the main screen below
        ShadowLooper.idleMainLooper();
        View plans = main.get().getWindow().getDecorView();
        // The plans tab now shows the adopted plan's card and the confirmation snackbar.
        assertEquals(View.VISIBLE, plans.findViewById(R.id.currentPlan).getVisibility());
        assertEquals("Terv 9020", ((TextView) plans.findViewById(R.id.currentPlan).findViewById(R.id.title)).getText().toString());
        assertEquals(context.getString(R.string.training_plan_result_set),
                ((TextView) plans.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals(Long.valueOf(9020L), dm.getProfileDao().loadActiveTrainingPlan().getTrainingPlanId());
        // Counting the plan's sessions from a minute before Monday finds exactly one: the session
        // kept by the negative answer.
        assertEquals(1, dm.getLocationDao().getSessionsByPlan(9020L, monday.getTimeInMillis() - 60000L).size());

        // the current plan's details offer to delete it
        screen = details(9020L);
        // With 9020 now current, the same button offers removal; the positive answer clears the
        // active plan and sends the delete message to the main screen.
        screen.findViewById(R.id.setButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(dm.getProfileDao().loadActiveTrainingPlan());
        assertEquals(context.getString(R.string.training_plan_result_delete), next(screen, MainActivity.class).getStringExtra("message"));
        // adopted again from this week: the session since then is deleted
        screen = details(9020L);
        screen.findViewById(R.id.setButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Adopting again with the positive answer leaves plan 9020 with no sessions at all, and
        // makes it current again.
        assertEquals(0, dm.getLocationDao().getSessionsByPlan(9020L, 0).size());
        assertEquals(Long.valueOf(9020L), dm.getProfileDao().loadActiveTrainingPlan().getTrainingPlanId());
    }

    @Test
    public void aPlanDayShowsItsStagesAndStartsTheTraining() {
        // Plan day 9201 lists two stages, and its start button opens TrainingStartActivity.
        TrainingPlanDayActivity day = start(TrainingPlanDayActivity.class, new Intent().putExtra("plan_day_id", 9201L));
        assertEquals(2, ((RecyclerView) day.findViewById(R.id.rec_view)).getAdapter().getItemCount());
        day.findViewById(R.id.start).performClick();
        next(day, TrainingStartActivity.class);
    }

    @Test
    public void theStageTestScreenListsTheStages() {
        TrainingStageActivity screen = start(TrainingStageActivity.class, new Intent());
        RecyclerView stages = screen.findViewById(R.id.rec_view);
        // The RecyclerView only creates its rows once measured and laid out, so getChildAt()
        // returns nothing before this.
        stages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        stages.layout(0, 0, 480, 800);
        assertEquals(4, stages.getAdapter().getItemCount());
        // Row 1 shows a walking stage of 2 390 m and row 2 a stage of 4 minutes.
        assertEquals("Gyaloglás", ((TextView) stages.getChildAt(1).findViewById(R.id.stage_text)).getText().toString());
        assertEquals("2 390 m", ((TextView) stages.getChildAt(1).findViewById(R.id.stage_unit)).getText().toString());
        assertEquals("4 perc", ((TextView) stages.getChildAt(2).findViewById(R.id.stage_unit)).getText().toString());
        // The final tap asserts nothing: the test passes as long as the click handler throws
        // nothing.
        screen.findViewById(R.id.TST_button).performClick();
    }
}
