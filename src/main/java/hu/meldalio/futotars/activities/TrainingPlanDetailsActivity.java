/*
 * Shows the details of the plan named by the "plan_id" extra in a TrainingPlanDetailFragment and
 * handles its events: choosing the plan with a start time, deleting the current selection, and
 * opening a day. Choosing a plan first checks for recorded sessions in the range; if any exist,
 * the user is asked whether to delete them, and either answer then stores the plan. Storing or
 * deleting both end by sending the user back to MainActivity with a message and timestamp extras.
 */
package hu.meldalio.futotars.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.dao.TrainingSessionDao;
import hu.meldalio.futotars.collection.model.PlannedMovementItem;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDayDetails;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDetails;
import hu.meldalio.futotars.fragments.TrainingPlanDetailFragment;
import hu.meldalio.futotarsbackend.model.PlannedMovement;

public class TrainingPlanDetailsActivity
        extends BaseActivity
        implements TrainingPlanDetailFragment.TrainingPlanDetailsEvents {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isSubScreen = true;

        setContentView(R.layout.activity_base);
        setToolbarTitle(getString(R.string.training_plan_details));

        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // A missing "plan_id" extra gives 0.
        fragmentTransaction.replace(R.id.content,
                TrainingPlanDetailFragment.newInstance(getIntent().getLongExtra("plan_id", 0)), "TrainingPlanDetailsFragment");
        fragmentTransaction.commit();
    }

    private void saveMovement(TrainingPlanDetails plan, long startDateTime) {
        final PlannedMovement planMovement = new PlannedMovement();
        // The id is the current time in milliseconds negated, e.g. 1700 becomes -1700, so it is
        // negative and changes from one millisecond to the next.
        planMovement.setId(System.currentTimeMillis() * -1);
        planMovement.setUserId(UserManager.getInstance().getActiveUser().getUserId());
        planMovement.setTrainingPlanId(plan.getId());
        // The first day's id is stored only when the plan has at least one day; otherwise the day
        // id stays unset.
        if (plan.getDays() != null && plan.getDays().size() > 0) {
            planMovement.setTrainingPlanDayId(plan.getDays().get(0).getId());
        }
        planMovement.setMovementTypeEnum(PlannedMovement.MovementTypeEnumEnum.TRAININGPLAN);
        planMovement.setStartDatetime(startDateTime);

        // The replace is stored before MainActivity is shown, so the new plan is in place when it
        // opens.
        DataManager.getInstance().getProfileDao().replaceTrainingPlan(planMovement);

        final Intent resultIntent = new Intent(this, MainActivity.class);

        resultIntent.putExtra("message", getString(R.string.training_plan_result_set));
        resultIntent.putExtra("message_date", System.currentTimeMillis());
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front, closes the
        // screens above it, and delivers this intent to onNewIntent instead of creating a new
        // instance.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(resultIntent);
    }

    @Override
    public void setPlan(final TrainingPlanDetails plan, final long startDateTime) {
        final TrainingSessionDao lDao = DataManager.getInstance().getLocationDao();

        // When no sessions exist in the range, the plan is saved without asking.
        if (lDao.hasSessionsInRange(plan.getId(), startDateTime)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Futotars_AlertDialog);
            builder.setMessage(R.string.training_plan_question_delete_session);
            // Delete removes the sessions in range and then saves, so the new plan is stored after
            // the deletion.
            builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    lDao.deleteSessionsInRange(plan.getId(), startDateTime);

                    saveMovement(plan, startDateTime);
                }
            });
            // No keeps the existing sessions and still saves the plan.
            builder.setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveMovement(plan, startDateTime);
                }
            });
            // Dismissing the dialog without pressing a button runs neither listener, so nothing is
            // saved.
            builder.show();
        } else {
            saveMovement(plan, startDateTime);
        }
    }

    @Override
    public void deleteSelection(PlannedMovementItem item) {
        // clearTrainingPlans takes no argument, so the item passed in does not choose what is
        // deleted.
        DataManager.getInstance().getProfileDao().clearTrainingPlans();

        // After clearing, the user is sent to MainActivity with the delete result message.
        onCancel();
    }

    private void onCancel() {
        final Intent resultIntent = new Intent(this, MainActivity.class);

        resultIntent.putExtra("message", getString(R.string.training_plan_result_delete));
        resultIntent.putExtra("message_date", System.currentTimeMillis());
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(resultIntent);
    }

    @Override
    public void onDayClick(TrainingPlanDayDetails day) {
        final Bundle bundle = new Bundle();
        // Only the day id is passed, with no label, so TrainingPlanDayActivity builds its title
        // from the day's plan keys.
        bundle.putLong("plan_day_id", day.getId());
        openScreen(TrainingPlanDayActivity.class, bundle);
    }
}
