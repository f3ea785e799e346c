/*
 * Shows one training plan as a scrolling day list and a foldable month pager that follow each
 * other, and lets the user start the plan from a chosen week or delete it when it is the active
 * plan. onCreateView works out the plan and start date from the stored active selection, then
 * wires both scroll listeners and the action button, and calls loadAdapters. loadAdapters builds
 * the timeline and pager adapter on a background thread and installs both adapters on the UI
 * thread. Scrolling either view ends in setSelectedTime, which moves the other view and uses
 * scrollSource so the two don't echo each other. Plan changes, deletes and day taps go to the host
 * activity through TrainingPlanDetailsEvents.
 */
package hu.meldalio.futotars.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.activities.BaseActivity;
import hu.meldalio.futotars.adapter.CalendarAdapter;
import hu.meldalio.futotars.adapter.CalendarPagerAdapter;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.PlanTimeline;
import hu.meldalio.futotars.collection.model.FeedItem;
import hu.meldalio.futotars.collection.model.PlannedMovementItem;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDayDetails;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDetails;
import hu.meldalio.futotars.listeners.WorkoutListener;
import hu.meldalio.futotars.ui.widget.MainControlView;
import hu.meldalio.futotars.ui.widget.ProgressBarView;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.TrainingCalendarUtils;
import hu.meldalio.futotars.util.TrainingPlanMaps;
import hu.meldalio.futotars.util.UiHelper;
import hu.meldalio.futotars.util.ViewHeightAnimator;
import hu.meldalio.futotarsbackend.model.TrainingPlan;

import java.util.Calendar;
import java.util.Map;

/**
 * Shows the calendar of a training plan and lets the user set it with a start date or delete it.
 */
public class TrainingPlanDetailFragment extends Fragment
        implements DatePickerDialog.OnDateSetListener, WorkoutListener {
    private RecyclerView calendarList;
    private LinearLayoutManager layoutManager;

    private TextView monthText;
    private ImageView monthFoldIcon;

    private View calendarContainer;
    private ViewPager calendarPager;

    /**
     * Start of the plan's timeline, truncated to a day. For the active plan it is the stored start
     * time, otherwise the first day of the current week, and onDateSet overwrites it.
     */
    private Calendar startDate;
    private TrainingPlanDetailsEvents events;
    private TrainingPlanDetails plan;
    /**
     * Active plan loaded from the profile store. It may be null or hold no plan, and it may be a
     * different plan from the one shown here.
     */
    private PlannedMovementItem selection;
    private Map<TrainingPlan.TrainingPlanLevelEnumEnum, ColorStateList> levelColors;

    private long planId;

    /**
     * Millisecond time that both calendar views are kept on; it drives the month title and the
     * adapters built in loadAdapters.
     */
    private long selectedTime;

    /**
     * Replaced by the timeline built in loadAdapters; the instance made in onCreateView only
     * serves until that load finishes.
     */
    private PlanTimeline calendar;
    private CalendarAdapter calendarAdapter;
    private CalendarPagerAdapter pagerAdapter;
    /**
     * False while loadAdapters rebuilds, so setSelectedTime does not move the pager with a
     * timeline that does not match its adapter.
     */
    private boolean adapterReady = false;
    /**
     * Records which view setSelectedTime last moved, so a pager move caused by the list does not,
     * once the pager settles, reload the list and scroll it back.
     */
    private int scrollSource = -1; // 1: pager, 2: list

    ProgressBarView progressBar;

    /**
     * The plan id travels in the arguments bundle and is read back in onCreateView.
     */
    public static TrainingPlanDetailFragment newInstance(long planId) {
        TrainingPlanDetailFragment fragment = new TrainingPlanDetailFragment();
        Bundle args = new Bundle();
        args.putLong("plan_id", planId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        planId = args.getLong("plan_id");
        selection = DataManager.getInstance().getProfileDao().loadActiveTrainingPlan();
        startDate = Calendar.getInstance(TrainingCalendarUtils.getLocale());
        startDate = TrainingCalendarUtils.truncateToDay(startDate);
        AppLogger.logInfo("mStartTime", startDate);
        // The shown plan is not the active one when there is no selection, the selection holds no
        // plan, or its id differs. In that case the plan comes from the stats store and the start
        // defaults to this week.
        if (selection == null || !selection.hasTrainingPlan() || (selection.getTrainingPlan().getId() != planId)) {
            plan = DataManager.getInstance().getStatsDao().findPlanById(planId);
            // Moves back to the locale's first day of the week and keeps the midnight time from
            // truncateToDay; e.g. on a Thursday with Monday first, it moves back three days.
            startDate.set(Calendar.DAY_OF_WEEK, startDate.getFirstDayOfWeek());
            int startWeek = startDate.get(Calendar.WEEK_OF_YEAR);
        } else {
            plan = selection.getTrainingPlan();
            // The active plan keeps the start that was chosen when it was set.
            startDate.setTimeInMillis(selection.getStartTime());
        }

        AppLogger.logInfo("mStartTime2", startDate);
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.setToolbarTitle(plan.getName());
        // Both views open at the plan's start date.
        selectedTime = startDate.getTimeInMillis();
        levelColors = TrainingPlanMaps.getLevelColors(getActivity());

        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.content_training_plan, container, false);
        calendarContainer = v.findViewById(R.id.calendarContainer);
        monthText = (TextView) v.findViewById(R.id.monthTV);
        monthFoldIcon = (ImageView) v.findViewById(R.id.monthFoldIV);
        calendar = new PlanTimeline(plan, startDate.getTimeInMillis());

        layoutManager = new LinearLayoutManager(getContext());
        calendarList = (RecyclerView) v.findViewById(R.id.calendarList);
        calendarList.setLayoutManager(layoutManager);

        calendarList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            private boolean scrollingDown;
            private boolean scrollingUp;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling stops, the selected row is the first fully visible one, or
                    // the first partly visible one when none is complete (-1). If the user
                    // scrolled down to the last row, that row wins, because a short tail may never
                    // become the first visible row.
                    int position = layoutManager.findFirstVisibleItemPosition();
                    int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastPos = layoutManager.findLastVisibleItemPosition();
                    if (scrollingDown && lastPos == (calendarAdapter.getItemCount() - 1)) {
                        pos = lastPos;
                    }
                    if (pos >= 0) {
                        position = pos;
                    }
                    if (position >= 0) {
                        final long time = calendarAdapter.getItemTime(position);
                        // Only a real change moves the pager, so repeated idle events at the same
                        // row do nothing.
                        if (time != selectedTime) {
                            // The list caused this change, so only the pager is moved.
                            setSelectedTime(time, false, true);
                        }
                    }

                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Direction of the latest scroll step; onScrollStateChanged reads only
                // scrollingDown.
                scrollingDown = dy > 0;
                scrollingUp = dy < 0;
            }
        });
        calendarPager = (ViewPager) v.findViewById(R.id.calendarPager);
        calendarPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Last selected page; it stays 0 until the first onPageSelected call.
            int pageIndex;

            @Override
            public void onPageSelected(int position) {
                pageIndex = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When the pager settles, the list moves to the start of that page's window. If
                // the pager move came from the list (scrollSource 1), setSelectedTime skips
                // reloading the list.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    long time = calendar.getWindowStart(pageIndex);
                    setSelectedTime(time, true, false);
                }
            }
        });

        // Toggle calendar visibility
        View monthContainer = v.findViewById(R.id.monthContainer);
        monthContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 means the list is not scrolled after collapsing.
                toggleCalendar(0);
            }
        });

        // Fills the calendar Adapters
        loadAdapters();
        MainControlView button;
        button = (MainControlView) v.findViewById(R.id.setButton);
        // The button colour follows the plan's level, so the level map needs an entry for this
        // plan's level.
        button.setBackgroundColor(levelColors.get(plan.getTrainingPlanLevelEnum()).getDefaultColor());
        View startDateButton = v.findViewById(R.id.startDate);
        boolean selectedPlan = isSelectedPlan();
        // For the active plan only deletion is offered; any other plan gets a start date picker.
        if (selectedPlan) {
            startDateButton.setVisibility(View.GONE);
            button.setControlIcon(R.drawable.delete_forever);
            button.setControlText(R.string.action_delete);
        } else {
            startDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                            TrainingPlanDetailFragment.this,
                            startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH)
                    );
                    // The earliest pickable day is the first day of this week. Unlike startDate,
                    // this Calendar keeps the current time of day.
                    Calendar now = Calendar.getInstance(TrainingCalendarUtils.getLocale());
                    now.set(Calendar.DAY_OF_WEEK, now.getFirstDayOfWeek());
                    datePickerDialog.setMinDate(now);
                    // Builds 56 selectable days, each the first day of a week: days[0] is this
                    // week's and days[55] is 55 weeks later. Each entry is stored before the
                    // variable is replaced by a clone, so every slot holds its own Calendar.
                    Calendar[] days = new Calendar[8 * 7];
                    for (int i = 0; i < days.length; i++) {
                        days[i] = now;
                        now = (Calendar) now.clone();
                        now.add(Calendar.WEEK_OF_YEAR, 1);
                    }
                    datePickerDialog.setSelectableDays(days);
                    // After the loop, now lies 56 weeks past the first entry, one week after the
                    // last selectable day.
                    datePickerDialog.setMaxDate(now);
                    datePickerDialog.show(getActivity().getFragmentManager(), "DatePicker");
                }
            });
        }

        // Button click
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selectedPlan = isSelectedPlan();
                // Any existing active plan, whether this one or another, needs confirmation first;
                // with no active plan the plan goes straight to the host.
                if (selectedPlan || (selection != null && selection.hasTrainingPlan())) {
                    showSelectionDialog();
                } else {
                    events.setPlan(plan, startDate.getTimeInMillis());
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBarView) view.findViewById(R.id.progress);
        boolean selectedPlan = isSelectedPlan();
        if (selectedPlan) {
            selection.getCurrentDay();
            // The bar shows planPosition out of the plan's day count; the week label appears only
            // when the progress week is above zero.
            int week = selection.getProgressWeek();
            progressBar.showProgress(selection.getTrainingPlan().getDayCount(), selection.getPlanPosition(),
                    week > 0 ? getString(R.string.training_intervall_week, week, selection.getTrainingPlan().getWeekCount()) : "",
                    UiHelper.resolveThemeColor(getActivity(), R.attr.deepAccent),
                    UiHelper.resolveThemeColor(getActivity(), R.attr.softHighlight),
                    UiHelper.resolveThemeColor(getActivity(), R.attr.secondaryText));
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        // The pager starts hidden, so the list is shown first; toggleCalendar expands the pager.
        calendarPager.setVisibility(View.GONE);
    }

    private void toggleCalendar(final long scrollToDate) {
        // A hidden pager means expand; a visible one means collapse.
        if (calendarPager.getVisibility() == View.GONE) {
            ViewHeightAnimator.expand(calendarContainer, calendarPager, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    monthText.setText(TrainingCalendarUtils.getMonthYearTitle(getActivity(), selectedTime));
                    monthFoldIcon.setImageResource(R.drawable.unfold_less);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The list and progress bar are hidden only when the expand ends, so they stay
                    // on screen during the animation.
                    calendarList.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            // Before collapsing, the list (and the progress bar for the active plan) is shown
            // again, so it is visible beneath the shrinking pager.
            boolean selectedPlan = isSelectedPlan();
            if (selectedPlan) {
                progressBar.setVisibility(View.VISIBLE);
            }
            calendarList.setVisibility(View.VISIBLE);
            ViewHeightAnimator.collapse(calendarContainer, calendarPager, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    monthText.setText(R.string.menu_calendar);
                    monthFoldIcon.setImageResource(R.drawable.unfold_more);
                    // A non-zero date is scrolled to only after the collapse, once the list is
                    // visible again.
                    if (scrollToDate != 0) {
                        scrollToTime(scrollToDate);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    public void loadAdapters() {
        // setUserVisibleHint can call this before onCreateView has found the views, or while the
        // fragment is detached; in those cases it does nothing.
        if (calendarList == null || calendarPager == null || !isAdded()) {
            return;
        }
        adapterReady = false;
        // The start is read on the UI thread, so the background task does not read startDate,
        // which onDateSet can change.
        final long planStart = startDate.getTimeInMillis();
        new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object[] params) {
                // The timeline and pager adapter are built off the main thread; the array carries
                // both to onPostExecute.
                PlanTimeline timeline = new PlanTimeline(plan, planStart);
                CalendarPagerAdapter adapter = new CalendarPagerAdapter(getActivity(), timeline);
                AppLogger.logInfo("setAdapters", "doInBackground");

                return new Object[]{timeline, adapter};
            }

            @Override
            protected void onPostExecute(Object o) {
                // The fragment may have been detached while the task ran; the results are then
                // dropped.
                if (getActivity() == null) {
                    AppLogger.logInfo("setAdapters", "activity not found");
                    return;
                }
                Object[] result = (Object[]) o;
                calendar = (PlanTimeline) result[0];
                pagerAdapter = (CalendarPagerAdapter) result[1];
                // The pager opens on the month that holds selectedTime, which floorMonth turns
                // into that month's start.
                long monthStart = calendar.floorMonth(selectedTime);
                // Fill ViewPager
                pagerAdapter.setListener(TrainingPlanDetailFragment.this);
                calendarPager.setAdapter(pagerAdapter);
                calendarPager.setCurrentItem(calendar.indexOfMonth(monthStart), false);

                // Fill RecyclerView
                calendarAdapter = new CalendarAdapter(getActivity(), calendar, selectedTime);
                calendarList.setAdapter(calendarAdapter);
                calendarAdapter.setListener(TrainingPlanDetailFragment.this);
                adapterReady = true;
                // adapterReady is set before this call. The call loads the list around the month
                // start and scrolls to it; the pager was already positioned without animation, so
                // it is not moved.
                setSelectedTime(monthStart, true, false);

                AppLogger.logInfo("setAdapters", "onPostExecute");

            }
        }.execute();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible, the adapters are rebuilt and the screen view is
        // reported.
        if (isVisibleToUser) {
            loadAdapters();
            AnalyticsTracker.getInstance().trackScreen("calendar");
        }
    }

    private void scrollToTime(long time) {
        if (calendarAdapter != null) {
            // Finds the first row at or after the time; a negative index means no such row, and
            // nothing scrolls. A found row is placed at the top with offset 0.
            int index = calendarAdapter.findIndexAtOrAfter(time);
            if (index >= 0) {
                layoutManager.scrollToPositionWithOffset(index, 0);
            }
        }
    }

    @Override
    public void onDataLoaded(FeedItem item) {
        // The cast requires every item passed here to be a TrainingPlanDayDetails.
        events.onDayClick((TrainingPlanDayDetails) item);
    }

    @Override
    public void onDataProgress(FeedItem item, int state) {
        // A state above 1 calls toggleCalendar with the item's date; with the pager open, this
        // collapses it and then scrolls the list to that day. Any other state is treated as a day
        // tap.
        if (state > 1) {
            toggleCalendar(item.getDate().getTime());
        } else {
            onDataLoaded(item);
        }
    }

    private void setSelectedTime(final long time, boolean scrollList, boolean scrollPager) {
        // Example: the list settles on a new row, so the pager moves and scrollSource becomes 1.
        // When the pager settles, this method is called with scrollList true and skips loadAround,
        // because reloading would pull the list away from where the user left it. scrollSource
        // then becomes 2.
        selectedTime = time;
        if (scrollList && calendarAdapter != null) {
            if (scrollSource != 1) {
                calendarAdapter.loadAround(time, new CalendarAdapter.OnLoadListener() {
                    @Override
                    public void onLoaded(long loadedTime) {
                        // Scrolls to the requested time, not to loadedTime, once the adapter has
                        // loaded rows around it.
                        scrollToTime(time);
                    }
                });
            }
            scrollSource = 2;
        }
        if (scrollPager && calendarPager != null && adapterReady) {
            calendarPager.setCurrentItem(calendar.indexOfMonth(time), true);
            scrollSource = 1;
        }
        // The title follows the selection only while the pager is open; when the pager is
        // collapsed, the title keeps the calendar label set in toggleCalendar.
        if (calendarPager != null && calendarPager.getVisibility() == View.VISIBLE) {
            monthText.setText(TrainingCalendarUtils.getMonthYearTitle(getActivity(), time));
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear uses Calendar's zero-based months, so it is passed on unchanged; the time of
        // day stays as startDate already had it.
        startDate.set(year, monthOfYear, dayOfMonth);
        selectedTime = startDate.getTimeInMillis();
        // Rebuilds the views so the timeline starts at the picked date.
        loadAdapters();
    }

    private void showSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Futotars_AlertDialog);
        int buttonRes;
        boolean selectedPlan = isSelectedPlan();
        // The active plan gets a delete question. Otherwise the dialog asks whether to replace the
        // current active plan and names it. That branch runs only when selection holds a plan,
        // because of the button listener's check.
        if (selectedPlan) {
            builder.setMessage(R.string.training_plan_question_delete);
            buttonRes = R.string.action_delete;
        } else {
            buttonRes = R.string.action_yes;
            builder.setMessage(getString(R.string.training_plan_question_set, selection.hasTrainingPlan() ?
                    selection.getTrainingPlan().getName() : ""));
        }
        builder.setPositiveButton(buttonRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checked again at click time, when the positive button is pressed.
                boolean selectedPlan = isSelectedPlan();
                if (selectedPlan) {
                    events.deleteSelection(selection);
                } else {
                    events.setPlan(plan, startDate.getTimeInMillis());
                }
            }
        });
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.show();
    }

    private boolean isSelectedPlan() {
        // The ids are compared with equals because getId returns an object; a null selection, or
        // one without a plan, gives false.
        return selection != null && selection.hasTrainingPlan()
                && selection.getTrainingPlan().getId().equals(plan.getId());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the events interface; any other host fails at
            // attach with a ClassCastException.
            events = (TrainingPlanDetailsEvents) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement TrainingPlanDetailsEvents");
        }
    }

    /**
     * Callbacks to the host: setPlan gets the start time in milliseconds, deleteSelection gets the
     * active selection, and onDayClick gets a tapped day.
     */
    public interface TrainingPlanDetailsEvents {
        void setPlan(TrainingPlanDetails plan, long startTime);
        void deleteSelection(PlannedMovementItem selection);
        void onDayClick(TrainingPlanDayDetails day);
    }


}
