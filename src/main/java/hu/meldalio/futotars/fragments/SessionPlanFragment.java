/*
 * Shows the progress of a planned training day in a WorkoutTimerView. onCreateView loads the plan
 * day named by the "plan_day_id" argument, together with its units and its session. The host then
 * supplies summaries through setSummaries, and updateTimer passes the newest summary and its index
 * to the timer view. Updates that arrive before the view exists, without a plan day, or with no
 * summaries do nothing.
 */
package hu.meldalio.futotars.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDayDetails;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryPlan;
import hu.meldalio.futotars.ui.views.WorkoutTimerView;

import java.util.ArrayList;
import java.util.List;

public class SessionPlanFragment extends Fragment {

    TrainingPlanDayDetails planDay;
    WorkoutTimerView timerView;
    List<SummaryPlan> summaries;

    public static SessionPlanFragment newInstance(long entityId) {

        Bundle args = new Bundle();
        args.putLong("plan_day_id", entityId);

        SessionPlanFragment fragment = new SessionPlanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each view creation resets the list, so summaries set before onCreateView are discarded.
        summaries = new ArrayList<>();
        View rootView = inflater.inflate(R.layout.content_session_plan, container, false);
        long id = getArguments().getLong("plan_day_id");
        // An id of 0 leaves planDay null, so updateTimer never draws.
        if (id != 0) {
            planDay = DataManager.getInstance().getStatsDao().findPlanDayById(id);
            planDay.setUnits(DataManager.getInstance().getStatsDao().findUnitsByDay(id));
            planDay.setSession(DataManager.getInstance().getStatsDao().getSession(planDay.getId().longValue()));
        }
        this.timerView = (WorkoutTimerView) rootView.findViewById(R.id.circleprogressbar);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {

        super.setUserVisibleHint(isVisible);
        if (isVisible && planDay != null) {
            updateTimer();
        }
    }

    /**
     * Keeps the caller's list as is and refreshes the timer immediately.
     */
    public void setSummaries(List<SummaryPlan> points)
    {
        this.summaries = points;
        updateTimer();
    }

    private void updateTimer() {
        // A missing view, plan or summary makes this a no-op.
        if (this.timerView == null || planDay == null || summaries == null || summaries.size() == 0) {
            return;
        }
        // The newest summary is the last element; with three summaries, index is 2.
        int index = summaries.size() - 1;
        SummaryPlan summary = summaries.get(index);
        timerView.updateProgress(summary, planDay, index);
    }
}
