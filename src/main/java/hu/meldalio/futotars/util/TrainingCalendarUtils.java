/*
 * Supplies the training calendar with day-type icons and colours, and with date arithmetic done in
 * a locale read from a string resource. Day types are keys 0 to 9, shared by the icon and colour
 * maps. The locale is a static field set when the class loads, so AppContext must already hold a
 * context by then. Plan days are keyed by week number and by a list index cached in PlanTimeline.
 */
package hu.meldalio.futotars.util;

import android.content.Context;
import android.content.res.ColorStateList;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.collection.PlanTimeline;
import hu.meldalio.futotarsbackend.model.TrainingPlanDay;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TrainingCalendarUtils {

    private static Locale calendarLocale = new Locale(AppContext.getInstance().getContext().getResources().getString(R.string.calendar_locale));


    /**
     * Builds a new map on every call. Keys 5, 6 and 7 share one icon and differ only by colour.
     */
    public static Map<Integer, Integer> getDayIcons() {
        Map<Integer, Integer> icons = new HashMap<>();
        icons.put(0, R.drawable.directions_run);
        icons.put(1, R.drawable.directions_walk);
        icons.put(2, R.drawable.directions_bike);
        icons.put(3, R.drawable.accessibility);
        icons.put(4, R.drawable.calendar);
        icons.put(5, R.drawable.beenhere);
        icons.put(6, R.drawable.beenhere);
        icons.put(7, R.drawable.beenhere);
        icons.put(8, R.drawable.futotars);
        icons.put(9, R.drawable.star);
        return icons;
    }

    /**
     * Each list has one empty state set, which matches every view state, so a day type always
     * shows a single colour. Keys 3 and 9 both use colorOther.
     */
    public static Map<Integer, ColorStateList> getDayColors(Context context) {
        Map<Integer, ColorStateList> colors = new HashMap<>();
        colors.put(0, new ColorStateList(new int[][]{new int[]{}}, new int[]{UiHelper.resolveThemeColor(context, com.fendavan.sdk.R.attr.colorPrimaryDark)}));
        colors.put(1, new ColorStateList(new int[][]{new int[]{}}, new int[]{UiHelper.resolveThemeColor(context, R.attr.colorWalking)}));
        colors.put(2, new ColorStateList(new int[][]{new int[]{}}, new int[]{UiHelper.resolveThemeColor(context, R.attr.colorCycling)}));
        colors.put(3, new ColorStateList(new int[][]{new int[]{}}, new int[]{UiHelper.resolveThemeColor(context, R.attr.colorOther)}));
        colors.put(4, new ColorStateList(new int[][]{new int[]{}}, new int[]{UiHelper.resolveThemeColor(context, R.attr.colorEvent)}));
        colors.put(5, new ColorStateList(new int[][]{new int[]{}}, new int[]{UiHelper.resolveThemeColor(context, R.attr.colorEasy)}));
        colors.put(6, new ColorStateList(new int[][]{new int[]{}}, new int[]{UiHelper.resolveThemeColor(context, R.attr.colorMedium)}));
        colors.put(7, new ColorStateList(new int[][]{new int[]{}}, new int[]{UiHelper.resolveThemeColor(context, R.attr.colorAdvanced)}));
        colors.put(8, new ColorStateList(new int[][]{new int[]{}}, new int[]{UiHelper.resolveThemeColor(context, com.fendavan.sdk.R.attr.colorAccent)}));
        colors.put(9, new ColorStateList(new int[][]{new int[]{}}, new int[]{UiHelper.resolveThemeColor(context, R.attr.colorOther)}));
        return colors;
    }

    /**
     * Changes the given calendar in place and returns it; the time becomes midnight in the
     * calendar's own time zone.
     */
    public static Calendar truncateToDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        return calendar;
    }


    /**
     * Counts days inclusively: the end day is moved to the next midnight before subtracting. The
     * same day gives 1, Monday to Wednesday gives 3, and an end before the start gives zero or a
     * negative count.
     */
    public static long daysBetween(long startDate, long endDate) {
        Calendar sDate = Calendar.getInstance(getLocale());
        sDate.setTimeInMillis(startDate);
        sDate = truncateToDay(sDate);
        Calendar eDate = Calendar.getInstance(getLocale());
        eDate.setTimeInMillis(endDate);
        eDate = truncateToDay(eDate);
        eDate.add(Calendar.DATE, 1);
        long end = eDate.getTimeInMillis();
        long start = sDate.getTimeInMillis();
        // Rounded, as a span across a daylight-saving change is an hour more or less than whole days.
        return Math.round((end - start) / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Midnight on day 1 of the month that contains the given instant.
     */
    public static long getFirstDayOfMonth(long date) {
        Calendar calendar = Calendar.getInstance(getLocale());
        calendar.setTimeInMillis(date);
        calendar = truncateToDay(calendar);
        calendar.set(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Fills the year and the long month name, spelled in the calendar locale, into the format
     * resource.
     */
    public static String getMonthYearTitle(Context context, long date) {
        Calendar calendar = Calendar.getInstance(getLocale());
        calendar.setTimeInMillis(date);
        return context.getString(R.string.unit_time_year_month, calendar.get(Calendar.YEAR), calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, calendarLocale));
    }

    public static long getNextMonth(long firstDayOfMonth) {
        return addMonths(firstDayOfMonth, 1);
    }

    /**
     * Calendar.add clamps the day when the target month is shorter, so 31 January plus one month
     * gives the last day of February; from the first day of a month it stays on day 1. The time of
     * day is kept.
     */
    public static long addMonths(long firstDayOfMonth, int amount) {
        Calendar calendar = Calendar.getInstance(getLocale());
        calendar.setTimeInMillis(firstDayOfMonth);
        calendar.add(Calendar.MONTH, amount);
        return calendar.getTimeInMillis();
    }

    public static Locale getLocale() {
        return calendarLocale;
    }

    /**
     * Compares year and day of year, each read in its own calendar's time zone.
     */
    public static boolean isSameDay(Calendar cal0, Calendar cal1) {
        return (cal0.get(Calendar.YEAR) == cal1.get(Calendar.YEAR) &&
                cal0.get(Calendar.DAY_OF_YEAR) == cal1.get(Calendar.DAY_OF_YEAR));
    }

    public static int[] getPlanDayKeys(TrainingPlanDay planDay){
        return TrainingCalendarUtils.buildDayKeys(planDay.getPosition(), planDay.getTrainingPlanId(), planDay.getId());
    }

    /**
     * The week number is the position divided by seven, rounded up: positions 1 to 7 give week 1,
     * 8 gives week 2 and 0 gives 0.
     */
    public static int[] buildDayKeys(int dayPosition, long planId, long dayId){
        int weekNum = (int) Math.ceil(dayPosition/7.0f);
        int listIndex = PlanTimeline.getCachedValue(planId, dayId);
        return new int[] {weekNum, listIndex};
    }
}
