/*
 * Lists the training plans of one level, taken from the "plan_level" extra, in a
 * TrainingPlanListFragment with that level's title in the toolbar. Choosing a plan opens
 * TrainingPlanDetailsActivity with the plan's id.
 */
package hu.meldalio.futotars.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.fragments.TrainingPlanListFragment;
import hu.meldalio.futotars.util.TrainingPlanMaps;
import hu.meldalio.futotarsbackend.model.TrainingPlan;

import java.util.Map;

public class TrainingPlansActivity
        extends BaseActivity
        implements TrainingPlanListFragment.TrainingPlanSelectListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isSubScreen = true;

        setContentView(R.layout.activity_base);

        final Map<TrainingPlan.TrainingPlanLevelEnumEnum, String> planLevelTitles = TrainingPlanMaps.getLevelTitles(this);
        // valueOf needs the extra to be the exact name of an enum constant; a missing extra or an
        // unknown name throws and ends onCreate.
        final TrainingPlan.TrainingPlanLevelEnumEnum planLevel = TrainingPlan.TrainingPlanLevelEnumEnum
                .valueOf(getIntent().getStringExtra("plan_level"));
        // A level with no entry in the titles map gives a null title.
        setToolbarTitle(planLevelTitles.get(planLevel));

        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content,
                TrainingPlanListFragment.newInstance(planLevel), "TrainingPlansFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onPlanSelected(TrainingPlan plan) {
        final Bundle bundle = new Bundle();
        // Stored under "plan_id", the key TrainingPlanDetailsActivity reads.
        bundle.putLong("plan_id", plan.getId());
        openScreen(TrainingPlanDetailsActivity.class, bundle);
    }
}
