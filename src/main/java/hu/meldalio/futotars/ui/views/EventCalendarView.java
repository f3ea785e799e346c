/*
 * Draws one month as a grid from an inflated layout: a header row of seven weekday names, then six
 * rows of seven day cells. setMonth labels the 42 cells and maps each day's start time in
 * milliseconds to its cell. setEvents then looks up each feed item's day in that map and marks the
 * cell with an accent label and up to three coloured dots, one per distinct item type. resetCells
 * undoes only the cells that were marked, and onClick passes a marked cell's first item and event
 * count to the listener. setMonth must run before setEvents for a month, because setEvents ignores
 * times that do not match the current month unless forced.
 */
package hu.meldalio.futotars.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.model.FeedItem;
import hu.meldalio.futotars.listeners.WorkoutListener;
import hu.meldalio.futotars.util.TrainingCalendarUtils;
import hu.meldalio.futotars.util.UiHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EventCalendarView extends GridLayout implements View.OnClickListener {

    /**
     * Shared by every instance and filled once: each entry pairs a weekend flag with the short
     * localized day name.
     */
    private static final Pair<Boolean, String>[] weekHeaders = new Pair[7];
    /**
     * Theme colours and per-type tints are static and loaded only while unset, so all calendars
     * use the values resolved from the first context that creates one.
     */
    static int primaryTextColor, secondaryTextColor, accentColor;
    private static Map<Integer, ColorStateList> typeTints;
    /**
     * Keys are the start of each shown day in milliseconds; an item's truncated day must produce
     * the same key to find its cell.
     */
    private final Map<Long, DayCell> dayCells;
    private final Context context;
    private final List<DayCell> cells;
    /**
     * Holds only the cells changed by setEvents, so resetCells does not need to walk all 42 cells.
     */
    private final Map<Long, DayCell> markedCells;
    private WorkoutListener listener;
    /**
     * month is the time last given to setMonth, and selectedTime the time of the last setEvents
     * call that got past its guard.
     */
    long month, selectedTime;

    public EventCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Child 0 of the inflated root is the grid; its first seven children are the header cells,
        // and the 42 day cells follow in row order.
        ViewGroup root = (ViewGroup) View.inflate(context, R.layout.widget_event_calendar_single, this);
        dayCells = new HashMap<>();
        markedCells = new HashMap<>();
        loadResources(context);
        initWeekHeaders(context);
        ViewGroup gridLayout = (ViewGroup) root.getChildAt(0);
        for (int i = 0; i < weekHeaders.length; i++) {
            Pair<Boolean, String> header = weekHeaders[i];
            ViewGroup cell = (ViewGroup) gridLayout.getChildAt(i);
            TextView text = (TextView) cell.getChildAt(0);
            // Weekend headers get the secondary colour; weekdays keep the colour set in the
            // layout.
            if (header.first) {
                text.setTextColor(secondaryTextColor);
            }
            text.setText(header.second);
        }
        // six rows of seven days follow the header row
        cells = new ArrayList<>(42);
        for (int i = 1; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                // Row i starts at child i * 7, so the first day cell (i = 1, j = 0) is child 7,
                // just after the header row.
                ViewGroup cell = (ViewGroup) gridLayout.getChildAt(i * 7 + j);
                cells.add(new DayCell(cell, (TextView) cell.getChildAt(0)));
            }
        }
    }

    public long getMonthInMs() {
        return month;
    }

    private static void initWeekHeaders(Context context) {
        // A null first entry marks the headers as not yet built; they are taken from the grid of
        // the current month, so the names follow the locale's first day of the week.
        if (weekHeaders[0] == null) {
            Calendar day = startOfGrid(context, System.currentTimeMillis());
            Locale locale = TrainingCalendarUtils.getLocale();
            for (int i = 0; i < 7; i++) {
                weekHeaders[i] = new Pair<>(
                        isWeekend(day),
                        day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale)
                );
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    private static void loadResources(Context context) {
        if (typeTints == null) {
            typeTints = TrainingCalendarUtils.getDayColors(context);
        }
        if (primaryTextColor == 0) {
            primaryTextColor = UiHelper.resolveThemeColor(context, R.attr.primaryText);
        }
        if (secondaryTextColor == 0) {
            secondaryTextColor = UiHelper.resolveThemeColor(context, R.attr.secondaryText);
        }
        if (accentColor == 0) {
            accentColor = UiHelper.resolveThemeColor(context, R.attr.textAccent);
        }
    }

    public void resetCells() {
        // Month membership uses this.month, so each reset cell gets the same label colour that
        // setMonth gave it.
        long monthStart = TrainingCalendarUtils.getFirstDayOfMonth(month);
        long nextMonthStart = TrainingCalendarUtils.getNextMonth(monthStart);
        for (Map.Entry<Long, DayCell> entry : markedCells.entrySet()) {
            DayCell cell = entry.getValue();
            cell.container.setAlpha(1);
            cell.container.setTag(R.string.calendar_empty, null);
            cell.container.setTag(R.string.calendar_locale, null);
            cell.eventCount = 0;
            cell.container.setOnClickListener(null);
            if (monthStart <= cell.date && nextMonthStart > cell.date) {
                cell.label.setTextColor(primaryTextColor);
            } else {
                cell.label.setTextColor(secondaryTextColor);
            }
            // The first dot always exists on a marked cell; the second and third are hidden only
            // when a type was assigned, which also means they were created.
            cell.getFirstDot().setVisibility(View.GONE);
            cell.firstType = -1;
            if (cell.secondType != -1) {
                cell.getSecondDot().setVisibility(View.GONE);
                cell.secondType = -1;
            }
            if (cell.thirdType != -1) {
                cell.getThirdDot().setVisibility(View.GONE);
                cell.thirdType = -1;
            }
        }
        // Clearing the map makes a second reset do nothing until setEvents marks cells again.
        markedCells.clear();
    }

    public void setEvents(long time, List<FeedItem> items, boolean force) {
        // Unless forced, the call returns when the time equals the last selected time or differs
        // from the current month; for example, with month M, setEvents(M, items, false) runs once,
        // and a repeat call with M returns early.
        if (((time == selectedTime) || (time != month)) && !force) return;
        selectedTime = time;
        resetCells();
        // A null list still resets the cells, which clears all marks.
        if (items == null) return;
        Calendar day = Calendar.getInstance(TrainingCalendarUtils.getLocale());
        long monthStart = TrainingCalendarUtils.getFirstDayOfMonth(time);
        long nextMonthStart = TrainingCalendarUtils.getNextMonth(monthStart);
        for (FeedItem item : items) {
            day.setTime(item.getDate());
            // Items that fall outside the 42 shown days find no cell and are skipped.
            long ms = TrainingCalendarUtils.truncateToDay(day).getTimeInMillis();
            DayCell cell = dayCells.get(ms);
            if (cell != null) {
                markedCells.put(ms, cell);
                int type = item.getItemType();
                // The count rises for every item on the day, including duplicate types, so the tag
                // holds the full number of items on that day.
                cell.eventCount++;
                cell.container.setTag(R.string.calendar_locale, cell.eventCount);
                // each distinct type gets one of up to three dots
                if ((type == cell.firstType) || (cell.secondType == type) || (type == cell.thirdType)) {
                    // A type already shown adds no dot; a fourth distinct type matches no free
                    // slot below and adds no dot either.
                    continue;
                }
                // Days from the neighbouring months are shown at half opacity; for example, an
                // item on the 30th of the previous month gives alpha 0.5.
                float alpha = (monthStart <= ms && nextMonthStart > ms) ? 1 : 0.5f;
                if (cell.firstType == -1) {
                    // Only the first item on a day is stored as the click tag, and only that first
                    // item makes the cell clickable.
                    cell.container.setTag(R.string.calendar_empty, item);
                    cell.container.setOnClickListener(this);
                    cell.label.setTextColor(accentColor);
                    cell.container.setAlpha(alpha);
                    cell.getFirstDot().setVisibility(View.VISIBLE);
                    cell.getFirstDot().setSupportBackgroundTintList(typeTints.get(type));
                    cell.firstType = type;
                } else if (cell.secondType == -1) {
                    cell.getSecondDot().setVisibility(View.VISIBLE);
                    cell.getSecondDot().setSupportBackgroundTintList(typeTints.get(type));
                    cell.secondType = type;
                } else if (cell.thirdType == -1) {
                    cell.getThirdDot().setVisibility(View.VISIBLE);
                    cell.getThirdDot().setSupportBackgroundTintList(typeTints.get(type));
                    cell.thirdType = type;
                }
            }
        }
    }

    /**
     * Rebuilds the day-to-cell map for the 42 days from startOfGrid. current flips at each 1st:
     * off for the previous month's tail, on through this month, off again for the next. Cells
     * inside the month get the primary colour here, and the others the secondary colour.
     */
    public void setMonth(long month) {
        // The same month leaves the cell labels and marks as they are, so a changed locale or
        // theme for that month is not picked up.
        if (month == this.month) return;
        this.month = month;
        dayCells.clear();
        Calendar day = startOfGrid(context, month);
        boolean current = false;
        for (DayCell cell : cells) {
            int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
            if (dayOfMonth == 1) current = !current;
            cell.label.setText(String.valueOf(dayOfMonth));
            if (!current) {
                cell.label.setTextColor(secondaryTextColor);
            } else {
                cell.label.setTextColor(primaryTextColor);
            }
            // resetCells compares this date against the month bounds to restore the right label
            // colour.
            cell.date = day.getTimeInMillis();
            dayCells.put(day.getTimeInMillis(), cell);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private static boolean isWeekend(Calendar day) {
        // In java.util.Calendar, 7 is SATURDAY and 1 is SUNDAY.
        return day.get(Calendar.DAY_OF_WEEK) == 7 || day.get(Calendar.DAY_OF_WEEK) == 1;
    }

    // First day shown in the grid: start of the week containing the 1st of the month
    private static Calendar startOfGrid(Context ctx, long month) {
        Calendar calendar = Calendar.getInstance(TrainingCalendarUtils.getLocale());
        calendar.setTimeInMillis(month);
        calendar = TrainingCalendarUtils.truncateToDay(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.WEEK_OF_MONTH, calendar.get(Calendar.WEEK_OF_MONTH));
        // When the 1st is a Monday the grid is moved back one week; with weeks starting on Monday,
        // the first row then holds only the previous month's last seven days.
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            calendar.add(Calendar.DAY_OF_MONTH, -7);
        }
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        return calendar;
    }

    public WorkoutListener getListener() {
        return listener;
    }

    public void setListener(WorkoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // Both tags are set only on cells marked by setEvents, so clicks on cells cleared
            // since then do nothing.
            FeedItem item = (FeedItem) view.getTag(R.string.calendar_empty);
            Integer locale = (Integer) view.getTag(R.string.calendar_locale);
            if (item != null && locale != null) {
                listener.onDataProgress(item, locale);
            }
        }
    }

    /**
     * Wraps one day's container and label, together with the item types shown as dots and the
     * event count; a type of -1 means the slot is free.
     */
    class DayCell {
        final View container;
        final TextView label;
        int firstType = -1, secondType = -1, thirdType = -1, eventCount = 0;
        long date;
        private AppCompatImageView firstDot, secondDot, thirdDot;

        DayCell(View container, TextView label) {
            this.container = container;
            this.label = label;
        }

        public AppCompatImageView getFirstDot() {
            if (firstDot == null) {
                // Dots are created lazily, the first time a slot is used or reset.
                firstDot = createDot(0);
            }
            return firstDot;
        }

        public AppCompatImageView getSecondDot() {
            if (secondDot == null) {
                secondDot = createDot(R.dimen.calendar_circle_first);
            }
            return secondDot;
        }

        public AppCompatImageView getThirdDot() {
            if (thirdDot == null) {
                thirdDot = createDot(R.dimen.calendar_circle_second);
            }
            return thirdDot;
        }

        private AppCompatImageView createDot(int marginRes) {
            // Every dot is a centred oval of the same size; the second and third are pushed right
            // by their left margins so that the three sit side by side.
            AppCompatImageView dot = new AppCompatImageView(context);
            dot.setBackgroundResource(R.drawable.shape_oval);
            int size = (int) getResources().getDimension(R.dimen.calendar_circle);
            CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER;
            if (marginRes != 0) {
                lp.leftMargin = (int) getResources().getDimension(marginRes);
            }
            // Index 0 puts the dot first among the container's children, so it is drawn beneath
            // the label.
            dot.setLayoutParams(lp);
            ((ViewGroup) container).addView(dot, 0);
            return dot;
        }
    }
}
