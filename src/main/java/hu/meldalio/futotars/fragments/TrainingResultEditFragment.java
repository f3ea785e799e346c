/*
 * Lets the user correct a finished workout's summary: start date, start time, duration and
 * distance can be picked, while calories and average speed are derived. onCreateView reads the
 * sport type and summary from the arguments, binds each row and its click handler, then calls
 * refreshSummaryViews. Picker callbacks write into the shared summary and calendar, keep the stop
 * time at start plus total time, and refresh the rows. onStateChanged swaps the calorie calculator
 * when the sport changes, and the host reads the edited result back through getSummary.
 */
package hu.meldalio.futotars.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.collection.model.workout.summary.calorie.CalorieCalculator;
import hu.meldalio.futotars.dialog.DistancePickerDialog;
import hu.meldalio.futotars.dialog.TimePickerDialog;
import hu.meldalio.futotars.listeners.SummaryProvider;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.TrainingCalendarUtils;

import java.util.Calendar;
import java.util.Date;

public class TrainingResultEditFragment extends Fragment implements com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener, com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener, DistancePickerDialog.DistanceListener, TimePickerDialog.TimeListener, SummaryProvider {

    /**
     * Working summary built in onCreateView from the argument. Every picker callback changes this
     * instance, and getSummary hands it out.
     */
    private Summary summary;

    private int sportType;

    /**
     * Holds the chosen start date and time. Both date-row pickers open at its fields and write
     * their picks back into it.
     */
    private Calendar calendar;

    private CalorieCalculator calculator;

    private View distanceView, timeView, caloriesView, speedView, dateView;

    public TrainingResultEditFragment()
    {
    }

    public static TrainingResultEditFragment newInstance(int sport, Summary summary, long plan_day_id)
    {
        TrainingResultEditFragment fragment = new TrainingResultEditFragment();
        Bundle args = new Bundle();
        args.putInt("sport", sport);
        args.putLong("plan_day_id", plan_day_id);
        args.putParcelable("summary", summary);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A missing sport argument falls back to type 1.
        sportType = getArguments().getInt("sport", 1);
        summary = new Summary((Summary) getArguments().getParcelable("summary"));
        // The calculator depends on the sport type, so it is rebuilt whenever onStateChanged
        // reports a different one.
        calculator = new CalorieCalculator(getActivity(), sportType);
                
        View rootView = layoutInflater.inflate(R.layout.content_training_result_edit, container, false);
        Date date = new Date(summary.getStartTime());

        // The calendar starts at the summary's start time, in the default time zone.
        calendar = Calendar.getInstance();
        calendar.setTime(date);
        
        dateView = rootView.findViewById(R.id.date);
        bindDualValueRow(dateView, R.drawable.calendar, getString(R.string.unit_datetime),
                FormatUtils.getDateFormat().format(date), FormatUtils.getTimeFormat().format(date),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(TrainingResultEditFragment.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        // Days after today cannot be picked. A later time on today itself is
                        // caught in onDateSet.
                        dpd.setMaxDate(Calendar.getInstance());
                        dpd.show(getActivity().getFragmentManager(), "DatePicker");
                    }
                }, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Calendar now = Calendar.getInstance();
                        com.wdullaer.materialdatetimepicker.time.TimePickerDialog tpd = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(TrainingResultEditFragment.this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                        // When the chosen day is today, the latest pickable time is now, so the
                        // start cannot move into the future. On other days any time is allowed.
                        if (TrainingCalendarUtils.isSameDay(calendar, now))
                        {
                            tpd.setMaxTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                        }
                        tpd.show(getActivity().getFragmentManager(), "DateTimePicker");
                    }
                }
        );

        distanceView = rootView.findViewById(R.id.distance);
        bindSingleValueRow(distanceView, R.drawable.directions, getString(R.string.unit_length),
                FormatUtils.formatDecimal(FormatUtils.metersToKm(summary.getDistance())),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The picker opens at the distance truncated to an int, e.g. 5234.8
                        // becomes 5234.
                        DistancePickerDialog.newInstance(TrainingResultEditFragment.this, (int)summary.getDistance()).show(getActivity().getSupportFragmentManager(), "DistancePicker");
                    }
                },
                true);

        timeView = rootView.findViewById(R.id.time);
        bindSingleValueRow(timeView, R.drawable.stopwatch, getString(R.string.unit_interval),
                FormatUtils.formatSignedElapsed(summary.getTotalTimeSeconds()),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        TimePickerDialog.newInstance(TrainingResultEditFragment.this, summary.getTotalTimeSeconds()).show(getActivity().getSupportFragmentManager(), "TimePicker");
                    }
                }, 
                true);

        caloriesView = rootView.findViewById(R.id.calorie);
        // Calories get no click listener, because refreshSummaryViews always derives the value.
        bindSingleValueRow(caloriesView, R.drawable.calories_trending, getString(R.string.unit_energy),
                FormatUtils.formatKcal(summary.getCalories()), null, 
                true);

        speedView = rootView.findViewById(R.id.average_speed);
        // Of the single-value rows, only the speed row hides its separator.
        bindSingleValueRow(speedView, R.drawable.timer, getString(FormatUtils.getPaceOrSpeedLabelRes(sportType)),
                FormatUtils.formatPaceOrSpeed(sportType, summary.getAvgSpeed()), null,
                false);
        
        // Recomputes average speed and calories from the summary's time and distance before the
        // first display, and rewrites the time, distance, calorie and speed rows, replacing the
        // texts bound above. The views are assigned by now, so its null guard passes.
        refreshSummaryViews();
        
        return rootView;
    }

    /**
     * Fills a one-value row with an icon, a title and a value text. The click listener, if given,
     * goes on the value text only. The separator is shown or made INVISIBLE, which still keeps its
     * space.
     */
    private void bindSingleValueRow(View view, int imageResId, String title, String data, View.OnClickListener onClickListener, boolean separatorVisible)
    {
        ((ImageView)view.findViewById(R.id.image)).setImageResource(imageResId);
        ((TextView)view.findViewById(R.id.title)).setText(title);
        ((TextView)view.findViewById(R.id.data)).setText(data);
        if (onClickListener != null)
        {
            view.findViewById(R.id.data).setOnClickListener(onClickListener);
        }
        view.findViewById(R.id.separator).setVisibility(separatorVisible?View.VISIBLE:View.INVISIBLE);
    }
    
    /**
     * Works like bindSingleValueRow for a row with two value texts, each with its own optional
     * listener. This row's separator is always hidden.
     */
    private void bindDualValueRow(View view, int imageResId, String title, String data1, String data2, View.OnClickListener onClickListener1, View.OnClickListener onClickListener2)
    {
        ((ImageView)view.findViewById(R.id.image)).setImageResource(imageResId);
        ((TextView)view.findViewById(R.id.title)).setText(title);
        ((TextView)view.findViewById(R.id.data1)).setText(data1);
        ((TextView)view.findViewById(R.id.data2)).setText(data2);
        if (onClickListener1 != null)
        {
            view.findViewById(R.id.data1).setOnClickListener(onClickListener1);
        }
        if (onClickListener2 != null)
        {
            view.findViewById(R.id.data2).setOnClickListener(onClickListener2);
        }
        view.findViewById(R.id.separator).setVisibility(View.INVISIBLE);
    }

    /*
     * Datepicker
     */

    @Override
    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) 
    {
        // Only year, month and day change here; hour, minute and second stay from the earlier
        // pick.
        calendar.set(year, monthOfYear, dayOfMonth);
        Calendar now = Calendar.getInstance();

        // Datetime mustn't be after now!
        if (TrainingCalendarUtils.isSameDay(calendar, now) && calendar.after(now))
        {
            calendar = now;
        }
        
        // Moving the start shifts the stop by the same amount, so the total time is unchanged.
        summary.setStartTime(calendar.getTimeInMillis());
        summary.setStopTime(summary.getStartTime() + summary.getTotalTime());
        
        ((TextView)dateView.findViewById(R.id.data1)).setText(FormatUtils.getDateFormat().format(new Date(calendar.getTimeInMillis())));
        ((TextView)dateView.findViewById(R.id.data2)).setText(FormatUtils.getTimeFormat().format(new Date(calendar.getTimeInMillis())));
    }

    /* 
     * TimePicker for SessionStart time
     */
    
    @Override
    public void onTimeSet(com.wdullaer.materialdatetimepicker.time.TimePickerDialog view, int hourOfDay, int minute, int second)
    {
        // Only hour and minute are taken. The picker's second value is ignored, and the date part
        // stays as it was.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        // The stop time follows the new start, as in onDateSet. Only the time text of the date row
        // needs rewriting, because the date is unchanged.
        summary.setStartTime(calendar.getTimeInMillis());
        summary.setStopTime(summary.getStartTime() + summary.getTotalTime());

        ((TextView)dateView.findViewById(R.id.data2)).setText(FormatUtils.getTimeFormat().format(new Date(calendar.getTimeInMillis())));
    }

    /*
     * Timepickerdialog 
     */
    
    @Override
    public void onTimeSet(long time)
    {
        // Called by the duration picker. The new duration moves the stop time, not the start, and
        // the refresh recomputes the speed and calories that depend on it.
        summary.setTotalTimeSeconds(time);
        summary.setStopTime(summary.getStartTime() + summary.getTotalTime());
        refreshSummaryViews();
    }

    /*
     * Distancepickerdialog
     */

    @Override
    public void onDistanceSet(int distance)
    {
        // The picked whole number is stored as a float, and the refresh then recomputes speed and
        // calories from it.
        summary.setDistance((float)distance);
        refreshSummaryViews();
    }
    
    @Override
    public Summary getSummary()
    {
        return summary;
    }

    @Override
    public void onStateChanged(int sportType)
    {
        // A repeated report of the same sport does nothing.
        if (this.sportType != sportType)
        {
            this.sportType = sportType;
            calculator = new CalorieCalculator(getActivity(), this.sportType);

            refreshSummaryViews();
        }
    }
    
    /**
     * Recomputes the derived values and rewrites the time, distance, calorie and speed rows. The
     * speed title is set from the label resource for the current sport, so it changes along with
     * the type.
     */
    private void refreshSummaryViews()
    {
        // timeView is assigned in onCreateView. A sport change that arrives before the views exist
        // only swaps the type and the calculator, and the rows pick these up when onCreateView
        // calls this method.
        if (timeView == null)
        {
            return;
        }

        // Average speed is the safeRatio of total time to distance. Calories come from the current
        // calculator, using the same two values.
        summary.setAvgSpeed(FormatUtils.safeRatio(summary.getTotalTime(), summary.getDistance()));
        summary.setCalories(calculator.getCalories(summary.getTotalTime(), summary.getDistance()));

        ((TextView)timeView.findViewById(R.id.data)).setText(FormatUtils.formatSignedElapsed(summary.getTotalTimeSeconds()));
        ((TextView)distanceView.findViewById(R.id.data)).setText(FormatUtils.formatPreciseKm(summary.getDistance()));
        ((TextView)caloriesView.findViewById(R.id.data)).setText(FormatUtils.formatKcal(summary.getCalories()));
        ((TextView)speedView.findViewById(R.id.title)).setText(FormatUtils.getPaceOrSpeedLabelRes(sportType));
        ((TextView)speedView.findViewById(R.id.data)).setText(FormatUtils.formatPaceOrSpeed(sportType, summary.getAvgSpeed()));
    }
}
