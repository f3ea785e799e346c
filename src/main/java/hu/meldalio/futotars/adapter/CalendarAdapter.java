/*
 * Shows a month-by-month timeline in a `RecyclerView`, backed by one flat list that mixes month
 * headers, `FeedItem` rows and placeholders for months without items. The constructor loads the
 * starting month synchronously. Binding a row near either end calls `loadAround` for the
 * neighbouring month, which fetches from the `Timeline` in an `AsyncTask` and prepends or appends
 * a section on the main thread. `minTime` and `maxTime` record the months already loaded or
 * requested, so repeat requests are skipped. As a `Timeline.Listener`, `onChanged` applies
 * single-item removals and insertions in place, relying on the list being in ascending time order.
 */
package hu.meldalio.futotars.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.Timeline;
import hu.meldalio.futotars.collection.model.FeedItem;
import hu.meldalio.futotars.collection.model.plan.PlanDayItem;
import hu.meldalio.futotars.listeners.WorkoutListener;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.TrainingCalendarUtils;
import hu.meldalio.futotars.util.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Timeline.Listener {

    /**
     * View type codes returned by `getItemViewType`. A position outside the list yields -1, which
     * `onCreateViewHolder` handles through its default branch.
     */
    private final int HEADER = 0;
    private final int EVENT = 1;
    private final int EMPTY = 2;

    private WorkoutListener listener;
    private Map<Integer, ColorStateList> tintByCategory;
    private Map<Integer, Integer> iconByCategory;

    /**
     * Start at the opposite extremes so that the first `Math.min` and `Math.max` in `loadAround`
     * take the real values.
     */
    private long minTime = Long.MAX_VALUE;
    private long maxTime = Long.MIN_VALUE;

    /**
     * Each month section is a `MonthHeader` followed either by its `FeedItem`s or by one
     * `Placeholder` when the month has none.
     */
    private List<Object> items;
    private Timeline dataSource;
    private Context context;

    /**
     * Each pair holds an item to remove (`first`) and an item to insert (`second`); either may be
     * null. A pair with both set is handled as a removal followed by an insertion.
     */
    @Override
    public void onChanged(List<Pair<FeedItem, FeedItem>> allItems)
    {
        for(Pair<FeedItem, FeedItem> kv : allItems)
        {
            if (kv.first != null) {
                // delete
                int idx = indexOfTime(kv.first.getItemId());
                // `indexOfTime` matches on `getItemId`, not on the date, and returns -1 when the
                // item is not shown, in which case nothing is removed.
                if( idx > -1) {
                    if (idx > 0 && items.get(idx-1) instanceof MonthHeader) {
                        // The item is alone in its month when a header precedes it and the next
                        // entry is another header or the end of the list. It is then swapped for a
                        // `Placeholder` so the header still has a row under it.
                        if (idx+1 == items.size() || (idx+1 < items.size() && items.get(idx+1) instanceof MonthHeader)) {
                            // el lett távolítva az egyetlen hónap objektum, replace-eljük egy listelem placeholderrel.
                            items.set(idx, new Placeholder(((MonthHeader) items.get(idx - 1)).time));
                            notifyItemChanged(idx);
                        }
                        else
                        {

                            items.remove(idx);
                            notifyItemRemoved(idx);
                        }
                    }
                    else
                    {
                        items.remove(idx);
                        notifyItemRemoved(idx);
                    }
                }
            }

            if (kv.second != null) {
                // insert
                // Search the item that is at or after the new one.

                int ins = findIndexAtOrAfter(kv.second.getDate().getTime());
                // If the match is a header whose time equals the new item's time exactly, the
                // index moves past it so the item lands inside that month rather than before its
                // header.
                if (ins > -1 && items.get(ins) instanceof MonthHeader && ((MonthHeader) items.get(ins)).time == kv.second.getDate().getTime()) ins++;
                if (ins < 0) {
                    //append to end
                    ins = items.size();
                    // When no entry is at or after the new time, the item goes at the end, reusing
                    // a trailing `Placeholder` if there is one.
                    if (items.size() > 0 && items.get(items.size() - 1) instanceof Placeholder) {
                        // Szerencse, van plsce!
                        items.set(items.size() - 1, kv.second);
                        notifyItemChanged(items.size() - 1);
                    } else {
                        items.add(ins, kv.second);
                        notifyItemInserted(ins);
                    }
                } else {

                    // Reuses a placeholder just before or at the insertion point. Example: for
                    // [Header(Mar), Placeholder(Mar), Header(Apr), E(Apr 5)] and a new Mar 10
                    // item, the search stops at Header(Apr) with index 2, so the `Placeholder` at
                    // 1 is replaced.
                    if (ins-1  > -1 && items.get(ins-1) instanceof Placeholder) {
                        // van plsce, bele rakjuk inkabb
                        items.set(ins-1, kv.second);
                        notifyItemChanged(ins-1);
                    }
                    else if (items.get(ins) instanceof Placeholder) {
                        items.set(ins, kv.second);
                        notifyItemChanged(ins);
                    } else {
                        items.add(ins, kv.second);
                        notifyItemInserted(ins);
                    }
                }
            }
        }
    }

    /**
     * Called with the requested time, either at once when nothing needs loading or after the new
     * section has been inserted.
     */
    public interface OnLoadListener
    {
        public void onLoaded(long time);
    }

    /**
     * Holds the section's time and its prebuilt title; `bindHeader` shows the title through
     * `toString`.
     */
    class MonthHeader {
        final long time;
        final String label;

        MonthHeader(long time, String label) {
            this.time = time;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Holds the section time, so `getItemTime` and `findIndexAtOrAfter` can still place an empty
     * month.
     */
    class Placeholder {

        final long time;

        Placeholder(long time) {
            this.time = time;
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        final TextView monthText;

        public HeaderViewHolder(View view) {
            super(view);
            monthText = (TextView) view.findViewById(R.id.month_text);
        }
    }

    public static class EventViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;
        final TextView additionalData;
        final AppCompatImageView icon;
        final TextView date;
        final View root;
        final View separator;
        final View separatorLong;

        public EventViewHolder(View view) {
            super(view);
            root = view;
            icon = (AppCompatImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(com.fendavan.sdk.R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            description = (TextView) view.findViewById(R.id.description);
            additionalData = (TextView) view.findViewById(R.id.additional_data);
            separator = view.findViewById(R.id.separator);
            separatorLong = view.findViewById(R.id.separator_long);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        final View separatorLong;

        public EmptyViewHolder(View view) {
            super(view);

            separatorLong = view.findViewById(R.id.separator_long);
        }
    }

    public CalendarAdapter(Context context, Timeline dataSource, long time){

        // The listener is taken from the context only when it implements `WorkoutListener`;
        // `setListener` can set or replace it later.
        if(context instanceof  WorkoutListener)
            this.listener = (WorkoutListener) context;

        this.context = context;

        tintByCategory = TrainingCalendarUtils.getDayColors(context);
        iconByCategory = TrainingCalendarUtils.getDayIcons();

        // Initial loading.

        items = new ArrayList<>();
        this.dataSource = dataSource;

        // The first section is fetched on the calling thread, unlike later sections, which
        // `loadAround` fetches in the background.
        buildSection(time, dataSource.getItemsAt(time));
    }

    /**
     * First widens `minTime` and `maxTime` to the months at both ends of the list, then decides
     * whether `time` needs a fetch.
     */
    public synchronized void loadAround(final long time, final OnLoadListener onLoad)
    {
        int idx = items.size();

        long firstTime = getItemTime(0);
        long lastTime = getItemTime(idx - 1);

        minTime = Math.min(minTime, firstTime);
        maxTime = Math.max(maxTime, lastTime);

        // Nothing is fetched when `time` lies inside the known span or the data source reports no
        // data for it. The listener is still told, so callers always get a callback.
        if (minTime <= time && time <= maxTime || !this.dataSource.containsTime(time)) {
            //itt lennénk, ne stresseljünk már.
            if (onLoad != null)
            {
                onLoad.onLoaded(time);
            }
            return;
        }

        // The span is widened before the fetch starts, so binds that ask for the same month before
        // it arrives return early instead of starting another task.
        minTime = Math.min(minTime, time);
        maxTime = Math.max(maxTime, time);

        AsyncTask<Long, Void, List<FeedItem>> loader = new AsyncTask<Long, Void, List<FeedItem>>() {
            @Override
            protected List<FeedItem> doInBackground(Long... params) {
                return fetch(params);
            }

            @Override
            protected void onPostExecute(List<FeedItem> items) {
                apply(items);
            }

            protected List<FeedItem> fetch(Long... params)
            {
                List<FeedItem> events = dataSource.getItemsAt(params[0]);
                return events;
            }

            protected void apply(List<FeedItem> events)
            {
                // Runs on the main thread in `onPostExecute`. `range[0]` is the start index and
                // `range[1]` the count, so both can be passed straight to
                // `notifyItemRangeInserted`.
                int [] range = buildSection(time, events);

                // Notify!
                if (range[0] >= 0) {
                    notifyItemRangeInserted(range[0], range[1]);
                }

                if ( onLoad != null ) {
                    onLoad.onLoaded(time);
                }
            }
        };

        loader.execute(new Long [] {time});
    }

    private int [] buildSection(long time, List<FeedItem> events)
    {
        // range indexes
        int range [] = { -1 , -1};


        // A null event list adds nothing and leaves the range at {-1, -1}, which `apply` checks
        // before notifying.
        if (events != null) {
            String title = TrainingCalendarUtils.getMonthYearTitle(context, time);

            long firstTime = getItemTime(0);

            // The count covers the header plus the events. For an empty month it is raised from 1
            // to 2: header plus placeholder.
            range[1] = events.size() + 1;

            // An earlier month goes before the current items, any other month after them.
            if (firstTime > time) {

                // Events are inserted at 0 and the header is then inserted in front of them, so
                // the header ends up first. On an empty list `firstTime` is 0, so a positive time
                // takes the append branch.
                range[0] = 0;

                if (events.size() == 0) {
                    items.add(0, new Placeholder(time));
                    range[1]++;
                } else {
                    items.addAll(0, events);
                }
                items.add(0, new MonthHeader(time, title));
            } else {

                range[0] = items.size();

                items.add(new MonthHeader(time, title));

                if (events.size() == 0) {
                    range[1]++;
                    items.add(new Placeholder(time));
                } else {
                    items.addAll(events);
                }
            }
        }

        return range;
    }


    /*
     * @param position 0...items.size
     * @return first day of month (long) or 0.
     */
    public long getItemTime(int position) {

        // Returns 0 for any position outside the list, so on an empty list both ends report 0.
        long time = 0;

        if (position >= 0 && position < items.size()) {

            Object object = items.get(position);

            if (object instanceof FeedItem) {
                time = TrainingCalendarUtils.getFirstDayOfMonth(((FeedItem)object).getDate().getTime());
            }

            else if (items.get(position) instanceof MonthHeader)
            {
                time = ((MonthHeader)object).time;
            }

            else if (items.get(position) instanceof  Placeholder)
            {
                time = ((Placeholder)object).time;
            }
        }

        return time;
    }

    @Override
    public int getItemViewType(int position) {

        // Falls through to -1 for positions past the end; `bindEvent` relies on this when it looks
        // one row beyond the last item.
        int result = -1;

        if (position < items.size()) {
            if (items.get(position) instanceof FeedItem) {
                result = EVENT;
            } else if (items.get(position) instanceof MonthHeader) {
                result = HEADER;
            } else if  (items.get(position) instanceof  Placeholder) {
                result =EMPTY;
            }
        }
        return  result;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;

        switch (viewType)
        {
            case EVENT:
                view = inflater.inflate(R.layout.list_calendar_event, parent, false);
                holder = new EventViewHolder(view);
                break;

            case EMPTY:
                view = inflater.inflate(R.layout.list_calendar_empty, parent, false);
                holder = new EmptyViewHolder(view);
                break;

            case HEADER:
            // -1 and any other unknown type get the header layout.
            default:
                view = inflater.inflate(R.layout.list_calendar_header, parent, false);
                holder = new HeaderViewHolder(view);
                break;
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (holder.getItemViewType())
        {
            case EVENT:
                bindEvent((EventViewHolder)holder, position);
                break;
            case EMPTY:
                bindEmpty((EmptyViewHolder)holder, position);
                break;

            case HEADER:
                bindHeader((HeaderViewHolder)holder, position);
                break;

            default:
                break;
        }

        // With 12 items, positions 0 to 4 count as top and 8 to 11 as bottom, so a short list may
        // request both neighbouring months from one bind.
        boolean isTop =  (position < 5);
        boolean isBottom = (position > items.size() - 5);



        if (isTop) {
            // Asks for the month before the first section; `getItemTime(0)` is the first entry's
            // month start.
            loadAround(TrainingCalendarUtils.addMonths(getItemTime(0),-1), null);
        }

        if (isBottom) {
            loadAround(TrainingCalendarUtils.getNextMonth(getItemTime(items.size() - 1)), null);
        }
    }


    private void bindHeader(HeaderViewHolder holder, int position) {

        holder.monthText.setText(items.get(position).toString());
    }

    private void bindEmpty(EmptyViewHolder holder, int position) {

        holder.separatorLong.setVisibility(View.VISIBLE);
    }

    private void bindEvent(EventViewHolder holder, int position)
    {
        final FeedItem item = (FeedItem) items.get(position);

        if (item != null) {

            if (listener != null) {

                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDataLoaded(item);
                    }
                });
            }

            holder.title.setText(item.getTitle());

            if (item.getDate() != null) {
                holder.date.setText(FormatUtils.getDateFormat().format(item.getDate()));
            }
            holder.description.setText(item.getSubtitle2());

            holder.additionalData.setText(item.getSummary());

            // Only a following month header leaves the long separator shown. For a following event
            // the fall-through into `default` ends with the short separator, as it does for a
            // placeholder or the end of the list (-1).
            switch (getItemViewType(position + 1))
            {
                case HEADER:
                    holder.separator.setVisibility(View.GONE);
                    holder.separatorLong.setVisibility(View.VISIBLE);
                    break;

                case EVENT:
                    holder.separator.setVisibility(View.GONE);
                    holder.separatorLong.setVisibility(View.VISIBLE);
                    // falls through
                default:
                    holder.separator.setVisibility(View.VISIBLE);
                    holder.separatorLong.setVisibility(View.GONE);
            }

            // `iconByCategory` must hold an entry for every item type shown, since its `Integer`
            // value is unboxed for `setImageResource`.
            holder.icon.setSupportBackgroundTintList(tintByCategory.get(item.getItemType()));

            holder.icon.setImageResource(iconByCategory.get(item.getItemType()));


            // PlanDayItem rows are highlighted when a session is present; all other rows are
            // transparent.
            boolean isEdzes = item instanceof PlanDayItem ? ((PlanDayItem)item).getSession() != null : false;

            if (item instanceof PlanDayItem)
            {
                if (isEdzes)
                {
                     holder.root.setBackgroundColor(UiHelper.resolveThemeColor(context, R.attr.softHighlight));
                }
                else
                {
                    holder.root.setBackgroundColor(ContextCompat.getColor(this.context, android.R.color.transparent));
                }
            }
            else
            {
                holder.root.setBackgroundColor(ContextCompat.getColor(this.context, android.R.color.transparent));
            }


            // The variable is reused for another test: non-plan items always show
            // `additionalData`, while a `PlanDayItem` shows it only when its summary is not blank
            // after trimming. A `PlanDayItem` summary therefore must not be null.
            isEdzes = item instanceof PlanDayItem ? !(item.getSummary().trim().isEmpty()) : true;

             holder.additionalData.setVisibility(isEdzes ? View.VISIBLE : View.GONE);

        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    public void setListener(WorkoutListener listener) {
        this.listener = listener;
    }


    /**
     * A linear scan that compares each `FeedItem`'s `getItemId` with the argument, skipping
     * headers and placeholders. It returns the first match or -1.
     */
    public int indexOfTime(long time)
    {
        int pos = 0;

        for (Object item : items)
        {
            if ((item instanceof FeedItem)) {
                if(((FeedItem)item).getItemId() == time)
                {
                    return pos;
                }
            }
            pos++;
        }
        return -1;
    }

    /**
     * A linear scan that returns the first entry of any kind whose time is at or after `time`, or
     * -1 when none is. It relies on the list being in ascending time order.
     */
    public int findIndexAtOrAfter(long time)
    {
        int pos = 0;

        for (Object item : items)
        {
            if ((item instanceof FeedItem)) {
                if(((FeedItem)item).getDate().getTime() >= time)
                {
                    return pos;
                }
            }
            else if (item instanceof MonthHeader)
            {
                if(((MonthHeader)item).time >= time)
                {
                    return pos;
                }
            }
            else if (item instanceof Placeholder)
            {
                if(((Placeholder)item).time >= time)
                {
                    return pos;
                }
            }
            pos++;
        }
        return -1;
    }
}
