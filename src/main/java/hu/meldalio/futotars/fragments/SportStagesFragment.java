/*
 * Builds a fixed four-unit training day in code and shows it as a list of stages, with a button
 * that drives the progress bar widget. onCreateView inflates the layout, looks up its widgets,
 * fills a TrainingPlanDayDetails at EASY level, wires the button, and hands the day to a
 * StageAdapter on a RecyclerView. Nothing is read from arguments or saved state, so every instance
 * shows the same data.
 */
package hu.meldalio.futotars.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.adapter.StageAdapter;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDayDetails;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanUnit;
import hu.meldalio.futotars.ui.views.WorkoutTimerView;
import hu.meldalio.futotars.ui.widget.ProgressBarView;
import hu.meldalio.futotarsbackend.model.SportUnitType;
import hu.meldalio.futotarsbackend.model.TrainingPlan;
import hu.meldalio.futotars.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class SportStagesFragment extends Fragment {

    private ProgressBarView progressBar;

    private TableLayout progressTable;

    private Button tstButton;

    private WorkoutTimerView timerView;

    public SportStagesFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.content_sport_stages, container, false);
        progressTable = (TableLayout) view.findViewById(R.id.training_progressbar_table);
        tstButton = (Button) view.findViewById(R.id.TST_button);
        progressBar = (ProgressBarView) view.findViewById(R.id.progressbarview);
        timerView = (WorkoutTimerView) view.findViewById(R.id.circleprogressbar);

        // The day's unit list is attached first and then filled with four units in this order:
        // type id 1 for 59 seconds, type id 2 for 2390 meters, type id 1 again for 264 seconds,
        // and type id 5 for 1000 meters.
        TrainingPlanDayDetails dailyWorkouts = new TrainingPlanDayDetails();
        List<TrainingPlanUnit> list = new ArrayList<>();
        dailyWorkouts.setUnits(list);
        dailyWorkouts.setLevel(TrainingPlan.TrainingPlanLevelEnumEnum.EASY);


        // Each unit gets its own SportUnitType object even when the id repeats, as the first and
        // third do. Here each unit sets either a second count or a meter count, never both.
        final TrainingPlanUnit tpu = new TrainingPlanUnit();
        SportUnitType type1 = new SportUnitType();
        type1.setId(1L);
        type1.setName("pihenő");
        tpu.setSportUnitType(type1);
        tpu.setNumSeconds(59);

        list.add(tpu);

        final TrainingPlanUnit tpu2 = new TrainingPlanUnit();
        SportUnitType type2 = new SportUnitType();
        type2.setId(2L);
        type2.setName("gyaloglás");
        tpu2.setSportUnitType(type2);
        tpu2.setNumMeters(2390);

        list.add(tpu2);

        final TrainingPlanUnit tpu3 = new TrainingPlanUnit();
        SportUnitType type3 = new SportUnitType();
        type3.setId(1L);
        type3.setName("pihenő");
        tpu3.setSportUnitType(type3);
        tpu3.setNumSeconds(264);
        list.add(tpu3);

        final TrainingPlanUnit tpu4 = new TrainingPlanUnit();
        SportUnitType type4 = new SportUnitType();
        type4.setId(5L);
        type4.setName("gyors futás");
        tpu4.setSportUnitType(type4);
        tpu4.setNumMeters(1000);
        list.add(tpu4);



        // The button only exercises the progress bar. It shows the fixed values 32 and 3.2 with an
        // empty label, coloured from three theme attributes that are resolved against the
        // fragment's context at click time.
        tstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.showProgress(32, 3.2f, "", UiHelper.resolveThemeColor(getContext(), R.attr.deepAccent),
                        UiHelper.resolveThemeColor(getContext(), R.attr.secondaryText),
                        UiHelper.resolveThemeColor(getContext(), R.attr.colorPrimaryDark));
            }
        });

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rec_view);
        final LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        // The four-item list is never changed after binding.
        recyclerView.setHasFixedSize(true);
        // The adapter receives the whole day object rather than only the list, so the level and
        // the units reach it together.
        recyclerView.setAdapter(new StageAdapter(getContext(), dailyWorkouts));

        return view;
    }
}
