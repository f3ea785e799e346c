/*
 * Pages through calendar months, giving each pager position one inflated month view whose month
 * start comes from the Timeline window for that position. Built views are kept in a 12-entry LRU
 * cache keyed by position, and each new view gets its events from a background Timeline query. As
 * a Timeline listener, onChanged reloads the cached months that hold a changed item and re-reads
 * the month count. Month views report to the adapter, which forwards progress events to the
 * listener set through setListener.
 */
package hu.meldalio.futotars.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.Timeline;
import hu.meldalio.futotars.collection.model.FeedItem;
import hu.meldalio.futotars.listeners.WorkoutListener;
import hu.meldalio.futotars.ui.views.EventCalendarView;
import hu.meldalio.futotars.util.TrainingCalendarUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter paging between calendar months.
 */
public class CalendarPagerAdapter extends PagerAdapter implements Timeline.Listener,
    WorkoutListener
{
    /**
     * Built month views by position; only the 12 most recently used are kept, so a page revisited
     * within that range reuses its view and loaded events instead of inflating and querying again.
     */
    private final LruCache<Integer, ViewGroup> viewCache;
    private final Timeline collection;
    private final Context context;
    /**
     * -1 means the count has not been read yet. getCount reads it once, and onChanged reads
     * it again.
     */
    private int monthCount = -1;
    /**
     * Read only when a month view is first built, so it must be set before pages are instantiated;
     * views built earlier never get the adapter as their listener.
     */
    private WorkoutListener listener;

    /**
     * Sets the adapter params.
     *
     * @param collection Calendar item collection.
     */
    public CalendarPagerAdapter(Context context, Timeline collection)
    {
        this.context = context;
        this.collection = collection;
        viewCache = new LruCache<Integer, ViewGroup>(12);
    }

    @Override
    public int getCount()
    {
        if (monthCount == -1)
        {
            monthCount = collection.getWindowCount();
        }

        return monthCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // A cached view was only detached in destroyItem, so it can be added to the container
        // again without inflating.
        ViewGroup month = viewCache.get(position);

        if (month == null)
        {
            month = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.content_calendar_month, container, false);
            final EventCalendarView calendarView = (EventCalendarView) month.findViewById(com.fendavan.sdk.R.id.calendar);

            final long monthMs = collection.getWindowStart(position);
            calendarView.setMonth(monthMs);
            if (listener != null)
            {
                calendarView.setListener(this);
            }
            loadEvents(calendarView, monthMs);
            viewCache.put(position, month);
        }

        container.addView(month);
        return month;
    }

    /**
     * Queries the calendar events in the specified month and gives the set
     * to the month view.
     *
     * @param calendarView Calendar view of month.
     * @param monthMs      Calendar month in ms.
     */
    private void loadEvents(final EventCalendarView calendarView, final long monthMs)
    {
        // The Timeline query runs off the main thread, and onPostExecute hands the result to the
        // view on the main thread; a null list resets the cells instead of setting events.
        new AsyncTask<Long, Integer, List<FeedItem>>()
        {
            @Override
            protected List<FeedItem> doInBackground(Long... monthArg)
            {
                return queryEvents(monthArg);
            }

            @Override
            protected void onPostExecute(List<FeedItem> events)
            {
                applyEvents(events);
            }

            protected List<FeedItem> queryEvents(Long... monthArg)
            {
                return collection.getItemsAround(monthArg[0]);
            }

            protected void applyEvents(List<FeedItem> events)
            {
                if (events != null)
                {
                    calendarView.setEvents(monthMs, events, false);
                }
                else
                {
                    calendarView.resetCells();
                }
            }
        }.execute(monthMs);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public void onDataProgress(FeedItem event, int dayCode)
    {
        if (listener != null)
        {
            listener.onDataProgress(event, dayCode);
        }
    }

    @Override
    public void onDataLoaded(FeedItem event)
    {
        // no-op
    }

    /**
     * Sets a listener for calendar item interaction.
     *
     * @param listener Calendar view listener.
     */
    public void setListener(WorkoutListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onChanged(List<Pair<FeedItem, FeedItem>> newEvents)
    {
        // LruCache.snapshot returns a copy, so the loop is not affected by cache changes;
        // updatedViews is keyed by month start so that each month is reloaded at most once per
        // call.
        Map<Integer, ViewGroup> cachedViews = viewCache.snapshot();
        Map<Long, EventCalendarView> updatedViews = new HashMap<>();

        boolean allChanged = false;
        for (Pair<FeedItem, FeedItem> evt : newEvents)
        {
            // A null side gives month 0. For example, a pair dated 14 March and 2 April yields the
            // first days of March and April, and the cached pages for both months are reloaded.
            long firstMonth = evt.first != null ? TrainingCalendarUtils.getFirstDayOfMonth(evt.first.getDate()
                .getTime()) : 0;
            long secondMonth = evt.second != null ? TrainingCalendarUtils.getFirstDayOfMonth(evt.second.getDate()
                .getTime()) : 0;

            // Skips the pair when both of its months were already reloaded for an earlier pair.
            if (updatedViews.get(firstMonth) != null && updatedViews.get(secondMonth) != null)
            {
                continue;
            }

            for (Map.Entry<Integer, ViewGroup> monthEntry : cachedViews.entrySet())
            {
                EventCalendarView eventCalendarView = (EventCalendarView) monthEntry.getValue()
                    .findViewById(com.fendavan.sdk.R.id.calendar);
                long month = TrainingCalendarUtils.getFirstDayOfMonth(eventCalendarView.getMonthInMs());

                if (updatedViews.get(month) != null)
                {
                    continue;
                }

                if (month == firstMonth || month == secondMonth)
                {
                    updatedViews.put(month, eventCalendarView);

                    // Reloads on the calling thread, unlike loadEvents, and passes true where the
                    // initial load passes false.
                    eventCalendarView.setEvents(month, collection.getItemsAround(month), true);
                    allChanged = true;
                }
            }
        }

        // The count is re-read and the pager notified only when some cached month was reloaded;
        // PagerAdapter's default getItemPosition keeps the existing pages.
        if (allChanged)
        {
            monthCount = collection.getWindowCount();
            notifyDataSetChanged();
        }
    }
}
