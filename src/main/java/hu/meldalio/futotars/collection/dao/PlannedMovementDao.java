/*
 * Manages planned_movement rows: loading the active user's current training plan, sync
 * bookkeeping, and replacing or clearing training plans. A negative id marks a row created on the
 * client and not yet synced; a positive id comes from the server. The load and boolean methods
 * open and close the database through DataManager. The others work on a database the caller has
 * opened.
 */
package hu.meldalio.futotars.collection.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.model.PlannedMovementItem;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDetails;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotarsbackend.model.PlannedMovement;

import java.util.ArrayList;
import java.util.List;

public class PlannedMovementDao extends BaseDao {
    public PlannedMovementItem loadActiveTrainingPlan() {
        SQLiteDatabase db = databaseManager.openDatabase();
        PlannedMovementItem item = queryActiveTrainingPlan(db);
        databaseManager.closeDatabase();
        return item;
    }

    public PlannedMovementItem queryActiveTrainingPlan(SQLiteDatabase db) {
        // Takes the newest non-deleted TRAININGPLAN row of the active user; later rows are
        // ignored.
        Cursor cursor = db.rawQuery(buildSelectSql("planned_movement") + " WHERE deleted IS NULL AND " +
                        "movement_type_enum = ? AND user_id = ? ORDER BY start_date_time DESC; ",
                new String[] {
                        PlannedMovement.MovementTypeEnumEnum.TRAININGPLAN.name(),
                        String.valueOf(UserManager.getInstance().getActiveUser().getUserId())
                });

        PlannedMovementItem plan = null;

        try {
            // clientData is false here, so even a negative id is kept as the plan id.
            if (cursor.moveToFirst())
                plan = new PlannedMovementItem(readRow(cursor, false));
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        // Plan details come from the stats DAO, and its sessions come from the location DAO
        // starting at the plan's start time. If no details are found, the plan is returned without
        // them.
        if (plan != null) {
            // set details
            TrainingPlanDetails details =
                    DataManager.getInstance().getStatsDao().queryPlanById(db, plan.getTrainingPlanId());
            if ( details != null ) {
                plan.setTrainingPlan(details);
                // attach the plan's sessions
                details.attachSessions(DataManager.getInstance().getLocationDao()
                        .querySessionsByPlan(db, details.getId(), plan.getStartDatetime()));

                // Example: with 8 weeks, current week 9 keeps the plan (8 < 8 is false), and week
                // 10 drops it (8 < 9).
                if ( details.getWeekCount() < plan.getCurrentWeek() - 1 )
                    plan = null;    // disregard this plan: it is already over
            }
        }

        return plan;
    }


    /**
     * REPLACE writes a new row, so columns not listed here, such as sync and deleted, take their
     * defaults. The row then matches getUnsynced through sync IS NULL.
     */
    public void save(SQLiteDatabase db, PlannedMovement plannedMovement) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", plannedMovement.getId());
        initialValues.put("user_id", plannedMovement.getUserId());
        initialValues.put("training_plan_id", plannedMovement.getTrainingPlanId());
        initialValues.put("training_plan_day_id", plannedMovement.getTrainingPlanDayId());
        initialValues.put("race_id", plannedMovement.getRaceId());
        initialValues.put("start_date_time", plannedMovement.getStartDatetime());
        initialValues.put("movement_type_enum", plannedMovement.getMovementTypeEnum().name());
        initialValues.put("updated", System.currentTimeMillis());

        db.replace("planned_movement", null, initialValues);
    }

    /**
     * Picks rows never sent (negative id), never synced, or changed after their last sync.
     */
    public PlannedMovement[] getUnsynced(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(
                buildSelectSql("planned_movement") + " WHERE id < 0 OR sync IS NULL OR updated > sync",
                new String[] { });
        try {
            return readAll(cursor, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * After the server assigns an id, swaps the client's negative id for it.
     */
    public void updateIdByClientId(SQLiteDatabase db, long newId, long clientId) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("id", newId);

        db.update("planned_movement", updateValues, "id =?", new String[] { String.valueOf(clientId) });
    }

    /**
     * Once sync is at least updated, the row no longer matches getUnsynced.
     */
    public void updateSync(SQLiteDatabase db, long id, long syncTime) {
        ContentValues updateValues = new ContentValues();

        updateValues.put("sync", syncTime);

        db.update("planned_movement", updateValues, "id =? ",
                new String[] { String.valueOf(id) });
    }

    /**
     * The array is sized by the row count, and moveToNext starts from before the first row, so
     * every slot is filled.
     */
    private PlannedMovement[] readAll(Cursor cursor, boolean clientData) {
        PlannedMovement[] plannedMovementList = new PlannedMovement[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            plannedMovementList[i] = readRow(cursor, clientData);
            i++;
        }

        return plannedMovementList;
    }

    /**
     * With clientData set, a positive id becomes the id, and zero or a negative id becomes the
     * client id. Null foreign ids are left unset on the object. valueOf throws if the stored type
     * name is not a constant of the enum.
     */
    private PlannedMovement readRow(Cursor cursor, boolean clientData) {
        PlannedMovement plannedMovement = new PlannedMovement();
        long id = cursor.getLong(cursor.getColumnIndex("id"));
        if ( clientData ) {
            if ( id > 0 )
                plannedMovement.setId(id);
            else
                plannedMovement.setClientId(id);
        }
        else
            plannedMovement.setId(id);
        plannedMovement.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
        if ( !cursor.isNull(cursor.getColumnIndex("training_plan_id"))) {
            plannedMovement.setTrainingPlanId(cursor.getLong(cursor.getColumnIndex("training_plan_id")));
        }
        if ( !cursor.isNull(cursor.getColumnIndex("training_plan_day_id"))) {
            plannedMovement.setTrainingPlanDayId(cursor.getLong(cursor.getColumnIndex("training_plan_day_id")));
        }
        if ( !cursor.isNull(cursor.getColumnIndex("race_id"))) {
            plannedMovement.setRaceId(cursor.getLong(cursor.getColumnIndex("race_id")));
        }
        plannedMovement.setStartDatetime(cursor.getLong(cursor.getColumnIndex("start_date_time")));
        plannedMovement.setMovementTypeEnum(PlannedMovement.MovementTypeEnumEnum.valueOf(
                cursor.getString(cursor.getColumnIndex("movement_type_enum")) ));

        return plannedMovement;
    }

    /**
     * Returns the ids of rows soft-deleted by markTrainingPlansDeleted, which marks only positive
     * ids.
     */
    public List<Long> getDeletedIds(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(buildSelectSql("planned_movement") + " WHERE deleted =1", new String[] {});
        PlannedMovement[] deleted;
        try {
            deleted = readAll(cursor, false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        List<Long> ids = new ArrayList<>();
        for ( PlannedMovement plan : deleted ) {
            ids.add(plan.getId());
        }
        return ids;
    }

    public void deleteById(SQLiteDatabase db, Long id) {
        deleteRow(db, "planned_movement", "id", id);
    }

    /**
     * If marking throws, setTransactionSuccessful is skipped, so endTransaction rolls back and
     * false is returned.
     */
    public boolean clearTrainingPlans() {
        SQLiteDatabase db = databaseManager.openDatabase();

        db.beginTransaction();
        try {
            markTrainingPlansDeleted(db);

            db.setTransactionSuccessful();
            return true;
        }
        catch (Exception e) {
            AppLogger.logException(e);
            return false;
        }
        finally {
            db.endTransaction();
            databaseManager.closeDatabase();
        }
    }

    /**
     * Synced plans are kept with deleted set to 1, so getDeletedIds can report them. Client-only
     * plans are removed at once, since they only exist locally. Rows with id 0 are not touched.
     * Both statements are limited to the active user.
     */
    public void markTrainingPlansDeleted(SQLiteDatabase db) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("deleted", 1);

        // mark synced training plans as deleted to track that they should be deleted
        db.update("planned_movement", updateValues,"movement_type_enum=? AND id > 0 AND user_id = ?",
                new String[] {
                        PlannedMovement.MovementTypeEnumEnum.TRAININGPLAN.name(),
                        String.valueOf(UserManager.getInstance().getActiveUser().getUserId())
                });

        // remove unsynced in a single statement
        db.delete("planned_movement", "movement_type_enum=? AND id < 0 AND user_id = ?",
                new String[] {
                        PlannedMovement.MovementTypeEnumEnum.TRAININGPLAN.name(),
                        String.valueOf(UserManager.getInstance().getActiveUser().getUserId())
                });
    }

    /**
     * Old plans are marked and the new plan is saved in one transaction, so a failure in either
     * step leaves the old plans as they were.
     */
    public boolean replaceTrainingPlan(PlannedMovement plannedMovement) {
        SQLiteDatabase db = databaseManager.openDatabase();

        db.beginTransaction();
        try {
            markTrainingPlansDeleted(db);

            save(db, plannedMovement);

            db.setTransactionSuccessful();
            return true;
        }
        catch (Exception e) {
            AppLogger.logException(e);
            return false;
        }
        finally {
            db.endTransaction();
            databaseManager.closeDatabase();
        }
    }
}
