/*
 * Shares one writable SQLite database across the process by counting opens and closes, and hands
 * out DAO objects that are created on first request. initialize must run before getInstance, and
 * only the first call's helper is kept. openDatabase asks the helper for the database only when
 * the count goes from 0 to 1; closeDatabase closes it only when the count drops back to 0. Every
 * openDatabase call must therefore be paired with exactly one closeDatabase call.
 */
package hu.meldalio.futotars.collection;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hu.meldalio.futotars.collection.dao.ClientPropertyDao;
import hu.meldalio.futotars.collection.dao.NewsDao;
import hu.meldalio.futotars.collection.dao.PlannedMovementDao;
import hu.meldalio.futotars.collection.dao.RaceDao;
import hu.meldalio.futotars.collection.dao.SportDao;
import hu.meldalio.futotars.collection.dao.TrainingPlanDao;
import hu.meldalio.futotars.collection.dao.TrainingSessionDao;
import hu.meldalio.futotars.collection.dao.UserDao;

import java.util.concurrent.atomic.AtomicInteger;

public class DataManager {

    /**
     * Guards creation of the singleton and every change to openCount together with the database
     * field, so a close cannot interleave with an open.
     */
    private static final Object LOCK = new Object();
    private static SQLiteOpenHelper helper;
    private static DataManager instance;

    private SQLiteDatabase database;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase; it is only updated while LOCK
     * is held.
     */
    private AtomicInteger openCount = new AtomicInteger();

    private TrainingSessionDao trainingSessionDao;
    private ClientPropertyDao clientPropertyDao;
    private TrainingPlanDao trainingPlanDao;
    private PlannedMovementDao plannedMovementDao;
    private UserDao userDao;
    private RaceDao raceDao;
    private NewsDao newsDao;
    private SportDao sportDao;

    /**
     * Later calls are no-ops, so a different helper passed afterwards is ignored.
     */
    public static void initialize(SQLiteOpenHelper helper) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new DataManager();
                DataManager.helper = helper;
            }

            return;
        }
    }

    /**
     * Throws IllegalStateException until initialize has run once.
     */
    public static DataManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                throw new IllegalStateException(DataManager.class.getSimpleName()
                        + " is not initialized, call initializeInstance(..) method first.");
            }

            return instance;
        }
    }

    /**
     * Example: callers A and B open, so the count goes to 1 and then 2, and B gets the same
     * database object A got; A closes (count 1) and the database stays open; B closes (count 0)
     * and it is closed.
     */
    public SQLiteDatabase openDatabase() {

        synchronized (LOCK) {
            if (openCount.incrementAndGet() == 1) {
                database = helper.getWritableDatabase();
            }

            return database;
        }
    }

    public synchronized void closeDatabase() {
        synchronized (LOCK) {

            // Precondition: each close matches an earlier open, otherwise the count never returns
            // to 0 at the right time.
            if (openCount.decrementAndGet() == 0) {
                database.close();
            }

            return;
        }
    }

    /**
     * Each DAO getter builds its object on the first call and returns that same object afterwards;
     * the returned type, not the method name, says which DAO it is.
     */
    public ClientPropertyDao getSessionDao() {
        if (clientPropertyDao == null) {
            clientPropertyDao = new ClientPropertyDao();
        }
        return clientPropertyDao;
    }

    public TrainingSessionDao getLocationDao() {
        if (trainingSessionDao == null) {
            trainingSessionDao = new TrainingSessionDao();
        }
        return trainingSessionDao;
    }

    public UserDao getSettingsDao() {
        if (userDao == null) {
            userDao = new UserDao();
        }
        return userDao;
    }

    public PlannedMovementDao getProfileDao() {
        if (plannedMovementDao == null) {
            plannedMovementDao = new PlannedMovementDao();
        }
        return plannedMovementDao;
    }

    public TrainingPlanDao getStatsDao() {
        if (trainingPlanDao == null) {
            trainingPlanDao = new TrainingPlanDao();
        }
        return trainingPlanDao;
    }

    public RaceDao getWorkoutDao() {
        if (raceDao == null) {
            raceDao = new RaceDao();
        }
        return raceDao;
    }

    public NewsDao getLapDao() {
        if (newsDao == null) {
            newsDao = new NewsDao();
        }
        return newsDao;
    }

    public SportDao getPlanDao() {
        if (sportDao == null) {
            sportDao = new SportDao();
        }
        return sportDao;
    }
}
