/*
 * Copies a user's legacy workouts, laps and timeline points from the old database file into the
 * current store, and records which legacy user ids are done. migrate and isSafeToMigrate both skip
 * all work when the legacy file is absent; otherwise they open the legacy connection through
 * DatabaseManager and close it afterwards. Data is migrated under currentUserKey and, for a
 * profile with a nonzero id, also under the legacy id matched by email. MigrationPreferences
 * decides which of these ids still need copying.
 */
package hu.meldalio.futotars.collection.migration;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.dao.TrainingSessionDao;
import hu.meldalio.futotars.collection.model.user.UserSession;
import hu.meldalio.futotars.util.AppLogger;

public class UserMigrator {
    /**
     * Legacy user id whose rows are migrated for every user, before any id found by email.
     */
    private static String currentUserKey = "";

    public static void migrate(UserSession user) {
        if (!hasLegacyDatabase()) {
            return;
        }
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        migrateData(database, currentUserKey, user);
        // A profile id of 0 skips the email lookup, so only the rows under currentUserKey are
        // copied.
        if (user.getProfile().getId() != 0) {
            String userId = DatabaseManager.getInstance().getUserIdLookup().findUserId(database, user.getProfile().getEmail());
            if (userId != null) {
                migrateData(database, userId, user);
            }
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    private static boolean hasLegacyDatabase() {
        Context context = AppContext.getInstance().getContext();
        return context.getDatabasePath("futotars_v4.db").exists();
    }

    /**
     * Returns true when there is no legacy file, or when currentUserKey and any legacy id found by
     * email are both marked migrated; otherwise it returns false.
     */
    public static boolean isSafeToMigrate(UserSession user) {
        if (!hasLegacyDatabase()) {
            return true;
        }
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String legacyUserId = null;
        if (user.getProfile().getId() != 0) {
            legacyUserId = DatabaseManager.getInstance().getUserIdLookup().findUserId(database, user.getProfile().getEmail());
        }
        DatabaseManager.getInstance().closeDatabase();
        boolean safe = true;
        if (!MigrationPreferences.isMigrated(currentUserKey)) {
            safe = false;
        }
        else if (legacyUserId != null && !MigrationPreferences.isMigrated(legacyUserId)) {
            safe = false;
        }
        return safe;
    }

    private static void migrateData(SQLiteDatabase database, String userId, UserSession user) {
        if (!MigrationPreferences.isMigrated(userId)) {
            SQLiteDatabase targetDb = DataManager.getInstance().openDatabase();
            TrainingSessionDao dao = DataManager.getInstance().getLocationDao();
            LapDataMapper lapMapper = DatabaseManager.getInstance().getLapMapper();
            TimelineMapper timelineMapper = DatabaseManager.getInstance().getTimelineMapper();
            WorkoutSessionMapper workoutMapper = DatabaseManager.getInstance().getWorkoutMapper();
            // Marked as migrated only when every workout was copied, so a failure is retried later.
            boolean migrated = true;
            try {
                List<WorkoutSessionMapper.WorkoutRow> workouts = workoutMapper.loadWorkouts(database, userId, user);
                for (WorkoutSessionMapper.WorkoutRow workoutRow : workouts) {
                    // Each workout gets its own transaction covering its session, laps and
                    // timeline points, so a failure rolls back that workout alone and the loop
                    // goes on with the next one.
                    targetDb.beginTransaction();
                    try {
                        dao.insertSession(targetDb, workoutRow.values);
                        // rowId selects the legacy rows, and finishKey becomes their link to the
                        // inserted session.
                        for (ContentValues lap : lapMapper.buildLaps(database, workoutRow.rowId, workoutRow.finishKey)) {
                            dao.insertLap(targetDb, lap);
                        }
                        for (ContentValues point : timelineMapper.buildTimeline(database, workoutRow.rowId, workoutRow.finishKey)) {
                            dao.insertLocationPoint(targetDb, point);
                        }
                        targetDb.setTransactionSuccessful();
                    } catch (Exception e) {
                        migrated = false;
                        AppLogger.logException(e);
                    } finally {
                        targetDb.endTransaction();
                    }
                }
            } catch (Exception e) {
                // Reached when loading the workout list fails, so nothing is marked as migrated.
                migrated = false;
                AppLogger.logException(e);
            } finally {
                if (migrated) {
                    MigrationPreferences.markMigrated(userId);
                }
                // Closed on every path, paired with the open at the start of this block.
                DataManager.getInstance().closeDatabase();
            }
        }
    }
}
