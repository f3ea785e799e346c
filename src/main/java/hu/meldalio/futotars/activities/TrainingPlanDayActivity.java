/*
 * Shows one training plan day in a TrainingPlanDayFragment, looking up the day by the
 * "plan_day_id" extra. The toolbar uses the "plan_day_label" extra when present, or else a title
 * built from the day's plan keys. Starting the day from the fragment opens TrainingStartActivity.
 */
package hu.meldalio.futotars.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDayDetails;
import hu.meldalio.futotars.fragments.TrainingPlanDayFragment;
import hu.meldalio.futotars.util.TrainingCalendarUtils;

public class TrainingPlanDayActivity
        extends BaseActivity
        implements TrainingPlanDayFragment.TrainingPlanDayEvents {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isSubScreen = true;

        setContentView(R.layout.activity_base);

        final long id = getIntent().getLongExtra("plan_day_id", 0L);
        // The day found here is used for the fallback title and for the fragment's id.
        final TrainingPlanDayDetails day = DataManager.getInstance().getStatsDao().findPlanDayById(id);
        String title = getIntent().getStringExtra("plan_day_label");
        if (title == null) {
            final int keys[] = TrainingCalendarUtils.getPlanDayKeys(day);
            // Example: if getPlanDayKeys returns {2, 3}, both numbers fill the
            // training_plan_week_training string, giving the week and training title.
            title = getString(R.string.training_plan_week_training, keys[0], keys[1]);
        }
        setToolbarTitle(title);

        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content,
                TrainingPlanDayFragment.newInstance(day.getId()), "TrainingPlanDayFragment");
        fragmentTransaction.commit();
    }

    /**
     * The day argument is not used; the start screen opens the same way for any day.
     */
    @Override
    public void onStartClick(TrainingPlanDayDetails day) {
        openScreen(TrainingStartActivity.class);
    }
}
