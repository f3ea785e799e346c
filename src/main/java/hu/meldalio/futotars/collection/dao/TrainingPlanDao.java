/*
 * Reads and writes training plans, plan types, plan days and per-day units in a local SQLite
 * database, turning cursor rows into backend model objects and back. Most public find/get methods
 * open the database through databaseManager, hand the open handle to a matching query method and
 * close it again. The query and save methods take a handle, so callers that already hold one, for
 * example inside a transaction, can use them directly. A plan's days are loaded in position order
 * when the plan is loaded, while units and their sport unit type are loaded per day on request.
 * queryWeekNumbers numbers the non-rest days within seven-day weeks.
 */
package hu.meldalio.futotars.collection.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LongSparseArray;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDayDetails;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanDetails;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanUnit;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotarsbackend.model.SportUnitType;
import hu.meldalio.futotarsbackend.model.TrainingPlan;
import hu.meldalio.futotarsbackend.model.TrainingPlan.TrainingPlanLevelEnumEnum;
import hu.meldalio.futotarsbackend.model.TrainingPlanDay;
import hu.meldalio.futotarsbackend.model.TrainingPlanDayUnit;
import hu.meldalio.futotarsbackend.model.TrainingPlanType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrainingPlanDao extends BaseDao {

    /**
     * Filled once in the static block with every level constant, keyed by name(). savePlan stores
     * a level as its name() and readPlan turns it back through this map, so a stored string that
     * matches no constant reads back as a null level.
     */
    public static final Map<String, TrainingPlanLevelEnumEnum> levelByName = new HashMap<String, TrainingPlanLevelEnumEnum>();

    static {
        for (final TrainingPlanLevelEnumEnum e : TrainingPlanLevelEnumEnum.values()) {
            levelByName.put(e.name(), e);
        }
    }

    public TrainingPlan[] findPlansByLevel(final TrainingPlanLevelEnumEnum level) {
        final SQLiteDatabase db = databaseManager.openDatabase();
        try {
            return queryPlansByLevel(db, level);
        } finally {
            databaseManager.closeDatabase();
        }
    }
    /**
     * Asking for NOTRAINING or EASY returns plans of both levels through one IN query, while any
     * other level matches exactly. For the exact-match branch, level must be non-null because
     * name() is called on it.
     */
    public TrainingPlan[] queryPlansByLevel(final SQLiteDatabase db, final TrainingPlanLevelEnumEnum level) {
        final String in;
        final String[] levels;
        if (TrainingPlanLevelEnumEnum.NOTRAINING.equals(level) || TrainingPlanLevelEnumEnum.EASY.equals(level)) {
            // combined query for notraining - easy
            in = " IN (?, ?)";
            levels = new String[]{
                    TrainingPlanLevelEnumEnum.NOTRAINING.name(),
                    TrainingPlanLevelEnumEnum.EASY.name()
            };
        } else {
            in = "=?";
            levels = new String[]{level.name()};
        }
        // The level values are bound through placeholders appended as a WHERE clause, not
        // concatenated into the SQL text.
        final String query = buildSelectSql("training_plan") +
                " WHERE training_plan_level_enum" + in;
        final Cursor cursor = db.rawQuery(query, levels);
        TrainingPlan[] trainingPlans = null;
        if (cursor != null) {
            // The array is sized from the row count, so each row fills exactly one slot. A null
            // cursor makes the method return null, and a query with no matches returns an empty
            // array.
            trainingPlans = new TrainingPlan[cursor.getCount()];
            int planIndex = 0;
            while (cursor.moveToNext()) {
                final TrainingPlan trainingPlan = readPlan(cursor);
                trainingPlans[planIndex++] = trainingPlan;
            }
            cursor.close();
        }
        return trainingPlans;
    }

    /**
     * Loads the plan together with its ordered days in one open/close cycle, and returns null when
     * no plan row has this id.
     */
    public TrainingPlanDetails findPlanById(final long id) {
        final SQLiteDatabase db = databaseManager.openDatabase();
        final TrainingPlanDetails planById = queryPlanById(db, id);
        databaseManager.closeDatabase();
        return planById;
    }

    public TrainingPlanDayDetails findPlanDayById(final long id) {
        final SQLiteDatabase db = databaseManager.openDatabase();
        final TrainingPlanDayDetails planDayById = queryPlanDayById(db, id);
        databaseManager.closeDatabase();
        return planDayById;
    }
    /**
     * Returns the wrapped day or null when no row matches. Unlike queryDaysByPlan, no level is set
     * on the result here.
     */
    public TrainingPlanDayDetails queryPlanDayById(final SQLiteDatabase db, final long id) {
        final Cursor cursor = queryRow(db, "training_plan_day", "id", id);
        TrainingPlanDayDetails details = null;
        if (cursor.moveToFirst()) {
            details = new TrainingPlanDayDetails(readDay(cursor));
        }
        cursor.close();
        return details;
    }

    public TrainingPlanUnit findPlanDayUnitById(final long id) {
        final SQLiteDatabase db = databaseManager.openDatabase();
        final TrainingPlanUnit planDayUnitById = queryPlanDayUnitById(db, id);
        databaseManager.closeDatabase();
        return planDayUnitById;
    }
    /**
     * Returns the wrapped unit or null. The sport unit type is not filled in here, unlike in
     * queryUnitsByDay.
     */
    public TrainingPlanUnit queryPlanDayUnitById(final SQLiteDatabase db, final long id) {
        final Cursor cursor = queryRow(db, "training_plan_day_unit", "id", id);
        TrainingPlanUnit unit = null;
        if (cursor.moveToFirst()) {
            unit = new TrainingPlanUnit(readUnit(cursor));
        }
        cursor.close();
        return unit;
    }

    /**
     * The plan cursor is closed in finally even if loading the days fails. The days are read
     * through the same handle while this cursor is still open.
     */
    public TrainingPlanDetails queryPlanById(final SQLiteDatabase db, final long id) {
        final Cursor cursor = queryRow(db, "training_plan", "id", id);
        TrainingPlanDetails details = null;
        try {
            if (cursor.moveToFirst()) {
                final TrainingPlan trainingPlan = readPlan(cursor);
                details = new TrainingPlanDetails(trainingPlan);
                final List<TrainingPlanDayDetails> trainingPlanDayDetailses = queryDaysByPlan(db, details);
                details.setDays(trainingPlanDayDetailses);
            }
        } finally {
            cursor.close();
        }
        return details;
    }

    public List<TrainingPlanDayDetails> findDaysByPlan(final TrainingPlanDetails plan) {
        final SQLiteDatabase db = databaseManager.openDatabase();
        final List<TrainingPlanDayDetails> daysByPlan = queryDaysByPlan(db, plan);
        databaseManager.closeDatabase();
        return daysByPlan;
    }
    /**
     * Days come back in position order. Each day is given its plan's level, because readDay reads
     * no level from the day row.
     */
    private List<TrainingPlanDayDetails> queryDaysByPlan(final SQLiteDatabase db, final TrainingPlanDetails plan) {
        List<TrainingPlanDayDetails> dayDetailses = new ArrayList<>();
        final String orderBy = "position";
        final String query = "SELECT * FROM training_plan_day WHERE training_plan_id =? ORDER BY " + orderBy;
        final Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(plan.getId())});
        while (cursor.moveToNext()) {
            final TrainingPlanDayDetails details = new TrainingPlanDayDetails(readDay(cursor));
            details.setLevel(plan.getTrainingPlanLevelEnum());
            dayDetailses.add(details);
        }
        cursor.close();
        return dayDetailses;
    }

    /**
     * The active user's session done on this plan day (not deleted), or null when there is none.
     */
    public SessionTracker getSession(final long planDayId) {
        final SQLiteDatabase db = databaseManager.openDatabase();
        try {
            // Only the first matching row is used: the session must belong to the active user and
            // must not be marked deleted.
            final Cursor cursor = db.rawQuery("SELECT id FROM training_session WHERE training_plan_day_id =? AND user_id =? AND deleted IS NULL",
                    new String[]{String.valueOf(planDayId), String.valueOf(UserManager.getInstance().getActiveUser().getUserId())});
            final Long sessionId = cursor.moveToFirst() ? cursor.getLong(0) : null;
            cursor.close();
            // The session is loaded through the location DAO with the same open handle, before the
            // finally block closes the database.
            return sessionId == null ? null : DataManager.getInstance().getLocationDao().loadSession(db, sessionId);
        } finally {
            databaseManager.closeDatabase();
        }
    }

    public List<TrainingPlanUnit> findUnitsByDay(final long dayId) {
        final SQLiteDatabase db = databaseManager.openDatabase();
        final List<TrainingPlanUnit> unitsByDay = queryUnitsByDay(db, dayId);
        databaseManager.closeDatabase();
        return unitsByDay;
    }
    /**
     * Units come back in position order. Each row triggers one more lookup for its sport unit
     * type, which stays null when no sport_unit_type row has that id.
     */
    public List<TrainingPlanUnit> queryUnitsByDay(final SQLiteDatabase db, final long dayId) {
        final List<TrainingPlanUnit> units = new ArrayList<>();
        final String orderBy = "position";
        final String query = "SELECT * FROM training_plan_day_unit WHERE training_plan_day_id =? ORDER BY " + orderBy;
        final Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(dayId)});
        while (cursor.moveToNext()) {
            final TrainingPlanUnit unit = new TrainingPlanUnit(readUnit(cursor));
            unit.setSportUnitType(querySportUnitType(db, unit.getSportUnitTypeId()));
            units.add(unit);
        }
        cursor.close();
        return units;
    }

    private SportUnitType querySportUnitType(final SQLiteDatabase db, final long unitTypeId) {
        final Cursor cursor = queryRow(db, "sport_unit_type", "id", unitTypeId);
        SportUnitType type = null;
        if (cursor.moveToFirst()) {
            type = new SportUnitType();
            // todo - use sportUnitType DAO to extract this
            type.setId(cursor.getLong(cursor.getColumnIndex("id")));
            type.setName(cursor.getString(cursor.getColumnIndex("name")));
            type.setSportId(cursor.getLong(cursor.getColumnIndex("sport_id")));
        }
        cursor.close();
        return type;
    }

    /**
     * db.replace inserts the row or, when the row conflicts with an existing one on a unique key,
     * removes that row and inserts this one, so every listed column is rewritten. The plan's level
     * must be non-null, and it is stored by name so that levelByName can read it back. The sync
     * column is stamped with the current time on every save.
     */
    public void savePlan(final SQLiteDatabase db, final TrainingPlan plan) {
        final ContentValues cv = new ContentValues();
        cv.put("id", plan.getId());
        cv.put("training_plan_type_id", plan.getTrainingPlanTypeId());
        cv.put("training_plan_level_enum", plan.getTrainingPlanLevelEnum().name());
        cv.put("name", plan.getName());
        cv.put("goal", plan.getGoal());
        cv.put("sync", System.currentTimeMillis());
        db.replace("training_plan", null, cv);
    }

    public void saveType(final SQLiteDatabase db, final TrainingPlanType type) {
        final ContentValues cv = new ContentValues();
        cv.put("id", type.getId());
        cv.put("sport_id", type.getSportId());
        cv.put("position", type.getPosition());
        cv.put("name", type.getName());
        cv.put("keyword", type.getKeyword());
        cv.put("sync", System.currentTimeMillis());
        db.replace("training_plan_type", null, cv);
    }

    public void saveDay(final SQLiteDatabase db, final TrainingPlanDay planDay) {
        final ContentValues cv = new ContentValues();
        cv.put("id", planDay.getId());
        cv.put("training_plan_id", planDay.getTrainingPlanId());
        cv.put("position", planDay.getPosition());
        // The Boolean is stored as 1 or 0, and readDay turns it back into a boolean by testing for
        // non-zero.
        cv.put("is_rest_day", planDay.getIsRestDay());
        cv.put("instructions", planDay.getInstructions());
        cv.put("sync", System.currentTimeMillis());
        db.replace("training_plan_day", null, cv);
    }

    public void saveUnit(final SQLiteDatabase db, final TrainingPlanDayUnit unit) {
        final ContentValues cv = new ContentValues();
        cv.put("id", unit.getId());
        cv.put("training_plan_day_id", unit.getTrainingPlanDayId());
        cv.put("sport_unit_type_id", unit.getSportUnitTypeId());
        cv.put("position", unit.getPosition());
        cv.put("num_seconds", unit.getNumSeconds());
        cv.put("num_meters", unit.getNumMeters());
        cv.put("sync", System.currentTimeMillis());
        db.replace("training_plan_day_unit", null, cv);
    }

    /**
     * Each delete method removes a single row of its table, matched by id, through
     * BaseDao.deleteRow.
     */
    public void deletePlan(final SQLiteDatabase db, final Long id) {
        deleteRow(db, "training_plan", "id", id);
    }

    public void deleteType(final SQLiteDatabase db, final Long id) {
        deleteRow(db, "training_plan_type", "id", id);
    }

    public void deleteDay(final SQLiteDatabase db, final Long id) {
        deleteRow(db, "training_plan_day", "id", id);
    }

    public void deleteUnit(final SQLiteDatabase db, final Long id) {
        deleteRow(db, "training_plan_day_unit", "id", id);
    }

    /**
     * Columns are found by name, so the column order of the SELECT does not matter. The level
     * string goes through levelByName.
     */
    private TrainingPlan readPlan(final Cursor cursor) {
        final TrainingPlan plan = new TrainingPlan();
        plan.setId(cursor.getLong(cursor.getColumnIndex("id")));
        plan.setTrainingPlanTypeId(cursor.getLong(cursor.getColumnIndex("training_plan_type_id")));
        plan.setTrainingPlanLevelEnum(levelByName.get(cursor.getString(cursor.getColumnIndex("training_plan_level_enum"))));
        plan.setName(cursor.getString(cursor.getColumnIndex("name")));
        plan.setGoal(cursor.getString(cursor.getColumnIndex("goal")));
        return plan;
    }

    private TrainingPlanDay readDay(final Cursor cursor) {
        final TrainingPlanDay day = new TrainingPlanDay();
        day.setId(cursor.getLong(cursor.getColumnIndex("id")));
        day.setInstructions(cursor.getString(cursor.getColumnIndex("instructions")));
        day.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
        day.setIsRestDay(cursor.getInt(cursor.getColumnIndex("is_rest_day")) != 0);
        day.setTrainingPlanId(cursor.getLong(cursor.getColumnIndex("training_plan_id")));
        return day;
    }

    private TrainingPlanDayUnit readUnit(final Cursor cursor) {
        final TrainingPlanDayUnit unit = new TrainingPlanDayUnit();
        unit.setId(cursor.getLong(cursor.getColumnIndex("id")));
        unit.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
        unit.setNumMeters(cursor.getInt(cursor.getColumnIndex("num_meters")));
        unit.setNumSeconds(cursor.getInt(cursor.getColumnIndex("num_seconds")));

        unit.setTrainingPlanDayId(cursor.getLong(cursor.getColumnIndex("training_plan_day_id")));
        unit.setSportUnitTypeId(cursor.getLong(cursor.getColumnIndex("sport_unit_type_id")));
        return unit;
    }

    public LongSparseArray<Integer> getWeekNumbers(final long planId) {
        final SQLiteDatabase db = databaseManager.openDatabase();
        final LongSparseArray<Integer> weekNumbers = queryWeekNumbers(db, planId);
        databaseManager.closeDatabase();
        return weekNumbers;
    }

    // maps the id of each non-rest day to its running number within its week
    public LongSparseArray<Integer> queryWeekNumbers(final SQLiteDatabase db, final long planId) {
        final LongSparseArray<Integer> weekNumbers = new LongSparseArray<>();
        int realDayNumber;
        boolean isRestDay;
        int weekNumber = 0;
        int dayNumber = 1;

        final String query = "SELECT id, position, is_rest_day FROM training_plan_day" +
                " WHERE training_plan_id =?" +
                " ORDER BY position";
        final Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(planId)});

        while (cursor.moveToNext()) {
            realDayNumber = cursor.getInt(cursor.getColumnIndex("position"));
            isRestDay = (cursor.getInt(cursor.getColumnIndex("is_rest_day")) != 0);
            // The F literal forces float division; integer division would round down before ceil
            // could round up.
            final int dayWeek = (int) Math.ceil(realDayNumber / 7F);
            if (!(isRestDay)) {
                if (weekNumber != dayWeek) {
                    weekNumber = dayWeek;
                    dayNumber = 1;
                } else {
                    dayNumber++;
                }
                weekNumbers.put(cursor.getLong(cursor.getColumnIndex("id")), dayNumber);
            }
        }

        cursor.close();
        return weekNumbers;
    }
}
