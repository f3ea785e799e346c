/*
 * Hosts TrainingPlanDayFragment for day 9201, which PlanFixtures seeds. The test checks the
 * instruction text and the label and amount of both stage rows, then presses start and checks that
 * the host callback received the day with its two units. The fixture data has to be written before
 * the activity is built, because the fragment is added while the activity is being created.
 */
package hu.meldalio.futotars.fragments;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.model.plan.TrainingPlanDayDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrainingPlanDayFragmentTest {

    /**
     * onCreate builds a FrameLayout with the content id and adds the fragment with commitNow, so
     * the fragment's view is in place as soon as setup returns.
     */
    public static class Host extends AppCompatActivity implements TrainingPlanDayFragment.TrainingPlanDayEvents {
        TrainingPlanDayDetails started;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.content);
            setContentView(content);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, TrainingPlanDayFragment.newInstance(9201L)).commitNow();
        }

        @Override
        public void onStartClick(TrainingPlanDayDetails planDay) {
            started = planDay;
        }
    }

    /**
     * Looks up the view by id inside the given row and casts it to TextView, so the id must belong
     * to a text view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aPlanDayShowsItsInstructionAndStagesAndStartsItsTraining() {
        // Seeding comes first because the host adds the fragment for 9201 during setup.
        PlanFixtures.seed();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Fuss lazán", text(host.findViewById(R.id.content), R.id.instruction));
        RecyclerView stages = host.findViewById(R.id.rec_view);
        assertEquals(2, stages.getAdapter().getItemCount());
        // The RecyclerView creates its child rows only after measure and layout, and getChildAt
        // would return null without this step; 480x800 pixels leaves room for both rows.
        stages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        stages.layout(0, 0, 480, 800);
        // The type names are stored in lowercase, so the expected labels show that the row
        // capitalises them.
        assertEquals("Lassú futás", text(stages.getChildAt(0), R.id.stage_text));
        // 600 seconds becomes 600 / 60 = 10 minutes, shown as "10 perc".
        assertEquals("10 perc", text(stages.getChildAt(0), R.id.stage_unit));
        assertEquals("Pihenő", text(stages.getChildAt(1), R.id.stage_text));
        // 1500 metres is shown with a space as the thousands separator.
        assertEquals("1 500 m", text(stages.getChildAt(1), R.id.stage_unit));

        // The start button passes the loaded day, including its units, to onStartClick.
        host.findViewById(R.id.start).performClick();
        assertEquals(Long.valueOf(9201L), host.started.getId());
        assertEquals(2, host.started.getUnits().size());
    }
}
