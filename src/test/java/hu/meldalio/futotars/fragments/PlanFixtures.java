/*
 * Seeds the database with two sport unit types, two plans, two days of plan 9020 and two units of
 * day 9201, all written through one database handle that is opened once and closed at the end. The
 * types must match the ids the units refer to, and days and units carry their parent ids
 * explicitly, so the insert order only follows the hierarchy. Tests call seed before the screen
 * under test reads the data.
 */
package hu.meldalio.futotars.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotarsbackend.model.SportUnitType;
import hu.meldalio.futotarsbackend.model.TrainingPlan;
import hu.meldalio.futotarsbackend.model.TrainingPlanDay;
import hu.meldalio.futotarsbackend.model.TrainingPlanDayUnit;

/** Stores, in the app database that BaseApplication opened, plan 9020 (INTERMEDIATE, 2 days: 9201 with a slow run and a rest unit, 9202) and plan 9021 (INTERMEDIATE), on ids the stub backend's seed does not use. */
public class PlanFixtures {
    /**
     * Returns the application context so callers can use it directly; every write goes through the
     * same db handle, which is closed again before returning.
     */
    public static Context seed() {
        Context context = AppContext.getInstance().getContext();
        DataManager dm = DataManager.getInstance();
        SQLiteDatabase db = dm.openDatabase();
        // Types 1 and 3 are the ones the units below point at: type 3 for the timed unit and type
        // 1 for the distance unit.
        unitType(dm, db, 1L, "pihenő");
        unitType(dm, db, 3L, "lassú futás");
        // The bound is inclusive, so exactly two plans, named "Terv 9020" and "Terv 9021", are
        // written, both with training plan type 1.
        for (long id = 9020; id <= 9021; id++) {
            TrainingPlan plan = new TrainingPlan();
            plan.setId(id);
            plan.setTrainingPlanTypeId(1L);
            plan.setTrainingPlanLevelEnum(TrainingPlan.TrainingPlanLevelEnumEnum.INTERMEDIATE);
            plan.setName("Terv " + id);
            dm.getStatsDao().savePlan(db, plan);
        }
        // Day ids are 9200 plus the position, giving 9201 and 9202; both belong to plan 9020 and
        // neither is a rest day.
        for (int position = 1; position <= 2; position++) {
            TrainingPlanDay day = new TrainingPlanDay();
            day.setId(9200L + position);
            day.setTrainingPlanId(9020L);
            day.setPosition(position);
            day.setIsRestDay(false);
            day.setInstructions("Fuss lazán");
            dm.getStatsDao().saveDay(db, day);
        }
        // Each unit sets exactly one measure: 92001 runs for 600 seconds with no distance, and
        // 92002 covers 1500 metres with no time.
        unit(dm, db, 92001L, 3L, 1, 600, null);
        unit(dm, db, 92002L, 1L, 2, null, 1500);
        dm.closeDatabase();
        return context;
    }

    private static void unitType(DataManager dm, SQLiteDatabase db, long id, String name) {
        SportUnitType type = new SportUnitType();
        type.setId(id);
        type.setSportId(1L);
        type.setName(name);
        dm.getPlanDao().saveSportUnitType(db, type);
    }

    /**
     * Every unit made here is attached to day 9201; seconds and meters are boxed so that either of
     * them can be left null.
     */
    private static void unit(DataManager dm, SQLiteDatabase db, long id, long typeId, int position, Integer seconds, Integer meters) {
        TrainingPlanDayUnit unit = new TrainingPlanDayUnit();
        unit.setId(id);
        unit.setTrainingPlanDayId(9201L);
        unit.setSportUnitTypeId(typeId);
        unit.setPosition(position);
        unit.setNumSeconds(seconds);
        unit.setNumMeters(meters);
        dm.getStatsDao().saveUnit(db, unit);
    }
}
