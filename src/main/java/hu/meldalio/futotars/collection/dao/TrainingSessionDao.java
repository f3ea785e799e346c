/*
 * Reads and writes workout sessions and their child lap and location rows in the local SQLite
 * tables training_session, lap and location, with lookups that left join training_plan_day and
 * training_plan for plan details. Most public methods without a database handle open one from the
 * shared manager, delegate to a companion method that takes the handle, then close it, so callers
 * already holding a handle can batch several calls. Every session row becomes a SessionTracker
 * through readSession, which the single, list and map readers all reuse. Saving goes either
 * straight to a handle via saveSession or through the content provider via saveSessionToProvider;
 * both write the session row first, then laps and locations stamped with one shared update time.
 */
package hu.meldalio.futotars.collection.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.TrainingProvider;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.model.FeedItem;
import hu.meldalio.futotars.collection.model.WorkoutMetrics;
import hu.meldalio.futotars.collection.model.WorkoutSessionItem;
import hu.meldalio.futotars.collection.model.user.UserProfileModel;
import hu.meldalio.futotars.collection.model.user.UserSession;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryDistance;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotars.util.TrainingCalendarUtils;
import hu.meldalio.futotarsbackend.model.TrainingPlan;
import hu.meldalio.futotarsbackend.model.TrainingSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The databaseManager field and the queryRow, buildSelectSql and deleteRow helpers used below are
 * not declared here and come from BaseDao.
 */
public class TrainingSessionDao extends BaseDao {

    /**
     * Static monitor that serializes saveSessionToProvider calls across all instances, so the
     * session, lap and location writes of two saves do not interleave.
     */
    private static final Object lock = new Object();

    /**
     * Returns the session whose id matches, or null when no row exists. Only the first row is
     * read, and the cursor is closed in both cases.
     */
    public SessionTracker loadSession(SQLiteDatabase db, long id) {
        SessionTracker session = null;
        Cursor c = queryRow(db, "training_session", "id", id);
        if (c != null && c.moveToFirst()) {
            session = readSession(c);
        }
        if (c != null) {
            c.close();
        }

        return session;
    }

    /**
     * Fallback lookup by the start timestamp in milliseconds. If several rows share started_on,
     * only the first row the cursor returns is read, and no ORDER BY fixes which one that is.
     */
    private SessionTracker loadSessionByStartTime(SQLiteDatabase db, long startMs) {
        SessionTracker session = null;

        Cursor c = db.rawQuery(buildSelectSql("training_session") + " WHERE started_on =? ",
                new String[]{String.valueOf(startMs)});
        if (c != null && c.moveToFirst()) {
            session = readSession(c);
        }
        if (c != null) {
            c.close();
        }

        return session;
    }

    /**
     * The finally block closes the handle even when the lookup throws.
     */
    public SessionTracker resolveSession(SessionTracker session) {
        SessionTracker resolved = null;
        DataManager dm = DataManager.getInstance();
        SQLiteDatabase db = dm.openDatabase();
        try {
            resolved = resolveSession(db, session);
        } finally {
            dm.closeDatabase();
        }

        return resolved;
    }

    /**
     * Tries the id first, then the start time, so a session is still found after its id was
     * rewritten, for example by updateSessionId. The search object needs a summary, because its
     * start time is read when the id misses.
     */
    public SessionTracker resolveSession(SQLiteDatabase db, SessionTracker search) {
        SessionTracker session = null;
        session = loadSession(db, search.getSessionId());
        if (session == null) {
            session = loadSessionByStartTime(db, search.getSessionSummary().getStartTime());
        }

        return session;
    }

    /**
     * The range is half-open: startTime is inclusive and endTime exclusive, both in milliseconds
     * and compared against started_on.
     */
    public List<FeedItem> getSessionsBetween(long startTime, long endTime) {
        SQLiteDatabase db = databaseManager.openDatabase();

        List<FeedItem> sessions = querySessionsBetween(startTime, endTime, db);

        databaseManager.closeDatabase();

        return sessions;
    }

    public List<FeedItem> querySessionsBetween(long startTime, long endTime, SQLiteDatabase db) {
        List<FeedItem> sessions = null;
        UserSession user = UserManager.getInstance().getActiveUser();
        // With no active user the query runs for user id 0, so it matches only rows stored under
        // that id.
        long userId = (user == null ? 0 : user.getUserId());

        // The left joins add the plan columns that readPlanSessions reads. Sessions without a plan
        // day still appear, with those columns null. Soft-deleted rows, where deleted is set, are
        // left out.
        Cursor c = db.rawQuery(
                buildSessionQuery("ts", "plan_name", "plan_level", "plan_day_position", "plan_id", "plan_day_id")
                        + " WHERE ts.deleted IS NULL AND ts.user_id"
                        + " = ? AND ts.started_on >= ? "
                        + " AND ts.started_on < ? "
                        + " ORDER BY ts.started_on ASC",
                new String[]{String.valueOf(userId), String.valueOf(startTime), String.valueOf(endTime)});

        sessions = readPlanSessions(c);
        c.close();

        return sessions;
    }

    /**
     * The user must be non-null, because its id is read before the database call.
     */
    public WorkoutMetrics getSportStats(UserSession user, int sportId) {
        WorkoutMetrics stats = null;

        SQLiteDatabase db = databaseManager.openDatabase();

        stats = querySportStats(db, user.getUserId(), sportId);

        databaseManager.closeDatabase();

        return stats;
    }

    /**
     * Counts the user's non-deleted sessions and sums their distance. A sportId of 0 or less adds
     * no sport filter, so every sport is covered.
     */
    public WorkoutMetrics querySportStats(SQLiteDatabase db, long userId, int sportId) {
        WorkoutMetrics stats = null;

        Cursor c = db.rawQuery("SELECT COUNT(id) as num, "
                        + "SUM(distance"
                        + ") total_distance FROM "
                        + "training_session WHERE deleted IS NULL AND user_id = ? "
                        + (sportId > 0 ? " AND sport_id = " + String.valueOf(sportId) : ""),
                new String[]{String.valueOf(userId)});

        stats = new WorkoutMetrics();
        // An aggregate query always yields one row. With no matches COUNT is 0 and SUM is NULL,
        // which getFloat reads as 0.
        if (c.moveToFirst()) {
            stats.count = c.getInt(c
                    .getColumnIndex("num"));
            stats.totalDistance = c.getFloat(c
                    .getColumnIndex("total_distance"));
        }

        c.close();

        return stats;
    }

    /**
     * Needs an active user; its id is read without a null check.
     */
    public WorkoutMetrics getTotalStats(long sportId, long startTime, long endTime) {

        WorkoutMetrics stats = null;

        UserSession user = UserManager.getInstance().getActiveUser();

        SQLiteDatabase db = databaseManager.openDatabase();

        stats = queryTotalStats(db, user.getUserId(), sportId, startTime, endTime);

        databaseManager.closeDatabase();

        return stats;
    }

    /**
     * Returns aggregate totals for one sport in one of two modes chosen by startTime. The
     * averaging of avg_speed is done below, after the sums are read.
     */
    public WorkoutMetrics queryTotalStats(SQLiteDatabase db, long userId, long sportId, long startTime, long endTime) {
        WorkoutMetrics stats = null;

        String where_dates = "";
        String[] params = null;
        // A zero start time switches to a single-session lookup. The subquery picks the id of the
        // newest matching session, so the sums below describe just that one row, or a count of 0
        // when there is none.
        if (startTime == 0) {
            // only the latest session of the sport started before endTime
            where_dates = "id=(SELECT id FROM training_session WHERE deleted IS NULL AND user_id = ? AND "
                    + "started_on < ? AND sport_id = ? "
                    + "ORDER BY started_on"
                    + " DESC LIMIT 1);";
            // The parameters follow placeholder order: the outer user_id, then the subquery's
            // user_id, the started_on bound and sport_id.
            params = new String[]{String.valueOf(userId), String.valueOf(userId), String.valueOf(endTime), String.valueOf(sportId)};
        } else {
            where_dates = "sport_id = ? AND "
                    + "started_on >= ? AND "
                    + "started_on < ?";
            // The order here is the outer user_id, then sport_id, then the half-open [startTime,
            // endTime) range on started_on.
            params = new String[]{String.valueOf(userId), String.valueOf(sportId), String.valueOf(startTime), String.valueOf(endTime)};
        }

        // where_dates is appended after "user_id = ? AND", which is why both parameter arrays
        // start with userId.
        Cursor c = db.rawQuery("SELECT COUNT(id) as num, "
                + "SUM(distance"
                + ") total_distance, "
                + "SUM(total_time) as total_time, "
                + "SUM(avg_speed) as total_speed, "
                + "SUM(calories) total_calories, "
                + "MAX(started_on) last_date FROM "
                + "training_session WHERE deleted IS NULL AND user_id = ? AND " + where_dates, params);

        stats = new WorkoutMetrics();
        stats.sportId = sportId;

        if (c.moveToFirst()) {
            stats.count = c.getInt(c
                    .getColumnIndex("num"));
            stats.totalDistance = c.getFloat(c
                    .getColumnIndex("total_distance"));
            stats.totalTime = c.getLong(c
                    .getColumnIndex("total_time"));
            // At this point avgSpeed holds the sum of the per-session average speeds, not yet a
            // mean.
            stats.avgSpeed = c.getFloat(c
                    .getColumnIndex("total_speed"));
            stats.totalCalories = c.getFloat(c
                    .getColumnIndex("total_calories"));
            // MAX(started_on) is NULL when nothing matches, which getLong reads as 0.
            stats.lastDate = c.getLong(c
                    .getColumnIndex("last_date"));
            // Turns the sum into a plain mean of session averages, not distance over time. For
            // example, sessions at 10 and 14 give 24 / 2 = 12. The step is skipped at a count of 0
            // to avoid dividing by zero, which leaves the value at 0.
            if (stats.count > 0) {
                stats.avgSpeed = stats.avgSpeed / (float) stats.count;
            }
        }

        c.close();

        return stats;
    }

    public int getPlannedSessionCount() {

        int planned = 0;

        UserSession user = UserManager.getInstance().getActiveUser();

        SQLiteDatabase db = databaseManager.openDatabase();

        planned = countPlannedSessions(db, user.getUserId());

        databaseManager.closeDatabase();

        return planned;
    }

    /**
     * A session counts as planned when training_plan_day_id is nonzero. Rows where it is NULL fail
     * the <> comparison in SQL and are not counted.
     */
    public int countPlannedSessions(SQLiteDatabase db, long userId) {

        int planned = 0;

        Cursor c = db.rawQuery("SELECT COUNT(id) as num  FROM "
                + "training_session WHERE deleted IS NULL AND "
                + "user_id = ? AND "
                + "training_plan_day_id <> 0",
                new String[]{String.valueOf(userId)});

        if (c.moveToFirst()) {
            planned = c.getInt(c
                    .getColumnIndex("num"));
        }

        c.close();

        return planned;

    }

    /**
     * Selects finished sessions that still need syncing: those with a negative id, no sync stamp,
     * or an edit stamp newer than the last sync. They come newest completion first. This query has
     * no deleted filter, so soft-deleted rows are included.
     */
    public SessionTracker[] getCompletedUnsyncedSessions(SQLiteDatabase db) {

        SessionTracker[] sessions = new SessionTracker[0];

        Cursor c = db.rawQuery(buildSelectSql("training_session")
                        + " WHERE completed_on IS NOT NULL AND completed_on > 0"
                        + " AND (id < 0 OR sync IS NULL OR updated > sync)"
                        + " ORDER BY completed_on DESC",
                new String[]{});

        sessions = readSessions(c);
        c.close();

        return sessions;
    }

    /**
     * Returns the ids of soft-deleted rows with non-negative ids. Whole rows are read through
     * readSessions only to collect their ids.
     */
    public List<Long> getDeletedSessionIds(SQLiteDatabase db) {

        SessionTracker[] sessions = new SessionTracker[0];

        Cursor c = db.rawQuery(buildSelectSql("training_session")
                        + " WHERE deleted =1 AND id >= 0",
                new String[]{});

        sessions = readSessions(c);
        c.close();

        List<Long> ids = new ArrayList<>();
        for (SessionTracker session : sessions) {
            ids.add(session.getSessionId());
        }

        return ids;
    }

    /**
     * The counterpart for negative ids. Together with getDeletedSessionIds, it splits the deleted
     * rows by the sign of their id.
     */
    public List<Long> getDeletedLocalSessionIds(SQLiteDatabase db) {

        SessionTracker[] sessions = new SessionTracker[0];

        Cursor c = db.rawQuery(buildSelectSql("training_session")
                        + " WHERE deleted =1 AND id < 0",
                new String[]{});

        sessions = readSessions(c);
        c.close();

        List<Long> ids = new ArrayList<>();
        for (SessionTracker session : sessions) {
            ids.add(session.getSessionId());
        }

        return ids;

    }

    /**
     * Fills an array sized from getCount(). This relies on the cursor starting before its first
     * row, so that moveToNext visits each row exactly once.
     */
    private SessionTracker[] readSessions(Cursor c) {

        SessionTracker[] list = new SessionTracker[c.getCount()];

        int i = 0;
        while (c.moveToNext()) {
            list[i] = readSession(c);

            i++;
        }

        return list;

    }

    /**
     * Wraps each session in a feed item and adds plan title, level, week and day when the cursor
     * carries the columns that buildSessionQuery aliases.
     */
    private List<FeedItem> readPlanSessions(Cursor c) {

        List<FeedItem> list = new ArrayList<>(c.getCount());

        while (c.moveToNext()) {
            WorkoutSessionItem item = new WorkoutSessionItem(readSession(c));
            // The column check lets cursors without the joined columns pass through. A null
            // plan_level means the left join found no plan, and the item keeps its default title,
            // level, week and day.
            if (c.getColumnIndex("plan_level") >= 0 && c.getString(c.getColumnIndex("plan_level")) != null) {
                item.setCustomTitle(c.getString(c.getColumnIndex("plan_name")));
                // valueOf throws IllegalArgumentException when the stored level text matches no
                // enum constant, and that ends the whole read.
                item.setLevel(TrainingPlan.TrainingPlanLevelEnumEnum.valueOf(c.getString(c.getColumnIndex("plan_level"))));
                long plan_id = c.getInt(c.getColumnIndex("plan_id"));

                long plan_day_id = c.getInt(c.getColumnIndex("plan_day_id"));

                // buildDayKeys takes the day's position in the plan together with the plan and day
                // ids. The first entry of its result becomes the week and the second the day.
                int[] calduplicate = TrainingCalendarUtils.buildDayKeys(c.getInt(c.getColumnIndex("plan_day_position")),
                        plan_id, plan_day_id);

                item.setWeek((int) calduplicate[0]);
                item.setDay((int) calduplicate[1]);

            }

            list.add(item);
        }

        return list;
    }

    public SummaryDistance[] getLapDistances(long sessionId) {
        SummaryDistance[] laps = null;

        SQLiteDatabase db = databaseManager.openDatabase();

        laps = queryLapDistances(db, sessionId);

        databaseManager.closeDatabase();

        return laps;
    }

    /**
     * The one bound value is the session id that buildSelectSql filters on. Laps come back ordered
     * by their start time, so the array follows the lap order.
     */
    public SummaryDistance[] queryLapDistances(SQLiteDatabase db, long sessionId) {
        SummaryDistance[] laps = null;
        Cursor c = db.rawQuery(buildSelectSql("lap", "training_session_id") + " ORDER BY start", new String[]{String.valueOf(sessionId)});

        laps = new SummaryDistance[c.getCount()];

        int i = 0;
        while (c.moveToNext()) {
            SummaryDistance lap = readLap(c);
            laps[i] = lap;
            i++;
        }
        c.close();

        return laps;
    }

    /**
     * Uses the DataManager singleton directly for the open and close pairing instead of the
     * inherited databaseManager field.
     */
    public LocationPoint[] getLocationPoints(long sessionId, long startTime, long endTime) {
        LocationPoint[] caches = null;

        SQLiteDatabase db = DataManager.getInstance().openDatabase();

        caches = queryLocationPoints(db, sessionId, startTime, endTime);

        DataManager.getInstance().closeDatabase();

        return caches;
    }

    /**
     * Both ends of the range are inclusive, unlike the half-open session ranges. Points are
     * ordered by timestamp so that readLocationPoints can link each one to the one before it.
     */
    public LocationPoint[] queryLocationPoints(SQLiteDatabase db, long sessionId, long startTime, long endTime) {
        LocationPoint[] caches = null;
        Cursor c = db.rawQuery("SELECT * FROM location WHERE training_session_id = ?"
                        + " AND timestamp >= ? AND timestamp <= ? "
                        + " ORDER BY timestamp",
                new String[]{String.valueOf(sessionId),
                        String.valueOf(startTime),
                        String.valueOf(endTime)});
        caches = readLocationPoints(c);

        c.close();

        return caches;
    }

    /**
     * Returns every point of the session in timestamp order, with the same chaining as the ranged
     * query.
     */
    public LocationPoint[] queryLocationPointsForSession(SQLiteDatabase db, long sessionId) {
        LocationPoint[] caches = null;
        Cursor c = db.rawQuery("SELECT * FROM location WHERE training_session_id = ?"
                        + " ORDER BY timestamp",
                new String[]{String.valueOf(sessionId)});
        caches = readLocationPoints(c);
        c.close();

        return caches;
    }

    /**
     * Builds the points as a chain in timestamp order, where each new point is constructed with a
     * reference to the point read before it.
     */
    private LocationPoint[] readLocationPoints(Cursor c) {
        LocationPoint[] caches;

        caches = new LocationPoint[c.getCount()];

        int i = 0;
        LocationPoint prev = null;
        while (c.moveToNext()) {
            // A point of type start or resume makes the next point get null as its predecessor,
            // which breaks the chain right after it. For example, the types track, start, track
            // give the predecessors null, the first track point, and null.
            if (prev != null && (prev.isType("start") || prev.isType("resume"))) {
                prev = null;
            }
            caches[i++] = prev = readLocationPoint(c, prev);
        }

        return caches;
    }

    /**
     * Writes the session row, then every point and every kept lap, all on the given handle
     * statement by statement; the caller decides whether a transaction wraps it. All child rows
     * share one update stamp.
     */
    public void saveSession(SQLiteDatabase db, SessionState request, SessionTracker response) {

        long sessionId = request.getSessionId();
        // The stamp is the tracker's sessionKey when it is positive, otherwise the current time.
        // This is the same rule toSessionValues applies to the session row.
        long sessionUpdated = response.sessionKey > 0L ? response.sessionKey : System.currentTimeMillis();

        // The session row is written before its children.
        replaceSession(db, request, response);

        List<LocationPoint> pointsList = response.getPoints();
        // A null list is treated as empty, so a session without points or laps still saves.
        LocationPoint[] points = (pointsList == null ? new LocationPoint[0] : pointsList.toArray(new LocationPoint[pointsList.size()]));

        List<SummaryDistance> lapsList = response.getDistances();
        SummaryDistance[] laps = (lapsList == null ? new SummaryDistance[0] : lapsList.toArray(new SummaryDistance[lapsList.size()]));

        for (LocationPoint cache : points) {
            // pendingUpdated is set before the write so that toLocationValues stores this shared
            // stamp instead of reading the clock itself.
            cache.pendingUpdated = sessionUpdated;
            saveLocationPoint(db, sessionId, cache);
        }

        // Laps from index correctedLaps.length onward are deleted below, so the trimmed result is
        // treated as the leading part of laps.
        SummaryDistance[] correctedLaps = SummaryDistance.trimLaps(response, laps);
        for (SummaryDistance lap : correctedLaps) {
            lap.pendingUpdated = sessionUpdated;
            saveLap(db, sessionId, lap);
        }

        // Every lap that trimLaps left out is removed by session id and start time, which is the
        // key deleteLap matches on.
        for (int i = correctedLaps.length; i < laps.length; i++) {
            // cancel deleted laps
            deleteLap(db, sessionId, laps[i]);
        }

        // reset updated stamps for later checkup
        for (LocationPoint cache : points) {
            // Moves the written stamp into updated and clears pendingUpdated. A later save that
            // leaves pendingUpdated at 0 then gets a fresh clock read in toLocationValues.
            cache.updated = cache.pendingUpdated;
            cache.pendingUpdated = 0L;
        }

        // Runs over the full lap array, including the dropped laps, and gives each the same
        // session stamp.
        for (Summary lap : laps) {
            lap.setUpdated(sessionUpdated);
            lap.pendingUpdated = 0L;
        }
    }

    /**
     * Writes through the content provider instead of a database handle. Each insert, bulk insert
     * and delete is a separate call, so an exception part-way leaves the earlier writes in place
     * until the next save replaces them. The exception is logged and false is returned, and a null
     * point or lap list ends the save at that step.
     */
    public static boolean saveSessionToProvider(Context context, SessionState request, SessionTracker response) {

        long sessionId = 0L;

        // Holding the shared lock keeps another provider save from running between this save's
        // insert, bulk insert and delete calls.
        synchronized (lock) {
            try {
                // Every lap and location row below is keyed with this request id.
                sessionId = request.getSessionId();
                // Unlike saveSession, this path always stamps with the current time and ignores
                // any existing sessionKey.
                long sessionUpdated = System.currentTimeMillis();

                // sessionKey is set before toSessionValues so that the session row's updated
                // column equals sessionUpdated.
                response.sessionKey = sessionUpdated;
                context.getContentResolver().insert(TrainingProvider.SESSION_URI, toSessionValues(request, response));
                // The stamp is kept as the time offset, the same value readSession loads from
                // updated. sessionKey goes back to 0 so that later toSessionValues calls read the
                // clock again.
                response.setTimeOffset(response.sessionKey);
                response.sessionKey = 0;

                List<LocationPoint> pointsList = response.getPoints();
                LocationPoint[] points = pointsList.toArray(new LocationPoint[pointsList.size()]);

                List<SummaryDistance> lapsList = response.getDistances();
                SummaryDistance[] laps = lapsList.toArray(new SummaryDistance[lapsList.size()]);

                // Only manual entries are trimmed. For other sessions correctedLaps is laps
                // itself, so the delete loop below runs zero times.
                SummaryDistance[] correctedLaps = laps;
                if (response.isManualEntry()) {
                    correctedLaps = SummaryDistance.trimLaps(response, laps);
                }
                AppLogger.logInfo("corrected laps, laps.length:", laps.length, "correctedlaps.lenght", correctedLaps.length);



                // The bulk insert is skipped when there are no laps to write.
                if (correctedLaps.length > 0) {

                    ContentValues[] lapsArray = new ContentValues[correctedLaps.length];
                    for (int i = 0; i < correctedLaps.length; i++) {
                        // The shared stamp is set before toLapValues so that it is written as the
                        // lap's updated value.
                        correctedLaps[i].pendingUpdated = sessionUpdated;
                        lapsArray[i] = toLapValues(sessionId, correctedLaps[i]);
                    }
                    context.getContentResolver().bulkInsert(TrainingProvider.LAP_URI, lapsArray);

                    // After the insert, each written lap takes the stamp as updated and its
                    // pending value is cleared.
                    for (SummaryDistance lap : correctedLaps) {
                        lap.setUpdated(lap.pendingUpdated);
                        lap.pendingUpdated = 0L;
                    }
                }

                // Dropped laps are removed one provider call at a time, each matched by session id
                // and lap start.
                for (int i = correctedLaps.length; i < laps.length; i++) {
                    // cancel deleted laps
                    AppLogger.logInfo("lap deleted>", laps[i].getStartTime());
                    context.getContentResolver().delete(TrainingProvider.LAP_URI, "training_session_id = ? AND start = ?",
                            new String[]{String.valueOf(sessionId), String.valueOf(laps[i].getStartTime())});

                    // A dropped lap's pendingUpdated is not set in this method, so updated
                    // receives whatever value the lap carried in.
                    laps[i].setUpdated(laps[i].pendingUpdated);
                    laps[i].pendingUpdated = 0L;
                }


                // Points go in one bulk insert; with no points, the bulk insert and the stamp
                // reset are both skipped.
                if (points.length > 0) {
                    ContentValues[] pointsArray = new ContentValues[points.length];
                    for (int i = 0; i < points.length; i++) {
                        points[i].pendingUpdated = sessionUpdated;
                        pointsArray[i] = toLocationValues(sessionId, points[i]);

                    }
                    context.getContentResolver().bulkInsert(TrainingProvider.LOCATION_URI, pointsArray);

                    for (LocationPoint cache : points) {
                        cache.updated = cache.pendingUpdated;
                        cache.pendingUpdated = 0L;
                    }
                }



            } catch (Exception e) {
                AppLogger.logInfo(e);
                return false;
            }
        }

        // Reached only when every provider call above ran without an exception.
        return true;
    }

    /**
     * Builds the row values from the request and tracker and writes them with replace semantics.
     */
    public void replaceSession(SQLiteDatabase db, SessionState request, SessionTracker response) {

        insertSession(db, toSessionValues(request, response));
    }

    public void insertSession(SQLiteDatabase db, ContentValues cv) {
        // SQLite REPLACE deletes any row that clashes on the primary key or a unique column before
        // inserting. Saving the same id again therefore overwrites the whole row, and columns
        // absent from cv, such as deleted and sync, fall back to their defaults instead of keeping
        // old values.
        db.replace("training_session", null, cv);
    }

    /**
     * Returns true when at least one lap row references the session.
     */
    public boolean hasLaps(SQLiteDatabase db, long sessionId) {

        boolean hasLaps = false;
        Cursor c = db.rawQuery("SELECT COUNT (*) FROM lap WHERE training_session_id = ?", new String[]{String.valueOf(sessionId)});
        // COUNT always returns one row, so reading column 0 works even when the session has no
        // laps.
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();

        hasLaps = count > 0;

        return hasLaps;
    }

    /**
     * The parameters are alias names for the joined columns; the third one aliases the plan level.
     * readPlanSessions reads the fixed names plan_name, plan_level, plan_day_position, plan_id and
     * plan_day_id, so callers pass those. The left joins keep sessions without a plan day or plan,
     * with their extra columns null.
     */
    private String buildSessionQuery(String tableAlias, String column_name_plan_name, String column_name_plan_name1, String column_plan_day_position, String column_name_plan_id, String column_plan_day_id) {
        return "SELECT " + tableAlias + ".*, tpd.position AS " + column_plan_day_position + ", "
                + "tp.name AS " + column_name_plan_name + ", "
                + "tp.training_plan_level_enum AS " + column_name_plan_name1 + ", "
                + "tpd.training_plan_id AS " + column_name_plan_id + ", "
                + "tpd.id AS " + column_plan_day_id
                + " FROM training_session " + tableAlias + " LEFT JOIN training_plan_day tpd ON "
                + "(" + tableAlias + ".training_plan_day_id = tpd.id) LEFT JOIN training_plan tp ON (tpd.training_plan_id = tp.id)";
    }

    /**
     * Returns the user's sessions whose sync or updated stamp is later than the given time.
     * Deleted rows are included, because no deleted filter is applied.
     */
    public List<FeedItem> getChangedSessions(SQLiteDatabase db, long userId, long updated) {

        List<FeedItem> sessions = null;

        Cursor c = db.rawQuery("" + buildSessionQuery("ts", "plan_name", "plan_level", "plan_day_position", "plan_id", "plan_day_id")
                        + " WHERE ts.user_id = ? AND ( "
                        + "ts.sync>? OR ts.updated > ? ) ORDER BY ts.started_on ASC",
                new String[]{String.valueOf(userId), String.valueOf(updated), String.valueOf(updated)});

        sessions = readPlanSessions(c);
        c.close();

        return sessions;
    }

    /**
     * Needs an active user; its id is read without a null check.
     */
    public List<FeedItem> getSessionsSince(long updated) {
        UserSession user = UserManager.getInstance().getActiveUser();

        SQLiteDatabase db = databaseManager.openDatabase();

        List<FeedItem> sessions = getChangedSessions(db, user.getUserId(), updated);

        databaseManager.closeDatabase();

        return sessions;
    }

    /**
     * With no active user this returns an empty list, though the database is still opened and
     * closed.
     */
    public List<Pair<Long, Integer>> getMonthlySummaries() {

        List<Pair<Long, Integer>> summaries = null;

        UserSession user = UserManager.getInstance().getActiveUser();

        SQLiteDatabase db = DataManager.getInstance().openDatabase();

        if (user == null) {
            summaries = new ArrayList<>();
        } else {
            summaries = queryMonthlySummaries(db, user.getUserId());
        }

        DataManager.getInstance().closeDatabase();

        return summaries;
    }

    /**
     * Groups sessions by calendar month of started_on in UTC; the milliseconds are divided by 1000
     * for strftime. Each pair holds the earliest start in the month and the session count. For
     * example, starts on the 3rd and the 20th of one month give the 3rd's milliseconds paired with
     * 2.
     */
    public List<Pair<Long, Integer>> queryMonthlySummaries(SQLiteDatabase db, long userId) {

        List<Pair<Long, Integer>> summaries = null;

        Cursor c = db.rawQuery("" + "SELECT MIN(started_on) as month_ms, COUNT(id) as num "
                        + "FROM training_session "
                        + "WHERE deleted IS NULL AND user_id = ? "
                        + "GROUP BY strftime('%Y-%m', started_on / 1000, 'unixepoch') " // remove ms
                        + " ORDER BY 1",
                new String[]{String.valueOf(userId)});

        // Pairs come out in ascending order of month_ms, because of ORDER BY 1.
        summaries = new ArrayList<>(c.getCount());
        while (c.moveToNext()) {
            summaries.add(new Pair<>(c.getLong(0), c.getInt(1)));
        }

        c.close();

        return summaries;
    }

    /**
     * Rewrites only the session row's primary key. Laps and locations keep the old
     * training_session_id until updateLapSessionId and updateLocationSessionId are called.
     */
    public void updateSessionId(SQLiteDatabase db, long newId, long oldId) {

        ContentValues cv = new ContentValues();
        cv.put("id", newId);
        db.update("training_session", cv, "id =?", new String[]{String.valueOf(oldId)});

        // The broadcast carries the old and new ids so that receivers holding the old id can map
        // it to the new one.
        Intent intent = new Intent("hu.meldalio.futotars.session.update");
        intent.putExtra("oldid", oldId);
        intent.putExtra("newid", newId);

        AppContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * Reassigns every session of oldUserId to newUserId, deleted rows included.
     */
    public void updateSessionUser(SQLiteDatabase db, long newUserId, long oldUserId) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", newUserId);
        db.update("training_session", cv, "user_id =?", new String[]{String.valueOf(oldUserId)});
    }

    /**
     * Stores the sync stamp that getCompletedUnsyncedSessions compares against updated.
     */
    public void updateSessionSync(SQLiteDatabase db, long id, long updated) {
        ContentValues cv = new ContentValues();
        cv.put("sync", updated);
        db.update("training_session", cv, "id =? ", new String[]{String.valueOf(id)});
    }

    /**
     * Soft delete: the row stays in the table but drops out of every query that filters on deleted
     * IS NULL. Bumping updated makes getChangedSessions report it. The row is only removed by
     * deleteSessionCascade.
     */
    public void markSessionDeleted(SQLiteDatabase db, long id) {

        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);
        cv.put("updated", System.currentTimeMillis());

        db.update("training_session", cv, "id =? ", new String[]{String.valueOf(id)});
    }

    private void deleteSessionRow(SQLiteDatabase db, long id) {
        deleteRow(db, "training_session", "id", id);
    }

    /**
     * Hard delete of the session, its laps and its locations in one transaction. The three deletes
     * commit together or not at all, and false is returned after logging any exception.
     */
    public boolean deleteSessionCascade(SQLiteDatabase db, long id) {
        boolean deleted = false;

        db.beginTransaction();
        try {
            deleteSessionRow(db, id);
            deleteLapsForSession(db, id);
            deleteLocationsForSession(db, id);

            // Marking the transaction successful before endTransaction commits it. An exception
            // skips this line, so endTransaction rolls everything back.
            db.setTransactionSuccessful();

            deleted = true;

        } catch (Exception e) {
            AppLogger.logException(e);
        } finally {
            db.endTransaction();
        }

        return deleted;
    }



    /**
     * Maps a request and tracker to a session row. user_id, the start coordinates and the movement
     * type are put only when present. Because the row is written with REPLACE, any of them left
     * out falls back to its column default.
     */
    public static ContentValues toSessionValues(SessionState rq, SessionTracker ss) {
        Summary sumdata = ss.getSessionSummary();
        ContentValues cv = new ContentValues();
        cv.put("id", rq.getSessionId());

        if (rq.getUser() != null) {
            cv.put("user_id", rq.getUser().getId());
        }
        cv.put("sport_id", rq.getSportId());
        cv.put("is_manual_entry", ss.isManualEntry() ? 1 : 0);
        cv.put("started_on", sumdata.getStartTime());
        cv.put("completed_on", sumdata.getStopTime());

        LatLng startLatLng = rq.getStartLocation();
        if (startLatLng != null) {
            cv.put("start_lat", startLatLng.latitude);
            cv.put("start_long", startLatLng.longitude);
        }

        cv.put("training_plan_day_id", rq.getTrainingPlanDayId());
        cv.put("custom_training_id", rq.getCustomTrainingId());
        cv.put("race_id", rq.getRaceId());

        if (rq.getMovementType() != null) {
            cv.put("movement_type_enum", rq.getMovementType().name());
        }

        cv.put("distance", sumdata.getDistance());
        cv.put("total_time", sumdata.getTotalTime());
        cv.put("avg_speed", sumdata.getAvgSpeed());
        cv.put("max_speed", sumdata.getMaxSpeed());
        cv.put("elevation", sumdata.getTotalAscent());
        cv.put("calories", sumdata.getCalories());

        cv.put("user_comment", ss.getUserComment());

        // The stamp is sessionKey when positive, otherwise the current time. saveSessionToProvider
        // sets sessionKey just before calling this method.
        cv.put("updated", ss.sessionKey > 0L ? ss.sessionKey : System.currentTimeMillis());

        return cv;
    }

    /**
     * A lap is identified by its session id and start time.
     */
    public void deleteLap(SQLiteDatabase db, long sessionId, Summary lap) {
        db.delete("lap", "training_session_id = ? AND start = ?",
                new String[]{String.valueOf(sessionId), String.valueOf(lap.getStartTime())});
    }

    public void saveLap(SQLiteDatabase db, long sessionId, Summary lap) {
        insertLap(db, toLapValues(sessionId, lap));
    }

    public void insertLap(SQLiteDatabase db, ContentValues cv) {
        // REPLACE overwrites an existing lap that clashes on the table's key instead of failing.
        db.replace("lap", null, cv);
    }

    /**
     * Moves all laps from oldId to newId, alongside updateSessionId.
     */
    public void updateLapSessionId(SQLiteDatabase db, long newId, long oldId) {

        ContentValues cv = new ContentValues();
        cv.put("training_session_id", newId);
        db.update("lap", cv, "training_session_id =? ", new String[]{String.valueOf(oldId)});
    }

    /**
     * The id here is a session id: every lap of that session gets the same sync stamp.
     */
    public void updateLapSync(SQLiteDatabase db, long id, long updated) {
        ContentValues cv = new ContentValues();
        cv.put("sync", updated);
        db.update("lap", cv, "training_session_id =? ", new String[]{String.valueOf(id)});
    }

    private void deleteLapsForSession(SQLiteDatabase db, long sessionId) {
        db.delete("lap", "training_session_id =? ", new String[]{String.valueOf(sessionId)});
    }

    /**
     * updated is pendingUpdated when positive, otherwise the current time, so the save paths
     * control it by setting pendingUpdated first.
     */
    public static ContentValues toLapValues(long sessionId, Summary summ) {

        ContentValues cv = new ContentValues();
        cv.put("training_session_id", sessionId);
        cv.put("start", summ.getStartTime());
        cv.put("total_time", summ.getTotalTime());
        cv.put("distance", summ.getDistance());
        cv.put("end", summ.getStopTime());

        cv.put("updated", summ.pendingUpdated > 0L ? summ.pendingUpdated : System.currentTimeMillis());

        return cv;
    }

    public void saveLocationPoint(SQLiteDatabase db, long sessionId, LocationPoint cache) {
        insertLocationPoint(db, toLocationValues(sessionId, cache));
    }

    public void insertLocationPoint(SQLiteDatabase db, ContentValues cv) {
        // REPLACE overwrites an existing point that clashes on the table's key instead of failing.
        db.replace("location", null, cv);
    }

    /**
     * Moves all location rows from oldId to newId, alongside updateSessionId.
     */
    public void updateLocationSessionId(SQLiteDatabase db, long newId, long oldId) {

        ContentValues cv = new ContentValues();
        cv.put("training_session_id", newId);
        db.update("location", cv, "training_session_id =? ", new String[]{String.valueOf(oldId)});
    }

    /**
     * As with laps, the id is a session id and every point of the session gets the stamp.
     */
    public void updateLocationSync(SQLiteDatabase db, long id, long updated) {
        ContentValues cv = new ContentValues();
        cv.put("sync", updated);
        db.update("location", cv, "training_session_id =? ", new String[]{String.valueOf(id)});
    }

    private void deleteLocationsForSession(SQLiteDatabase db, long sessionId) {
        db.delete("location", "training_session_id =? ", new String[]{String.valueOf(sessionId)});
    }

    /**
     * Latitude and longitude are put only when the point has a position, so those columns take
     * their defaults otherwise.
     */
    public static ContentValues toLocationValues(long sessionId, LocationPoint cache) {

        ContentValues cv = new ContentValues();
        cv.put("training_session_id", sessionId);
        cv.put("timestamp", cache.timestamp);
        if (cache.position != null) {
            cv.put("latitude", cache.position.latitude);
            cv.put("longitude", cache.position.longitude);
        }
        cv.put("altitude", cache.altitude);
        cv.put("type", cache.poiType);

        cv.put("updated", cache.pendingUpdated > 0L ? cache.pendingUpdated : System.currentTimeMillis());

        return cv;
    }

    /**
     * Looks up the owning user by user_id. When no user is known, the state gets a null profile.
     */
    private SessionTracker readSession(Cursor c) {

        UserSession user = UserManager.getInstance().getUser(c.getLong(c.getColumnIndex("user_id")));
        UserProfileModel userInfo = (user != null ? user.getProfile() : null);

        // NULL coordinates read as 0, so a session saved without a start location comes back at
        // (0, 0).
        LatLng latLng = new LatLng(c.getDouble(c.getColumnIndex("start_lat")), c.getDouble(c.getColumnIndex("start_long")));
        SessionState ss = new SessionState(c.getLong(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("sport_id")), userInfo);
        ss.setCreatedOn(c.getLong(c.getColumnIndex("started_on")));
        ss.setCompletedOn(c.getLong(c.getColumnIndex("completed_on")));


        // The stored total_time passes through FormatUtils.normalizeDuration before becoming the
        // accumulated time.
        ss.setAccumulatedTime(FormatUtils.normalizeDuration(c.getLong(c.getColumnIndex("total_time"))));
        ss.setStartLocation(latLng);
        ss.setTrainingPlanDayId(c.getLong(c.getColumnIndex("training_plan_day_id")));
        ss.setCustomTrainingId(c.getLong(c.getColumnIndex("custom_training_id")));
        ss.setRaceId(c.getLong(c.getColumnIndex("race_id")));

        // An empty or null value leaves the movement type unset. Unknown text makes valueOf throw.
        String movementtypeenumEnum = c.getString(c.getColumnIndex("movement_type_enum"));
        if (!TextUtils.isEmpty(movementtypeenumEnum)) {
            ss.setMovementType(TrainingSession.MovementTypeEnumEnum.valueOf(movementtypeenumEnum));
        }

        Summary sumdata = new Summary();
        sumdata.setStartTime(ss.getCreatedOn());
        sumdata.setStopTime(ss.getCompletedOn());
        // The summary's total time comes from the state's elapsed time, not from the raw column.
        sumdata.setTotalTime(ss.getElapsedTime());
        sumdata.setDistance(c.getFloat(c.getColumnIndex("distance")));
        sumdata.setAvgSpeed(c.getFloat(c.getColumnIndex("avg_speed")));
        sumdata.setMaxSpeed(c.getFloat(c.getColumnIndex("max_speed")));
        sumdata.setTotalAscent(c.getFloat(c.getColumnIndex("elevation")));
        sumdata.setCalories(c.getFloat(c.getColumnIndex("calories")));

        sumdata.setUpdated(c.getLong(c.getColumnIndex("updated")));

        SessionTracker session = new SessionTracker(ss, sumdata);
        session.setManualEntry(c.getInt(c.getColumnIndex("is_manual_entry")) > 0);
        session.setUserComment(c.getString(c.getColumnIndex("user_comment")));
        // deleted reads as 0 when NULL and as 1 for soft-deleted rows.
        session.setDeleted(c.getLong(c.getColumnIndex("deleted")));
        // updated is also loaded as the time offset, the same value saveSessionToProvider sets
        // after its insert.
        session.setTimeOffset(c.getLong(c.getColumnIndex("updated")));
        return session;
    }

    /**
     * Rebuilds each lap as a single segment from its stored start, end, total time and distance.
     */
    private SummaryDistance readLap(Cursor c) {
        SummaryDistance sumdata = new SummaryDistance();
        // Laps keep no altitude values in the table, so both are read back as zero.
        sumdata.appendSegment(
                c.getLong(c.getColumnIndex("start")),
                c.getLong(c.getColumnIndex("end")),
                FormatUtils.normalizeDuration(c.getLong(c.getColumnIndex("total_time"))),
                c.getFloat(c.getColumnIndex("distance")),
                0.0,
                0.0F);

        return sumdata;
    }

    /**
     * prev is passed to the constructor to link the chain. NULL latitude or longitude columns read
     * as 0.
     */
    private LocationPoint readLocationPoint(Cursor c, LocationPoint prev) {

        LocationPoint gp = new LocationPoint(
                prev,
                c.getLong(c.getColumnIndex("timestamp")),
                new LatLng(c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude"))),
                c.getDouble(c.getColumnIndex("altitude")),
                c.getString(c.getColumnIndex("type")));

        return gp;
    }


    /**
     * True when the active user has at least one non-deleted session, on a day of the plan, that
     * started at or after startTime.
     */
    public boolean hasSessionsInRange(long planId, long startTime) {


        Map<Long, SessionTracker> mapdata = getSessionsByPlan(planId, startTime);

        return mapdata != null && mapdata.size() > 0;

    }


    /**
     * Soft-deletes each matching session. A handle is opened and closed per session, so a failure
     * on one is logged and the loop moves on to the rest.
     */
    public void deleteSessionsInRange(long planId, long startTime) {


        Map<Long, SessionTracker> mapdata = getSessionsByPlan(planId, startTime);
        if (mapdata == null) return;

        for (Map.Entry<Long, SessionTracker> entry : mapdata.entrySet()) {
            SQLiteDatabase db = databaseManager.openDatabase();

            try {
                markSessionDeleted(db, entry.getValue().getSessionId());
            } catch (Exception e) {
                AppLogger.logException(e);
            } finally {
                databaseManager.closeDatabase();
            }
        }
    }

    /**
     * Returns true when a session looks in progress, meaning it was updated within the last 20
     * seconds and is not completed. Only when none is found does it close stale rows. For example,
     * started_on 1,000,000 with total_time 600,000 becomes completed_on 1,600,000.
     */
    public boolean fixIncompleteSessions() {
        boolean working = false;
        SQLiteDatabase db = databaseManager.openDatabase();

        try {
            Cursor c = db.rawQuery(buildSelectSql("training_session")
                            + " WHERE updated >=? AND "
                            + "(completed_on IS NULL OR "
                            + "completed_on = ? )",
                    new String[]{String.valueOf(System.currentTimeMillis() - 20000L), String.valueOf(0)});
            if (c != null) {
                if (c.getCount() > 0) {
                    working = true;
                }
                c.close();
            }
            // The repair matches only completed_on = 0, so rows whose completed_on is NULL stay as
            // they are.
            if (!working) {
                db.execSQL("UPDATE training_session SET "
                        + "completed_on = "
                        + "started_on + "
                        + "total_time"
                        + " WHERE completed_on = 0");
            }

        } catch (Exception e) {
            AppLogger.logException(e);
        } finally {
            databaseManager.closeDatabase();
        }

        return working;
    }

    /**
     * The inner join keeps only sessions tied to a plan day of the given plan. The map is keyed by
     * plan day id, so a later row for the same day replaces an earlier one in whatever order the
     * cursor yields. An active user is required.
     */
    public Map<Long, SessionTracker> querySessionsByPlan(SQLiteDatabase db, long trainingPlan, long startTime) {

        long userId = UserManager.getInstance().getActiveUser().getUserId();

        Map<Long, SessionTracker> sessionsMap = new HashMap<>();

        String query = "SELECT training_session.* FROM training_session JOIN training_plan_day ON (training_session.training_plan_day_id"
                + "=training_plan_day.id)" +
                " WHERE training_plan_id=?" +
                " AND started_on>=?" +
                " AND user_id=?" +
                " AND deleted IS NULL";
        Cursor sessions = db.rawQuery(query, new String[]{String.valueOf(trainingPlan), String.valueOf(startTime), String.valueOf(userId)});

        // A null cursor gives an empty map, so this method does not return null.
        if (sessions == null) return sessionsMap;
        try {
            SessionTracker session;

            while (sessions.moveToNext()) {

                session = readSession(sessions);
                sessionsMap.put(session.getState().getTrainingPlanDayId(), session);
            }
        } finally {
            sessions.close();
        }

        return sessionsMap;
    }

    /**
     * Opens a handle, runs the plan query for the active user, and closes the handle; the result
     * is never null.
     */
    public Map<Long, SessionTracker> getSessionsByPlan(long trainingPlan, long startTime) {
        Map<Long, SessionTracker> sessionsMap;

        SQLiteDatabase db = databaseManager.openDatabase();

        sessionsMap = querySessionsByPlan(db, trainingPlan, startTime);

        databaseManager.closeDatabase();

        return sessionsMap;
    }
}
