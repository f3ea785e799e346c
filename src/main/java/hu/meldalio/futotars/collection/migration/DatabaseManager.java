/*
 * Shares one legacy SQLite connection across callers and hands out a single shared mapper or
 * lookup object of each kind for the migration. initialize must run before getInstance, which
 * otherwise throws IllegalStateException; later initialize calls are ignored, so the first helper
 * is kept. openDatabase and closeDatabase keep a use count under one common lock, so the
 * connection is opened by the first open and closed when the last matching close brings the count
 * back to zero.
 */
package hu.meldalio.futotars.collection.migration;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

import hu.meldalio.futotars.collection.DataManager;

public class DatabaseManager {
    private static final Object LOCK = new Object();
    private static DatabaseManager instance = null;
    private UserIdLookup userIdLookup;
    private LapDataMapper lapMapper;
    private TimelineMapper timelineMapper;
    private WorkoutSessionMapper workoutMapper;
    private static SQLiteOpenHelper openHelper;
    private SQLiteDatabase database;
    /**
     * Number of callers currently holding the connection; every openDatabase call must be paired
     * with exactly one closeDatabase call.
     */
    private AtomicInteger openCount = new AtomicInteger();

    public static void initialize(SQLiteOpenHelper databaseHelper) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new DatabaseManager();
                openHelper = databaseHelper;
            }
        }
    }

    public static DatabaseManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                throw new IllegalStateException(DataManager.class.getSimpleName()
                        + " is not initialized, call initializeInstance(..) method first.");
            }

            return instance;
        }
    }

    public SQLiteDatabase openDatabase() {
        synchronized (LOCK) {
            // Only the first holder opens the connection; later holders get the same object back.
            if (openCount.incrementAndGet() == 1) {
                database = openHelper.getReadableDatabase();
            }
            return database;
        }
    }

    public synchronized void closeDatabase() {
        synchronized (LOCK) {
            // Example: two callers open (count 1, then 2), the first close drops it to 1 and keeps
            // the connection, and the second close reaches 0 and closes it.
            if (openCount.decrementAndGet() == 0) {
                database.close();
            }
        }
    }

    /**
     * Each getter creates its object on first use and returns that same instance afterwards.
     */
    public WorkoutSessionMapper getWorkoutMapper() {
        if (workoutMapper == null) {
            workoutMapper = new WorkoutSessionMapper();
        }

        return workoutMapper;
    }

    public UserIdLookup getUserIdLookup() {
        if (userIdLookup == null) {
            userIdLookup = new UserIdLookup();
        }

        return userIdLookup;
    }

    public LapDataMapper getLapMapper() {
        if (lapMapper == null) {
            lapMapper = new LapDataMapper();
        }

        return lapMapper;
    }

    public TimelineMapper getTimelineMapper() {
        if (timelineMapper == null) {
            timelineMapper = new TimelineMapper();
        }

        return timelineMapper;
    }
}
