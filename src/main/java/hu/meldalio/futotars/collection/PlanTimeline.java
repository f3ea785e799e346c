/*
 * Splits a training plan into calendar months counted from a start time and serves them through
 * Timeline. The constructor walks the plan days in order, moving a calendar forward one day per
 * plan day. Whenever the first-day-of-month key changes, it starts a new list and records the key
 * both in monthKeys, which stays chronological, and in the map. Rest days still move the calendar
 * forward but are not stored. A static LRU cache holds week numbers per month, loaded from the DAO
 * on a miss.
 */
package hu.meldalio.futotars.collection;

import android.util.LruCache;

import hu.meldalio.futotars.collection.model.FeedItem;
import hu.meldalio.futotars.collection.model.plan.PlanDayItem;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDayDetails;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDetails;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.TrainingCalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanTimeline implements Timeline {

  /**
   * Keys are first-day-of-month millis as returned by TrainingCalendarUtils.getFirstDayOfMonth;
   * lookups must use exactly that value.
   */
  Map<Long, List<FeedItem>> daysByMonth;
  List<Long> monthKeys;
  /**
   * Shared by all instances and holds at most 8 months.
   */
  static LruCache<Long, android.support.v4.util.LongSparseArray<Integer>> monthCache = new LruCache<>(8);

  public PlanTimeline(TrainingPlanDetails trainingPlan, long offset) {
    daysByMonth = new HashMap<>();
    monthKeys = new ArrayList<>();

      List<TrainingPlanDayDetails> days = trainingPlan.getDays();

      // The -1 never equals a month key, so the first plan day always opens a month.
      long time = -1;
      Calendar calendar = Calendar.getInstance(TrainingCalendarUtils.getLocale());
      calendar.setTimeInMillis(offset);
      calendar = TrainingCalendarUtils.truncateToDay(calendar);
      List<FeedItem> itemList = new ArrayList<>();
      for (TrainingPlanDayDetails dayDetail : days) {
        // Example: with offset on Jan 30 and three plan days, day 1 opens the Jan 1 key, day 2
        // (Jan 31) stays in it, and day 3 (Feb 1) opens the Feb 1 key, so monthKeys is [Jan 1, Feb
        // 1].
        if (time != TrainingCalendarUtils.getFirstDayOfMonth(calendar.getTimeInMillis())) {
          //first day of a new month
          itemList = new ArrayList<>();
          time = TrainingCalendarUtils.getFirstDayOfMonth(calendar.getTimeInMillis());
          monthKeys.add(time);
          daysByMonth.put(time, itemList);
          AppLogger.logInfo("new month", time);
        }

        PlanDayItem planDay = new PlanDayItem(dayDetail);
        if (!planDay.getIsRestDay()) {
          // Every stored day gets the plan's offset, not its own calendar date.
          planDay.setStartMillis(offset);
          itemList.add(planDay);
        }

        AppLogger.logInfo(planDay.getPosition()+"pos,day:", calendar.get(Calendar.DAY_OF_MONTH)+",mil:",calendar.getTimeInMillis());
        calendar.add(Calendar.DAY_OF_MONTH, 1);
      }
  }

  /**
   * Returns planned items in the given month. The provided value indicates the starting day of
   * month in millis.
   */
  @Override
  public List<FeedItem> getItemsAt(long month) {
    // Returns null for a value that is not an exact month key.
    return daysByMonth.get(month);
  }

  @Override
  public boolean containsTime(long month) {
    return daysByMonth.get(month) != null;
  }

  @Override
  public int getWindowCount() {
    return daysByMonth.size();
  }

  /**
   * Returns the month key of nth month in millis.
   *
   * @param index zero-based index of month
   * @return month key
   */
  @Override
  public long getWindowStart(int index) {
    return monthKeys.get(index);
  }

  @Override
  public List<FeedItem> getItemsAround(long month) {
    // Unlike TimelineCache, an unknown month yields an empty list, not null.
    List<FeedItem> out = new ArrayList<>();
    int index = indexOfMonth(month);
    if (index < 0) {
      return out;
    }
    // Visits the previous month, the month itself and the next month, skipping indexes outside
    // monthKeys, so the result stays chronological.
    for (int i = -1; i < 2; i++) {
      int ix = index +i;
      if (ix >= 0 && monthKeys.size() > ix) {
        Long key = monthKeys.get(ix);
        if (key != null && daysByMonth.get(key) != null) {
          out.addAll(daysByMonth.get(key));
        }
      }
    }
    return out;
  }

  public int indexOfMonth(long month) {
    // Exact match only; returns -1 otherwise.
    return monthKeys.indexOf(month);
  }

  /**
   * Relies on monthKeys being ascending. Example: with keys [Jan 1, Feb 1], a time in mid-February
   * gives Feb 1, and a time before Jan 1 still gives Jan 1. With no keys, the time itself is
   * returned.
   */
  public long floorMonth(long time) {
    if (monthKeys.size() > 0) {
      long out = monthKeys.get(0);

      for (long t : monthKeys) {
        if (t <= time) {
          out = t;
        } else {
          break;
        }
      }
      return out;
    } else {
      return time;
    }
  }

  /**
   * Fetches the day-to-week-number map for a month from the cache, loading it from the DAO and
   * caching it on a miss.
   */
  public static int getCachedValue(long month, long day) {
    android.support.v4.util.LongSparseArray<Integer> values = monthCache.get(month);
    if (values == null) {
      values = DataManager.getInstance().getStatsDao().getWeekNumbers(month);
      monthCache.put(month, values);
    }
    // Falls back to 0 when the month has no map or the day has no entry.
    return values != null? (values.get(day) != null ? values.get(day) : 0) : 0;
  }
}
