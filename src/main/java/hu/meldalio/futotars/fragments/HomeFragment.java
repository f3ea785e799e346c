/*
 * Shows the totals of recorded workouts for one sport over a chosen calendar period, plus up to
 * two upcoming races and a button that opens the training start screen. The period spinner and the
 * sport tabs each rewrite the shared fields periodStart, periodEnd and sportType. They call
 * updateStatistics only when those values actually change. updateStatistics queries the location
 * DAO with those fields and fills the views, choosing the labels and the secondary metrics by the
 * spinner position. It returns early until onCreateView has bound periodSpinner, so visibility
 * callbacks that arrive before the view exists do nothing.
 */
package hu.meldalio.futotars.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.activities.BaseActivity;
import hu.meldalio.futotars.activities.TrainingStartActivity;
import hu.meldalio.futotars.adapter.ArraySpinnerAdapter;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.model.RaceItem;
import hu.meldalio.futotars.collection.model.WorkoutMetrics;
import hu.meldalio.futotars.ui.views.RaceCardView;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.TrainingCalendarUtils;
import hu.meldalio.futotars.util.UiHelper;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fragment, which shows workout statistics, upcoming races and a button to start a new session.
 */
public class HomeFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    TextView distanceText;
    TextView bottomFirstText;
    AppCompatImageView bottomFirstIcon;
    TextView bottomSecondText;
    AppCompatImageView bottomSecondIcon;
    Spinner periodSpinner;
    /**
     * Keyed by tab position 0 to 3; each pair holds a theme-resolved tab icon resource id and the
     * sport's display name.
     */
    SparseArray<Pair<Integer, String>> sportTypes;
    private TabLayout sportTabs;
    private AppCompatTextView sportText;
    AppCompatTextView dateText;
    /**
     * Lower bound of the queried period in epoch milliseconds; spinner position 0 and the default
     * case both set it to 0.
     */
    long periodStart = 0;
    long periodEnd;
    /**
     * Sport code passed to the DAO and the formatters, always tab position plus one. The initial 1
     * equals the first tab's code, so selecting that tab does not trigger a refresh.
     */
    int sportType = 1;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // By default the statistics period ends at the start of tomorrow
        Calendar calendar = Calendar.getInstance(TrainingCalendarUtils.getLocale());
        // Truncating to midnight and adding a day makes the end exclusive of nothing today; at
        // 15:00 on the 10th, periodEnd becomes 00:00 on the 11th. This is the same value case 0 of
        // the spinner listener computes, so the spinner's first callback at position 0 sees no
        // change and does not refresh twice.
        calendar = TrainingCalendarUtils.truncateToDay(calendar);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        periodEnd = calendar.getTimeInMillis();

        final View view = inflater.inflate(R.layout.content_home, container, false);

        sportText = view.findViewById(R.id.sportTV);
        dateText = view.findViewById(R.id.dateTV);
        distanceText = view.findViewById(R.id.distanceTV);
        bottomFirstText = view.findViewById(R.id.bottomFirstTV);
        bottomFirstIcon = view.findViewById(R.id.bottomFirstIV);
        bottomSecondText = view.findViewById(R.id.bottomSecondTV);
        bottomSecondIcon = view.findViewById(R.id.bottomSecondIV);
        periodSpinner = view.findViewById(R.id.periodSpinner);
        // The positions of the calendar_periods array are what the switch statements below treat
        // as 0 = latest, 1 = week, 2 = month, 3 = year.
        ArraySpinnerAdapter<CharSequence> frameAdapter = new ArraySpinnerAdapter<>(getContext(), getResources().getStringArray(R.array.calendar_periods),
                R.layout.stat_spinner_item, R.layout.stat_spinner_dropdown_item);
        periodSpinner.setAdapter(frameAdapter);
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Calendar calendar = Calendar.getInstance(TrainingCalendarUtils.getLocale());
                calendar = TrainingCalendarUtils.truncateToDay(calendar);
                // The old bounds are kept so the statistics are reloaded only when the period
                // really changes.
                long oldStart = periodStart;
                long oldEnd = periodEnd;
                switch (position) {
                    case 0:
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        periodStart = 0;
                        periodEnd = calendar.getTimeInMillis();
                        break;
                    case 1:
                        // Moves back to the locale's first day of the week. For example, Wednesday
                        // the 12th with Monday first gives Monday the 10th, and the end becomes
                        // the following Monday the 17th.
                        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                        periodStart = calendar.getTimeInMillis();
                        calendar.add(Calendar.DAY_OF_MONTH, 7);
                        periodEnd = calendar.getTimeInMillis();
                        break;
                    case 2:
                        // From midnight on the 1st of this month up to midnight on the 1st of next
                        // month.
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        periodStart = calendar.getTimeInMillis();
                        calendar.add(Calendar.MONTH, 1);
                        periodEnd = calendar.getTimeInMillis();
                        break;
                    case 3:
                        // From midnight on January 1st of this year up to the same instant one
                        // year later.
                        calendar.set(Calendar.DAY_OF_YEAR, 1);
                        periodStart = calendar.getTimeInMillis();
                        calendar.add(Calendar.YEAR, 1);
                        periodEnd = calendar.getTimeInMillis();
                        break;
                    default:
                        periodStart = 0;
                        periodEnd = 0;
                        break;
                }
                // Passing false lets the "last" analytics event fire for position 0; the other
                // positions send their event regardless.
                if (oldStart != periodStart || oldEnd != periodEnd) {
                    updateStatistics(false);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Keys must stay contiguous from 0, because populateTabs reads them by index and
        // onTabSelected reads them by tab position.
        sportTypes = new SparseArray<>(4);
        sportTypes.put(0, new Pair<>(UiHelper.resolveThemeResourceId(getActivity(), R.attr.tabRun), getString(R.string.sport_type_run)));
        sportTypes.put(1, new Pair<>(UiHelper.resolveThemeResourceId(getActivity(), R.attr.tabCycle), getString(R.string.sport_type_cycle)));
        sportTypes.put(2, new Pair<>(UiHelper.resolveThemeResourceId(getActivity(), R.attr.tabWalk), getString(R.string.sport_type_walk)));
        sportTypes.put(3, new Pair<>(UiHelper.resolveThemeResourceId(getActivity(), R.attr.tabOther), getString(R.string.sport_type_other)));

        sportTabs = view.findViewById(R.id.sportTabs);
        // The listener is attached before any tab exists, so a selection the TabLayout makes while
        // tabs are added already reaches onTabSelected and sets sportText.
        sportTabs.setOnTabSelectedListener(this);
        populateTabs();

        RaceCardView[] cards = {
                view.findViewById(R.id.firstRace),
                view.findViewById(R.id.secondRace)
        };
        // Asks for at most cards.length races starting from now. The loop below indexes cards by
        // the list position, so it relies on this limit; a card with no race keeps the visibility
        // its layout gives it.
        List<RaceItem> races = DataManager.getInstance().getWorkoutDao().getUpcomingRaces(System.currentTimeMillis(), cards.length);
        for (int i = 0; i < races.size(); i++)
        {
            cards[i].setRace(races.get(i));
            cards[i].setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v ) {

                ((BaseActivity)getActivity()).openScreen(TrainingStartActivity.class);
            }
        });

        // Initial fill. Here true only suppresses the "last" analytics event for position 0.
        updateStatistics(true);
        return view;
    }

    /**
     * Refreshes and logs a screen view each time the page becomes visible; before onCreateView,
     * updateStatistics returns at once.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible)
    {
        super.setUserVisibleHint(isVisible);
        if (isVisible) {
            updateStatistics(true);
            AnalyticsTracker.getInstance().trackScreen("home");
        }
    }

    /**
     * The onlyLatest flag affects nothing but whether position 0 sends its "last" analytics event;
     * the views are filled the same way either way.
     */
    private void updateStatistics(boolean onlyLatest) {
        // The view is not created yet, so no field below is bound.
        if (this.periodSpinner == null) {
            return;
        }
        WorkoutMetrics metrics = DataManager.getInstance().getLocationDao().getTotalStats(this.sportType, this.periodStart, this.periodEnd);
        String sportName = AnalyticsTracker.getActivityTypeName(this.sportType);
        switch (this.periodSpinner.getSelectedItemPosition()) {
            case 0:
                // A lastDate of 0 means no workout was found, so the date label is cleared.
                if (metrics.lastDate > 0) {
                    Calendar calendar = Calendar.getInstance(TrainingCalendarUtils.getLocale());
                    calendar = TrainingCalendarUtils.truncateToDay(calendar);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    // Measured back from the start of tomorrow. A workout today at 09:00 gives 15
                    // h, which reads "today"; yesterday at 09:00 gives 39 h, which reads
                    // "yesterday"; three days ago at 09:00 gives 87 h, which TimeUnit truncates to
                    // 3 days.
                    long difference = calendar.getTimeInMillis() - metrics.lastDate;
                    // Both thresholds, 86,400,000 and 172,800,000, fit in an int, so the int
                    // products do not overflow.
                    if (difference <= 24 * 3600 * 1000) {
                        this.dateText.setText(R.string.unit_time_today);
                    } else if (difference <= 2 * 24 * 3600 * 1000) {
                        this.dateText.setText(R.string.unit_time_yesterday);
                    } else {
                        long diff = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
                        this.dateText.setText(getResources().getString(R.string.unit_time_daybefore, diff));
                    }
                } else {
                    this.dateText.setText("");
                }
                // The icon must be made visible again here, since the month and year cases hide
                // it; without this it would stay hidden after switching back.
                this.bottomFirstIcon.setVisibility(View.VISIBLE);
                this.bottomFirstIcon.setImageResource(R.drawable.stopwatch);
                this.bottomFirstText.setText(FormatUtils.formatSignedElapsed((long) (metrics.totalTime / 1000)));
                // The latest view shows calories as its second metric, while week, month and year
                // show pace or speed for the current sport.
                this.bottomSecondIcon.setImageResource(R.drawable.calories_trending);
                this.bottomSecondText.setText(FormatUtils.formatKcal(metrics.totalCalories));
                if (!onlyLatest) {
                    AnalyticsTracker.getInstance().trackEventWithLabel(sportName, "statistics", "last");
                }
                break;
            case 1:
                this.dateText.setText(R.string.unit_time_this_week);
                this.bottomFirstIcon.setVisibility(View.VISIBLE);
                this.bottomFirstIcon.setImageResource(R.drawable.stopwatch);
                this.bottomFirstText.setText(FormatUtils.formatSignedElapsed((long) (metrics.totalTime / 1000)));
                this.bottomSecondIcon.setImageResource(R.drawable.timer);
                this.bottomSecondText.setText(FormatUtils.formatPaceOrSpeed(this.sportType, metrics.avgSpeed));
                AnalyticsTracker.getInstance().trackEventWithLabel(sportName, "statistics", "week");
                break;
            case 2:
                this.dateText.setText(R.string.unit_time_this_month);
                this.bottomFirstIcon.setVisibility(View.GONE);
                // Month and year replace elapsed time with the number of sessions and hide the
                // stopwatch icon.
                this.bottomFirstText.setText(getResources().getString(R.string.training_occasion, FormatUtils.formatInteger(metrics.count)));
                this.bottomSecondIcon.setImageResource(R.drawable.timer);
                this.bottomSecondText.setText(FormatUtils.formatPaceOrSpeed(this.sportType, metrics.avgSpeed));
                AnalyticsTracker.getInstance().trackEventWithLabel(sportName, "statistics", "month");
                break;
            case 3:
                this.dateText.setText(R.string.unit_time_this_year);
                this.bottomFirstIcon.setVisibility(View.GONE);
                this.bottomFirstText.setText(getResources().getString(R.string.training_occasion, FormatUtils.formatInteger(metrics.count)));
                this.bottomSecondIcon.setImageResource(R.drawable.timer);
                this.bottomSecondText.setText(FormatUtils.formatPaceOrSpeed(this.sportType, metrics.avgSpeed));
                AnalyticsTracker.getInstance().trackEventWithLabel(sportName, "statistics", "year");
                break;
        }
        // Distance is set after the switch, so it is updated for any spinner position, including
        // one no case handles.
        this.distanceText.setText(FormatUtils.formatPreciseKm(metrics.totalDistance));
    }

    /**
     * Adds one tab per sportTypes entry, reading entries by index, and gives each tab an icon
     * only; the sport's name is shown in sportText on selection.
     */
    private void populateTabs() {
        for (int i = 0; i < sportTypes.size(); i++) {
            final TabLayout.Tab tab = sportTabs.newTab();
            tab.setIcon(sportTypes.get(i).first);
            sportTabs.addTab(tab);
        }
    }

    @Override public void onTabSelected(TabLayout.Tab tab) {
        // Sport types start at 1, tab positions at 0
        int sport = tab.getPosition() + 1;
        if (this.sportType != sport) {
            this.sportType = sport;
            updateStatistics(false);
        }
        // The name is set on every selection, even when the sport did not change, so the first
        // automatic selection also fills the label.
        sportText.setText(sportTypes.get(tab.getPosition()).second);
    }
    @Override public void onTabReselected(TabLayout.Tab tab) {}
    @Override public void onTabUnselected(TabLayout.Tab tab) {}
}
