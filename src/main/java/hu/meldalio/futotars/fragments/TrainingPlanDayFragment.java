/*
 * Shows one training-plan day, identified by the id stored through newInstance, as its
 * instructions and a list of stages. onCreateView loads the day from the stats DAO and fills in
 * its units, session and level from further lookups. It then hands the filled object to
 * StageAdapter. The start button passes that same object to the host activity through
 * TrainingPlanDayEvents, which the host must implement, as onAttach enforces.
 */
package hu.meldalio.futotars.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.adapter.StageAdapter;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDayDetails;

public class TrainingPlanDayFragment extends Fragment {
    private TrainingPlanDayEvents events;

    /**
     * Stores the id under "plan_day_id", the key onCreateView reads back; create the fragment
     * through here so that argument exists.
     */
    public static TrainingPlanDayFragment newInstance(long dayId) {
        TrainingPlanDayFragment fragment = new TrainingPlanDayFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("plan_day_id", dayId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_training_plan_day, container, false);

        final long planDayId = getArguments().getLong("plan_day_id");

        // The lookup must return a day, since its id is used on the very next line.
        final TrainingPlanDayDetails planDay = DataManager.getInstance().getStatsDao().findPlanDayById(planDayId);
        planDay.setUnits(DataManager.getInstance().getStatsDao().findUnitsByDay(planDay.getId()));
        planDay.setSession(DataManager.getInstance().getStatsDao().getSession(planDay.getId()));
        // The level comes from the day's parent plan, looked up by its training-plan id, so that
        // plan must exist too.
        planDay.setLevel(DataManager.getInstance().getStatsDao().findPlanById(planDay.getTrainingPlanId()).getTrainingPlanLevelEnum());

        ((TextView)view.findViewById(R.id.instruction)).setText(planDay.getInstructions());

        RecyclerView stages = (RecyclerView)view.findViewById(R.id.rec_view);
        stages.setLayoutManager(new LinearLayoutManager(getContext()));
        stages.setHasFixedSize(true);
        StageAdapter adapter = new StageAdapter(getActivity(), planDay);
        stages.setAdapter(adapter);

        view.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over the same object the adapter shows, with units, session and level
                // already set.
                events.onStartClick(planDay);
            }
        });

        return view;
    }

    /**
     * Runs before onCreateView, so events is set before the start button can be clicked; a host
     * that does not implement the interface fails here with a ClassCastException naming the
     * context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            events = (TrainingPlanDayEvents) context;
        }catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement TrainingPlanDayEvents");
        }
    }

    /**
     * Implemented by the host activity to react when the user starts the shown day.
     */
    public interface TrainingPlanDayEvents {
        void onStartClick(TrainingPlanDayDetails planDay);
    }
}
