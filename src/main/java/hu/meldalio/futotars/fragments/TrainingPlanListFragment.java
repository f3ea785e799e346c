/*
 * Builds a fixed list of the training plans of one level, read synchronously from the stats store,
 * under a description chosen by the level. Each row shows the plan's name, its week count, its
 * workouts per week and an icon tinted in the level colour. A tap on a row hands the plan to the
 * host activity through TrainingPlanSelectListener.
 */
package hu.meldalio.futotars.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDetails;
import hu.meldalio.futotars.util.TrainingPlanMaps;
import hu.meldalio.futotars.util.UiHelper;
import hu.meldalio.futotarsbackend.model.TrainingPlan;

import java.util.Map;

/**
 * Lists the available training plans of one level.
 */
public class TrainingPlanListFragment extends Fragment {
    private TrainingPlanSelectListener events;
    private Map<TrainingPlan.TrainingPlanLevelEnumEnum, ColorStateList> levelColors;

    /**
     * The level is stored by its enum name and turned back into the enum with valueOf in
     * onCreateView.
     */
    public static TrainingPlanListFragment newInstance(TrainingPlan.TrainingPlanLevelEnumEnum level) {
        TrainingPlanListFragment fragment = new TrainingPlanListFragment();
        Bundle args = new Bundle();
        args.putString("plan_level", level.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        levelColors = TrainingPlanMaps.getLevelColors(getActivity());
        final TrainingPlan.TrainingPlanLevelEnumEnum level =
                TrainingPlan.TrainingPlanLevelEnumEnum.valueOf(getArguments().getString("plan_level"));
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.content_training_plans, container, false);
        // ADVANCED and INTERMEDIATE have their own text; every other level falls back to the easy
        // description.
        if (level == TrainingPlan.TrainingPlanLevelEnumEnum.ADVANCED) {
            ((TextView) view.findViewById(R.id.description))
                    .setText(R.string.training_plan_advanced_detail);
        } else if (level == TrainingPlan.TrainingPlanLevelEnumEnum.INTERMEDIATE) {
            ((TextView) view.findViewById(R.id.description))
                    .setText(R.string.training_plan_medium_detail);
        } else {
            ((TextView) view.findViewById(R.id.description))
                    .setText(R.string.training_plan_easy_detail);
        }
        ViewGroup plans = (LinearLayout) view.findViewById(R.id.plans);
        // The plans are read on the UI thread and shown in the order the store returns them.
        TrainingPlan[] planDetailList = DataManager.getInstance().getStatsDao().findPlansByLevel(level);
        for (int i = 0; i < planDetailList.length; i++) {
            // A divider goes between rows and never before the first, so n plans give n-1
            // dividers.
            if (i > 0) {
                plans.addView(inflater.inflate(R.layout.training_plan_item_divider, plans, false));
            }
            final TrainingPlanDetails plan = new TrainingPlanDetails(planDetailList[i]);
            // The plan's days are loaded here so that createPlanItem can derive the workout range
            // from them.
            plan.setDays(DataManager.getInstance().getStatsDao().findDaysByPlan(plan));
            plans.addView(createPlanItem(inflater, plans, plan));
        }
        return view;
    }

    private View createPlanItem(LayoutInflater inflater, ViewGroup container, final TrainingPlanDetails plan) {
        View view = inflater.inflate(R.layout.list_plan_item, container, false);
        ((TextView) view.findViewById(com.fendavan.sdk.R.id.title)).setText(plan.getName());
        ((TextView) view.findViewById(R.id.week))
                .setText(getString(R.string.unit_time_weekformat, plan.getWeekCount()));
        view.findViewById(R.id.infoRow).setVisibility(View.VISIBLE);
        // The range holds two counts: different values (e.g. 3 and 4) are shown with the interval
        // text, and equal values (3 and 3) with the single-count text.
        int[] workoutRange = plan.getWorkoutRange();
        if (workoutRange[0] != workoutRange[1]) {
            ((TextView) view.findViewById(R.id.day))
                    .setText(getString(R.string.training_week_intervall_day,
                            workoutRange[0], workoutRange[1]));
        } else {
            ((TextView) view.findViewById(R.id.day))
                    .setText(getString(R.string.training_week_day, workoutRange[0]));
        }
        AppCompatImageView iconView = (AppCompatImageView) view.findViewById(R.id.icon);
        // The bookmark icon is tinted with the colour that levelColors maps to the plan's level.
        Drawable icon = UiHelper.tintDrawable(
                ContextCompat.getDrawable(getActivity(), R.drawable.beenhere),
                levelColors.get(plan.getTrainingPlanLevelEnum()));
        iconView.setImageDrawable(icon);
        // Custom click listener
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The TrainingPlanDetails wrapper, with its loaded days, is passed where a
                // TrainingPlan is expected.
                events.onPlanSelected(plan);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement TrainingPlanSelectListener; otherwise attaching
            // fails with a ClassCastException.
            events = (TrainingPlanSelectListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement TrainingPlanDetailsEvents");
        }
    }

    public interface TrainingPlanSelectListener {
        void onPlanSelected(TrainingPlan plan);
    }
}
