/*
 * Shows the user's training calendar in two linked views: a month pager and a scrolling list, both
 * read from a TimelineCache. setAdapters rebuilds the cache and both adapters off the UI thread
 * and then swaps them in on the UI thread. A full rebuild runs when the spinner changes the cache
 * mode; when the fragment becomes visible, the rebuild is skipped if the cache's sync() reports
 * success. When the list comes to rest, its top item's time is pushed to the pager through
 * selectDate, and when the pager comes to rest, its window start is pushed to the list.
 * scrollSource records which view drove the last move, so a pager move caused by the list does not
 * reload the list again.
 */
package hu.meldalio.futotars.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.activities.BaseActivity;
import hu.meldalio.futotars.activities.RaceActivity;
import hu.meldalio.futotars.activities.TrainingResultActivity;
import hu.meldalio.futotars.adapter.ArraySpinnerAdapter;
import hu.meldalio.futotars.adapter.CalendarAdapter;
import hu.meldalio.futotars.adapter.CalendarPagerAdapter;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.TimelineCache;
import hu.meldalio.futotars.collection.model.FeedItem;
import hu.meldalio.futotars.collection.model.RaceItem;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotars.listeners.WorkoutListener;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.TrainingCalendarUtils;
import hu.meldalio.futotars.util.UiHelper;
import hu.meldalio.futotars.util.ViewHeightAnimator;

public class CalendarFragment extends Fragment implements WorkoutListener
{
    /**
     * The cache that both adapters read. onPostExecute replaces the whole object after each
     * rebuild, and the mode set on it is copied into the replacement.
     */
    private TimelineCache calendarCollection;

    private RecyclerView calendarList;
    private ViewPager calendarPager;

    private TextView monthLabel;
    private ImageView monthFoldIcon;

    private CalendarAdapter calendarAdapter;
    private CalendarPagerAdapter pagerAdapter;
    private View calendarContainer;

    /**
     * Gates the pager move in selectDate. It is cleared when a rebuild starts and set once the new
     * adapters are attached.
     */
    private boolean adaptersReady = false;
    /**
     * Epoch millis of the current selection. Every selectDate call updates it, and each rebuild
     * uses it to position the new pager and list.
     */
    private long selectedDate;

    // 1 - pager
    // 2 - list
    private int scrollSource = -1;

    private FloatingActionButton addButton;

    /**
     * Kept as a field because both the scroll listener and scrollToDate query and scroll it.
     */
    LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set before any adapter exists, so the first setAdapters call positions both views on the
        // current month.
        selectedDate = TrainingCalendarUtils.getFirstDayOfMonth(System.currentTimeMillis());

        View view = inflater.inflate(R.layout.content_calendar, container, false);

        calendarContainer = view.findViewById(R.id.calendarContainer);

        monthLabel = (TextView) view.findViewById(R.id.monthTV);
        monthFoldIcon = (ImageView) view.findViewById(R.id.monthFoldIV);

        // Mainly carries the chosen mode until the first rebuild, which copies the mode into a
        // freshly reloaded cache.
        calendarCollection = new TimelineCache();

        Spinner eventTypesSpinner = (Spinner) view.findViewById(R.id.eventTypes);
        eventTypesSpinner.setAdapter(new ArraySpinnerAdapter(getContext(), getResources().getStringArray(R.array.event_types),
                R.layout.ft_right_spinner_item, R.layout.ft_spinner_dropdown_item));
        eventTypesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only acts once the spinner's displayed child exists, and recolors that child to
                // the theme's primary color.
                if (parent.getChildAt(0) != null) {
                    ((TextView) parent.getChildAt(0)).setTextColor(UiHelper.resolveThemeColor(getContext(), com.fendavan.sdk.R.attr.colorPrimary));
                    boolean reload = false;
                    // Spinner positions 0, 1 and 2 map to cache modes 1, 2 and 3, and any other
                    // position is ignored. A rebuild is requested only when the mode actually
                    // changes, so picking the current entry again costs nothing.
                    switch (position) {
                        case 0 : {
                            if (calendarCollection.getMode() != 1) {
                                calendarCollection.setMode(1);
                                reload = true;
                            }
                            break;
                        }
                        case 1 : {
                            if (calendarCollection.getMode() != 2) {
                                calendarCollection.setMode(2);
                                reload = true;
                            }
                            break;
                        }
                        case 2 : {
                            if (calendarCollection.getMode() != 3) {
                                calendarCollection.setMode(3);
                                reload = true;
                            }
                            break;
                        }
                    }

                    // Passing false forces a full rebuild, because a new mode cannot be reached by
                    // syncing the existing cache.
                    if (reload) setAdapters(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        layoutManager = new LinearLayoutManager(getContext());

        calendarList = (RecyclerView) view.findViewById(R.id.calendarList);
        calendarList.setLayoutManager(layoutManager);

        calendarList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Direction of the last onScrolled delta, which is read when the scroll settles to
            // idle.
            private boolean scrollingDown;
            private boolean scrollingUp;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int pos = layoutManager.findFirstVisibleItemPosition();
                    int posFull = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int posLast = layoutManager.findLastVisibleItemPosition();

                    // After scrolling down to the end, the last item may never become the first
                    // fully visible one, so it is chosen instead. For example, with 20 items and
                    // the last visible at index 19, posFull becomes 19.
                    if (scrollingDown && posLast == calendarAdapter.getItemCount() - 1) {
                        posFull = posLast;
                    }

                    // A fully visible item is preferred; the partly visible first item is used
                    // only when posFull is -1.
                    if (posFull >= 0) pos = posFull;

                    if (pos >= 0) {
                        long time = calendarAdapter.getItemTime(pos);
                        // Only a real change is pushed, and it goes to the pager only (setPage
                        // true), which avoids reloading the list that just moved.
                        if (time != selectedDate) {
                            selectDate(time, false, true);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollingDown = dy > 0;
                scrollingUp = dy < 0;

            }
        });


        calendarPager = (ViewPager) view.findViewById(R.id.calendarPager);
        calendarPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Remembers the last selected page, because onPageScrollStateChanged is not given a
            // position.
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
                // Acts only when the pager settles: the page index is mapped to its window start
                // time and pushed to the list.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    long windowTime = calendarCollection.getWindowStart(pageIndex);
                    selectDate(windowTime, true, false);
                }
            }

        });

        view.findViewById(R.id.monthContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing 0 means no list scroll follows a collapse.
                toggleCalendar(0);
            }
        });

        addButton = (FloatingActionButton) view.findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity)getActivity()).openScreen(TrainingResultActivity.class);
            }
        });

        setAdapters(false);
        return view;
    }

    /**
     * Expands the pager if it is hidden, otherwise collapses it; a non-zero time scrolls the list
     * to that date once the collapse ends.
     */
    private void toggleCalendar(final long time) {
        if (calendarPager.getVisibility() == View.GONE) {
            ViewHeightAnimator.expand(calendarContainer, calendarPager, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    // While expanded, the header shows the month of selectedDate instead of the
                    // generic calendar title.
                    monthLabel.setText(TrainingCalendarUtils.getMonthYearTitle(getActivity(), selectedDate));
                    monthFoldIcon.setImageResource(R.drawable.unfold_less);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The list is hidden only after the expansion finishes, so it stays on screen
                    // during the animation.
                    calendarList.setVisibility(View.GONE);
                    addButton.show();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
        else {
            // The list is shown before the collapse starts, so it is already visible beneath the
            // shrinking pager.
            calendarList.setVisibility(View.VISIBLE);

            ViewHeightAnimator.collapse(calendarContainer, calendarPager, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    monthLabel.setText(R.string.menu_calendar);
                    monthFoldIcon.setImageResource(R.drawable.unfold_more);

                    // The scroll waits until the list has its final height.
                    if (time != 0) scrollToDate(time);
                    addButton.show();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }

    /**
     * With merge true, sync() is tried first and a true result skips the rebuild. Nothing runs
     * until the views exist and the fragment is added to an activity.
     */
    public void setAdapters(boolean merge) {

        if (calendarList != null &&
                calendarPager!= null &&
                isAdded() &&
                getActivity().getTheme() != null) {

            if (merge && calendarCollection.sync()) return;

            // doInBackground builds the new cache and pager adapter, and onPostExecute attaches
            // them and the new list adapter on the UI thread.
            AsyncTask task = new AsyncTask<Object, Void, Object>() {
                @Override
                protected void onPostExecute(Object o) {

                    if (getActivity() != null) {
                        // The reloaded cache replaces the one the old adapters still read.
                        calendarCollection = (TimelineCache) o;
                        // Snaps the selection to the start of its window, which is then used as
                        // both the pager index and the list target.
                        long windowStart = calendarCollection.floorWindowStart(selectedDate);
                        pagerAdapter.setListener(CalendarFragment.this);
                        calendarPager.setAdapter(pagerAdapter);
                        calendarPager.setCurrentItem(calendarCollection.indexOfWindow(windowStart), false);

                        calendarAdapter = new CalendarAdapter(getActivity(), calendarCollection, selectedDate);

                        calendarList.setAdapter(calendarAdapter);
                        calendarAdapter.setListener(CalendarFragment.this);

                        // Registers both new adapters with the new cache, so later changes to that
                        // cache reach them.
                        calendarCollection.addListener(calendarAdapter);
                        calendarCollection.addListener(pagerAdapter);

                        // From here on, selectDate may move the pager.
                        adaptersReady = true;

                        // Aligns the list with the pager's window. Because setPage is false, this
                        // call does not move the pager again.
                        selectDate(windowStart, true, false);

                        AppLogger.logInfo("setAdapters", "onPostExecute");
                    }
                    else {
                        AppLogger.logInfo("setAdapters", "activity null");
                    }
                }

                @Override
                protected Object doInBackground(Object[] params) {

                    // Cleared at the start of the rebuild, so list-driven selections do not move
                    // the pager while the old adapter is still attached.
                    adaptersReady = false;

                    TimelineCache reloaded = new TimelineCache();
                    // Carries the spinner's mode over into the rebuilt cache.
                    reloaded.setMode(calendarCollection.getMode());
                    reloaded.reload();

                    // Built together with the cache, so onPostExecute only has to attach it.
                    pagerAdapter = new CalendarPagerAdapter(getActivity(), reloaded);

                    AppLogger.logInfo("setAdapters", "doInBackground");
                    return reloaded;
                }
            };

            task.execute();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setAdapters(true);
            AnalyticsTracker.getInstance().trackScreen("calendar");
        }
    }

    /**
     * Scrolls to the first item at or after the time, placing it at the top; a negative index
     * means no such item and nothing happens.
     */
    private void scrollToDate(long time) {
        if (calendarAdapter != null) {

            int pos = calendarAdapter.findIndexAtOrAfter(time);
            if (pos >= 0) layoutManager.scrollToPositionWithOffset(pos, 0);

        }
    }


    @Override
    public void onDataLoaded(FeedItem feedItem)
    {
        // A session with a non-zero id is resolved through the location DAO: if found, its result
        // screen opens; otherwise the calendar is rebuilt. Items with id 0 are ignored.
        if (feedItem.getItemId() != 0 && feedItem instanceof SessionTracker) {
            SessionTracker res = DataManager.getInstance().getLocationDao().resolveSession((SessionTracker)feedItem);
            if (res != null) {
                Bundle data = new Bundle();
                data.putLong("sessionid", res.getSessionId());
                data.putBoolean("is", true);

                ((BaseActivity)getActivity()).openScreen(TrainingResultActivity.class, data);
            }
            else {
                setAdapters(false);
            }
        }

        // A race with a non-zero id opens the race screen, with the id passed under the key race.
        if (feedItem.getItemId() != 0 && feedItem instanceof RaceItem) {
            Bundle data = new Bundle();
            data.putLong("race", feedItem.getItemId());

            ((BaseActivity)getActivity()).openScreen(RaceActivity.class, data);
        }
    }

    @Override
    public void onDataProgress(FeedItem feedItem, int position)
    {
        if (position > 1) {
            toggleCalendar(feedItem.getDate().getTime());
        }
        else {
            onDataLoaded(feedItem);
        }
    }

    /**
     * Records the selected time, optionally moves the list and/or the pager, and keeps the month
     * label current while the pager is shown.
     */
    private void selectDate(final long time, boolean setList, boolean setPage)  {
        selectedDate = time;

        if (setList && calendarAdapter != null) {

            if (scrollSource != 1) {
                // The list loads data around the target before scrolling, because the target may
                // not be loaded yet. The callback scrolls to the captured time rather than to the
                // callback's argument.
                calendarAdapter.loadAround(time, new CalendarAdapter.OnLoadListener() {
                    @Override
                    public void onLoaded(long seleceted) {
                        scrollToDate(time);
                    }
                });
            }
            scrollSource = 2;
        }

        if (setPage && calendarPager != null && adaptersReady) {
            // This animated move settles and calls selectDate with setList true; because
            // scrollSource is now 1, that call skips reloading the list.
            calendarPager.setCurrentItem(calendarCollection.indexOfWindow(time), true);
            scrollSource = 1;
        }

        // While the pager is collapsed, the label keeps the generic title that toggleCalendar set.
        if (calendarPager != null && calendarPager.getVisibility() == View.VISIBLE && getActivity() != null) {
            monthLabel.setText(TrainingCalendarUtils.getMonthYearTitle(getActivity(), time));
        }
    }
}
