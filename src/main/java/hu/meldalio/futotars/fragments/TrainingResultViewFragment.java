/*
 * Shows a saved workout's summary read-only and, when links are enabled, offers lap-time and map
 * rows that open a details screen for the session. onCreateView reads the sport, session id,
 * summary and links flag from the arguments and binds each row once. A host that implements
 * MapDataState is kept between onAttach and onDetach and decides whether the links may open yet;
 * without one, they open straight away. onStateChanged recomputes calories and reformats speed
 * when the sport changes, and getSummary returns the current summary.
 */
package hu.meldalio.futotars.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.activities.BaseActivity;
import hu.meldalio.futotars.activities.TrainingDetailsActivity;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.collection.model.workout.summary.calorie.CalorieCalculator;
import hu.meldalio.futotars.listeners.SummaryProvider;
import hu.meldalio.futotars.util.FormatUtils;

import java.util.Date;

public class TrainingResultViewFragment extends Fragment implements SummaryProvider {

    private Summary summary;

    /**
     * Both links pass this id to the details screen.
     */
    private long sessionId;

    private int sportType;
    
    /**
     * When false, the lap and map rows are removed from the layout and the speed row hides its
     * separator.
     */
    private boolean linksVisible;

    /**
     * Host callback, or null when the host does not implement it or the fragment is detached. A
     * null value lets both links open without any check.
     */
    private MapDataState mapDataState;
    
    /**
     * Stays null until onStateChanged reports a new sport type. refreshSummaryViews runs only
     * after it has been set there.
     */
    private CalorieCalculator calculator;
    
    private View caloriesView, speedView;
    
    public interface MapDataState {
        // true when the session details cannot be opened yet
        public boolean onCancel();
        // true while the session details are still being downloaded
        public boolean onInstantStart();
    };

    public TrainingResultViewFragment()
    {
    }

    public static TrainingResultViewFragment newInstance(int sport, long sessionId, Summary summary, boolean linksVisible)
    {
        TrainingResultViewFragment fragment = new TrainingResultViewFragment();
        Bundle args = new Bundle();
        args.putInt("sport", sport);
        args.putLong("sessionid", sessionId);
        args.putParcelable("summary", summary);
        args.putBoolean("linksvisible", linksVisible);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        if (context instanceof MapDataState)
        {
            mapDataState = (MapDataState)context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mapDataState = null;
    }

    /**
     * An id set here before the view is created is replaced by the argument value in onCreateView.
     */
    public void setSessionId(long sessionId)
    {
        this.sessionId = sessionId;
    }
    
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        // No default sport is given here, so a missing argument reads as 0.
        summary = new Summary((Summary)getArguments().getParcelable("summary"));
        sessionId = getArguments().getLong("sessionid");
        sportType = getArguments().getInt("sport");
        linksVisible = getArguments().getBoolean("linksvisible");
        
        final View rootView = layoutInflater.inflate(R.layout.content_training_result_view, container, false);
        Date date = new Date(summary.getStartTime());

        bindRow(rootView.findViewById(R.id.date), R.drawable.calendar, getString(R.string.unit_datetime),
                FormatUtils.getDateTimeFormat().format(date), true);

        bindRow(rootView.findViewById(R.id.distance), R.drawable.directions, getString(R.string.unit_length),
                FormatUtils.formatPreciseKm(summary.getDistance()), true);

        bindRow(rootView.findViewById(R.id.time), R.drawable.stopwatch, getString(R.string.unit_interval),
                FormatUtils.formatSignedElapsed(summary.getTotalTimeSeconds()), true);

        caloriesView = rootView.findViewById(R.id.calorie);
        bindRow(caloriesView, R.drawable.calories_trending, getString(R.string.unit_energy),
                FormatUtils.formatKcal(summary.getCalories()), true);

        speedView = rootView.findViewById(R.id.average_speed);
        // The speed row shows its separator only when links are visible, that is, when the lap and
        // map rows are shown too.
        bindRow(speedView, R.drawable.timer, getString(FormatUtils.getPaceOrSpeedLabelRes(sportType)),
                FormatUtils.formatPaceOrSpeed(sportType, summary.getAvgSpeed()), linksVisible);

        View lapTimesView = rootView.findViewById(R.id.lap_times);
        View mapView = rootView.findViewById(R.id.map);
        if (!linksVisible)
        {
            // GONE rather than INVISIBLE, so the hidden rows take no space.
            lapTimesView.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
        } else {
            bindSimpleRow(lapTimesView, R.drawable.history, getString(R.string.laptimes));
            bindSimpleRow(mapView, R.drawable.map, getString(R.string.map));
            
            mapView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // onCancel returning true means the details cannot open yet. onInstantStart
                    // then picks the message: still downloading, or no map data. Either way, the
                    // click ends here.
                    if (mapDataState != null && mapDataState.onCancel())
                    {
                        if (mapDataState.onInstantStart())
                        {
                            Snackbar.make(rootView, R.string.training_result_downloading, Snackbar.LENGTH_LONG).show();
                        } else {
                            Snackbar.make(rootView, R.string.training_result_nomapdata, Snackbar.LENGTH_LONG).show();
                        }
                        return;
                    }

                    // The details screen gets the session id, its start and stop times, and the
                    // location flag. The lap row sends a laps flag instead.
                    Bundle args = new Bundle();
                    args.putLong("sessionid", sessionId);
                    args.putLong("sessionstart", summary.getStartTime());
                    args.putLong("sessionend", summary.getStopTime());
                    args.putBoolean("location", true);
                    ((BaseActivity)getActivity()).openScreen(TrainingDetailsActivity.class, args);
                }
            });

            lapTimesView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Same gate as the map row, but with the lap message and a short snackbar.
                    if (mapDataState != null && mapDataState.onCancel())
                    {
                        if (mapDataState.onInstantStart())
                        {
                            Snackbar.make(rootView, R.string.training_result_downloading, Snackbar.LENGTH_SHORT).show();
                        } else {
                            Snackbar.make(rootView, R.string.training_result_nolapdata, Snackbar.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    Bundle args = new Bundle();
                    args.putLong("sessionid", sessionId);
                    args.putLong("sessionstart", summary.getStartTime());
                    args.putLong("sessionend", summary.getStopTime());
                    args.putBoolean("laps", true);
                    ((BaseActivity)getActivity()).openScreen(TrainingDetailsActivity.class, args);
                }
            });

            // Only the map row's separator is hidden here; the lap row's separator is left as
            // inflated.
            mapView.findViewById(R.id.separator).setVisibility(View.INVISIBLE);
        }
        
        return rootView;
    }

    /**
     * visible picks VISIBLE or INVISIBLE for the separator; INVISIBLE still keeps its space.
     */
    private void bindRow(View view, int imageResId, String title, String data, boolean visible)
    {
        ((ImageView)view.findViewById(R.id.image)).setImageResource(imageResId);
        ((TextView)view.findViewById(R.id.title)).setText(title);
        ((TextView)view.findViewById(R.id.data)).setText(data);
        view.findViewById(R.id.separator).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * For link rows, which have only an icon and a title and no value text.
     */
    private void bindSimpleRow(View view, int imageResId, String title)
    {
        ((AppCompatImageView)view.findViewById(R.id.image)).setImageResource(imageResId);
        ((TextView)view.findViewById(R.id.title)).setText(title);
    }
    
    @Override
    public void onStateChanged(int sportType)
    {
        // The same sport again is ignored. Otherwise a new calculator is built for the type before
        // the refresh.
        if (this.sportType != sportType)
        {
            this.sportType = sportType;
            calculator = new CalorieCalculator(getActivity(), this.sportType);
            
            refreshSummaryViews();
        }
    }
    
    @Override
    public Summary getSummary()
    {
        return summary;
    }

    private void refreshSummaryViews()
    {
        // Only calories are recomputed, from total time and distance. The stored average speed is
        // reformatted for the new sport but not recalculated. This requires that onCreateView has
        // already assigned both views.
        summary.setCalories(calculator.getCalories(summary.getTotalTime(),summary.getDistance()));

        ((TextView)caloriesView.findViewById(R.id.data)).setText(FormatUtils.formatKcal(summary.getCalories()));
        ((TextView)speedView.findViewById(R.id.title)).setText(FormatUtils.getPaceOrSpeedLabelRes(sportType));
        ((TextView)speedView.findViewById(R.id.data)).setText(FormatUtils.formatPaceOrSpeed(sportType, summary.getAvgSpeed()));
    }
}
