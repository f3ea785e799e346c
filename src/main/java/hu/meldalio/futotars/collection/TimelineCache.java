/*
 * Feed of training sessions and races split into calendar-month windows, with items loaded lazily.
 * reload builds the windows from per-month counts only; the items of a window are fetched from the
 * DAOs the first time getItemsAt or getItemsAround reads it. mode picks all items, sessions only
 * or races only. sync merges sessions changed since lastTime into the windows already built and
 * reports old/new pairs to listeners, returning false when the caller must reload instead. Only
 * sync and reload are synchronized.
 */
package hu.meldalio.futotars.collection;

import android.util.Pair;

import hu.meldalio.futotars.collection.model.FeedItem;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotars.util.TrainingCalendarUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimelineCache implements Timeline {

  /**
   * Covers the month from startTime up to endTime, exclusive. The counts set by reload decide
   * whether loadWindow queries at all; the lists stay null until loaded. locations and
   * locationCount hold races, fetched from the race DAO.
   */
  class MonthWindow {
    long startTime;
    long endTime;

    long locationCount;
    List<FeedItem> locations;
    long sessionCount;
    List<FeedItem> sessions;

    /**
     * Races and sessions merged in ascending date order.
     */
    List<FeedItem> items = new ArrayList<>();

    MonthWindow(long firstDay) {
      startTime = firstDay;
      endTime = TrainingCalendarUtils.getNextMonth(firstDay);
    }

    /**
     * When items is empty, src is copied as given, so src must already be sorted. Otherwise each
     * item goes after every existing item with a date not later than its own. Example: dates
     * [1,3,5] plus a new 3 gives index 2, so the result is [1,3,3,5].
     */
    void addItems(List<FeedItem> src) {
      if (items.size() == 0) {
        items.addAll(src);
        return;
      }

      for (FeedItem item: src) {
        int index = 0;
        for (Iterator<FeedItem> iter = items.iterator();
             iter.hasNext() && iter.next().getDate().getTime() <= item.getDate().getTime();
        ){
          index++;
        }
        items.add(index, item);
      }
    }

    /**
     * A SessionTracker is also placed in date order in sessions, creating that list if needed;
     * every item then goes into items with the same ordering rule as addItems.
     */
    void addItem(FeedItem item) {
      if (item instanceof SessionTracker){
        if (sessions == null) {
          sessions = new ArrayList<>();
          sessions.add(item);
        } else {
          int index = 0;
          for (Iterator<FeedItem> iter = sessions.iterator();
              iter.hasNext() && iter.next().getDate().getTime() <= item.getDate().getTime();
          ){
            index++;
          }
          sessions.add(index, item);
        }
      }

      int index = 0;
      for (Iterator<FeedItem> iter = items.iterator();
           iter.hasNext() && iter.next().getDate().getTime() <= item.getDate().getTime();
      ){
        index++;
      }
      items.add(index, item);
    }

  }

  /**
   * Built by reload as consecutive months in ascending startTime order.
   */
  List<MonthWindow> windows;

  /**
   * Watermark for sync: reload sets it to the current time, and a successful sync moves it to the
   * largest session time offset it saw.
   */
  private long lastTime;
  private List<Listener> listeners;
  // 1: all items, 2: sessions only, 3: races only
  private int mode = 1;

  public TimelineCache() {
    windows = new ArrayList<>();

    listeners = new ArrayList<>();
  }

  /**
   * A listener already present by equals is not added twice.
   */
  public void addListener(Listener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  /**
   * Applies the sessions changed since the last sync to the loaded windows.
   *
   * @return <code>false</code> if sync was not possible
   */
  public synchronized boolean sync() {
    List<android.support.v4.util.Pair<FeedItem, FeedItem>> pairs = new ArrayList<>();

    // Any race synced since the watermark makes sync give up without changes and leave lastTime
    // alone.
    if (DataManager.getInstance().getWorkoutDao().getRacesSyncedAfter(lastTime).size() > 0) {
      //flag set if there are new races uploaded
      //then a full timeline load should be executed from view using reload()
      return false;
    }

    long time = lastTime;
    Long sessionMonth = null;
    // For each changed session, any copy with the same item id is first removed from the window
    // holding it, searching loaded items only.
    for (FeedItem newSession : DataManager.getInstance().getLocationDao().getSessionsSince(lastTime)) {
      FeedItem oldSession = null;
      for (int i = 0; i < windows.size(); i++) {
        MonthWindow w = windows.get(i);
        for (FeedItem item : w.items) {
          if (item instanceof SessionTracker && item.getItemId() == newSession.getItemId()) {
            oldSession = item;
            break;
          }
        }
        if (oldSession != null) {
          w.sessionCount--;
          w.sessions.remove(oldSession);
          w.items.remove(oldSession);
          break;
        }
      }

      long updateMonth = TrainingCalendarUtils.getFirstDayOfMonth(newSession.getDate().getTime());
      // All changed sessions must fall in one month; a second month makes sync return false, so
      // the caller must reload.
      if (sessionMonth == null || sessionMonth == updateMonth) {
        sessionMonth = updateMonth;
      } else {
        return false;
      }

      FeedItem updatedSession = null;
      int windowIndex = indexOfWindow(updateMonth);
      // Only a session with sort value 0 is put back; for others just the removal is reported. If
      // the window's sessions were never loaded, only the count is raised and the session arrives
      // on a later load.
      if (newSession.getSortValue() == 0 && windowIndex > -1) {
        windows.get(windowIndex).sessionCount++;
        if (windows.get(windowIndex).sessions != null) {
          windows.get(windowIndex).addItem(newSession);
          updatedSession = newSession;
        }
      }

      // A month with no window cannot be shown incrementally, so the caller must reload.
      if (windowIndex == -1) {
        return false;
      }
      // A null new item means removal and a null old item means insertion; a pair with both null
      // is never added.
      if (oldSession != null || updatedSession != null) {
        pairs.add(new android.support.v4.util.Pair(oldSession, updatedSession));
      }

      if (newSession instanceof SessionTracker) {
        if (((SessionTracker) newSession).getTimeOffset() > time) {
          time = ((SessionTracker) newSession).getTimeOffset();
        }
      }
    }

    if (pairs.size() > 0) {
      for (Listener listener : listeners) {
        listener.onChanged(pairs);
      }
    }

    // Reached only when every session was handled, so a failed sync retries from the same
    // watermark.
    lastTime = time;
    return true;
  }

  /**
   * Reset internal storage and load fresh data from db.
   */
  public synchronized void reload() {
    windows.clear();
    // lastTime is set to now, so the window range always includes the current month and the next
    // sync starts from this load.
    lastTime = System.currentTimeMillis();

    // Each pair is a month time and a count. The first and last entries are taken as the range
    // ends, so the DAO order must be ascending.
    List<Pair<Long, Integer>> sessionCounts = DataManager.getInstance().getLocationDao().getMonthlySummaries();
    List<Pair<Long, Integer>> raceCounts = DataManager.getInstance().getWorkoutDao().getRaceCountsByMonth();

    if (sessionCounts.size() > 0 || raceCounts.size() > 0) {

      //define time axis of window metadata
      long firstTime = Long.MAX_VALUE;
      // This local shadows the field and becomes the end of the window range.
      long lastTime = this.lastTime;
      if (sessionCounts.size() > 0) {
        firstTime = sessionCounts.get(0).first;
        lastTime =
            Math.max(this.lastTime, sessionCounts.get(sessionCounts.size() - 1).first);
      }
      if (raceCounts.size() > 0) {
        firstTime = Math.min(firstTime, raceCounts.get(0).first);
        lastTime =
            Math.max(lastTime, raceCounts.get(raceCounts.size() - 1).first);
      }
      // Example: sessions from March to May and races in September, with now in July, give windows
      // March to September. Taking the min and max with the field always includes the current
      // month.
      long time = TrainingCalendarUtils.getFirstDayOfMonth(Math.min(firstTime, this.lastTime));
      lastTime = TrainingCalendarUtils.getFirstDayOfMonth(lastTime);

      //create one window per month
      while (time <= lastTime) {
        MonthWindow w = new MonthWindow(time);
        windows.add(w);
        time = TrainingCalendarUtils.getNextMonth(time);
      }
    }

    //session count in windows
    for (Pair<Long, Integer> count: sessionCounts) {
      Long time = TrainingCalendarUtils.getFirstDayOfMonth(count.first);
      for (MonthWindow w: windows) {
        if (time ==  w.startTime) {
          w.sessionCount = count.second;
          break;
        }
      }
    }

    //race count in windows
    for (Pair<Long, Integer> count: raceCounts) {
      Long time = TrainingCalendarUtils.getFirstDayOfMonth(count.first);
      for (MonthWindow w: windows) {
        if (time ==  w.startTime) {
          w.locationCount = count.second;
          break;
        }
      }
    }

    // With no data at all, the current month still gets a window, so lookups for now succeed.
    if (windows.size() == 0){
      //create at least one initial window
      windows.add(new MonthWindow(TrainingCalendarUtils.getFirstDayOfMonth(System.currentTimeMillis())));
    }
  }

  /**
   * Returns the items of the window of a given date and of its neighbouring windows.
   *
   * @param date get feed items around this date
   * @return list of user trainings and races or <code>null</code> not found
   */
  @Override
  public List<FeedItem> getItemsAround(long date) {
    // Returns null when the date's month has no window.
    int currentWindow = indexOfWindow(TrainingCalendarUtils.getFirstDayOfMonth(date));

    if (currentWindow < 0) {
      return null;
    }

    List<FeedItem> timeline = new ArrayList<>();
    ArrayList<Integer> selectionList = new ArrayList<>();
    // The neighbour windows are added only if they exist, keeping the result chronological.
    if (currentWindow > 0) {
      selectionList.add(currentWindow-1);
    }
    selectionList.add(currentWindow);
    if (currentWindow < windows.size() - 1) {
      selectionList.add(currentWindow+1);
    }
    for (int w: selectionList) {
      MonthWindow window = windows.get(w);
      // Loads the window for the current mode before reading its lists; a mode other than 1 to 3
      // adds nothing.
      loadWindow(window, mode);

      switch (mode) {
      case 1:
        timeline.addAll(window.items);
        break;
      case 2:
        timeline.addAll(window.sessions);
        break;
      case 3:
        timeline.addAll(window.locations);
        break;
      }
    }

    return timeline;
  }

  /**
   * Returns the user trainings and races in a given time window.
   *
   * @param date get timeline of this time window
   * @return items of given window or <code>null</code> not found
   */
  @Override
  public List<FeedItem> getItemsAt(long date) {
    int indexOfWindow = indexOfWindow(TrainingCalendarUtils.getFirstDayOfMonth(date));

    if (indexOfWindow < 0) {
      return null;
    }

    MonthWindow window = windows.get(indexOfWindow);
    loadWindow(window, mode);

    switch (mode) {
    case 1:
      // Returns the window's own list, so changes made by the caller change the cache.
      return window.items;
    case 2:
      return window.sessions;
    case 3:
      return window.locations;
    default:
      return null;
    }
  }

  /**
   * Each list is loaded at most once. A count of 0 skips the query and stores an empty list.
   * Loaded races or sessions are merged into items, so items holds only sessions until races are
   * loaded by a later all-items read.
   */
  private void loadWindow(MonthWindow window, final int mode) {
    if (mode == 1 || mode == 3) {
      if (window.locations == null) {
        if (window.locationCount > 0) {
          window.locations = DataManager.getInstance().getWorkoutDao().getRacesBetween(window.startTime, window.endTime);
          window.addItems(window.locations);
        } else {
          window.locations  = new ArrayList<>();
        }
      }
    }

    if (mode == 1 || mode == 2) {
      if (window.sessions == null) {
        if (window.sessionCount > 0) {
          window.sessions = DataManager.getInstance().getLocationDao().getSessionsBetween(window.startTime, window.endTime);
          window.addItems(window.sessions);
        } else {
          window.sessions = new ArrayList<>();
        }
      }
    }
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    // Takes effect on the next read; nothing is reloaded.
    this.mode = mode;
  }

  @Override
  public int getWindowCount() {
    return windows.size();
  }

  @Override
  public long getWindowStart(int i) {
    return windows.get(i).startTime;
  }

  /**
   * startTime is compared exactly, so callers must pass a first-day-of-month value.
   */
  public int indexOfWindow(long time) {
    for (int i = 0; i < windows.size(); i++){
      if (windows.get(i).startTime == time) {
        return i;
      }
    }

    return -1;
  }

  @Override
  public boolean containsTime(long time) {
    // Inclusive at the start, exclusive at the end; the last endTime is the first day of the month
    // after the last window.
    return windows.size() > 0 && windows.get(0).startTime <= time
        && windows.get(windows.size()-1).endTime > time;
  }

  /**
   * Same floor rule as PlanTimeline.floorMonth: the latest window start not after time, the first
   * start if time is earlier, or time itself when there are no windows.
   */
  public long floorWindowStart(long time) {
    if (windows.size() > 0) {
      long out = windows.get(0).startTime;
      for (MonthWindow w : windows) {
        if (w.startTime <= time) {
          out = w.startTime;
        } else {
          break;
        }
      }
      return out;
    } else {
      return time;
    }
  }
}
