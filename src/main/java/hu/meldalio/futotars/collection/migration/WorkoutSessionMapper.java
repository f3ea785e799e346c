/*
 * Reads the legacy workout rows of one user and turns each into the values of a new training
 * session. Each row also carries the legacy row id and the new session key that the lap and
 * timeline mappers need. Only rows without a workout_session_uuid are loaded. readWorkout copies
 * and renames columns, converts seconds to milliseconds, works out a missing start time and maps
 * the legacy workout type to a movement type.
 */
package hu.meldalio.futotars.collection.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.meldalio.futotars.collection.model.user.UserSession;
import hu.meldalio.futotarsbackend.model.TrainingSession;

import java.util.ArrayList;
import java.util.List;

public class WorkoutSessionMapper {
    public List<WorkoutRow> loadWorkouts(SQLiteDatabase database, String currentUserId, UserSession user) {
        String query = "SELECT * FROM workout_session WHERE user_id = ? AND workout_session_uuid IS NULL";
        List<WorkoutRow> workouts = new ArrayList<>();
        // The user id is bound as a parameter; every matching row becomes one WorkoutRow, and an
        // empty result gives an empty list.
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(currentUserId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    workouts.add(readWorkout(cursor, user));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return workouts;
    }

    private WorkoutRow readWorkout(Cursor cursor, UserSession user) {
        WorkoutRow row = new WorkoutRow();
        ContentValues values = new ContentValues();
        // the negated finish date serves as the session key
        long finishDate = cursor.getLong(cursor.getColumnIndex("finish_date"));
        // Example: a finish date of 1700 gives the key -1700, which is used as the session id and
        // as the training_session_id of its laps and points.
        row.finishKey = (long) -1 * finishDate;
        values.put("id", row.finishKey);
        values.put("user_id", user.getProfile().getId());
        values.put("sport_id", cursor.getInt(cursor.getColumnIndex("sport_type")));
        // A null manual_entry is stored as 0.
        values.put("is_manual_entry", cursor.isNull(cursor.getColumnIndex("manual_entry")) ? 0 : cursor.getInt(cursor.getColumnIndex("manual_entry")));
        long startTimestamp = cursor.getLong(cursor.getColumnIndex("start_date"));
        long totalTime = cursor.getLong(cursor.getColumnIndex("active_time_taken"));
        if (startTimestamp != 0) {
            values.put("started_on", cursor.getLong(cursor.getColumnIndex("start_date")));
        }
        else {
            // Without a start date, the start is worked back from the finish: a finish of 1000000
            // with 600 s of active time gives 400000.
            values.put("started_on", finishDate - totalTime * 1000);
        }
        values.put("completed_on", finishDate);
        values.put("start_lat", cursor.getDouble(cursor.getColumnIndex("start_lat")));
        values.put("start_long", cursor.getDouble(cursor.getColumnIndex("start_lng")));
        // Optional links and the comment are stored only when present, so they stay absent rather
        // than becoming zero or empty.
        if (!cursor.isNull(cursor.getColumnIndex("workout_day_uuid"))) {
            values.put("training_plan_day_id", cursor.getLong(cursor.getColumnIndex("workout_day_uuid")));
        }

        if (!cursor.isNull(cursor.getColumnIndex("contest_uuid"))) {
            values.put("race_id", cursor.getLong(cursor.getColumnIndex("contest_uuid")));
        }
        values.put("movement_type_enum", movementTypeOf(cursor.getInt(cursor.getColumnIndex("workout_type"))).name());
        values.put("distance", cursor.getFloat(cursor.getColumnIndex("distance_taken")));
        // Active time is kept in seconds in the legacy row and stored in milliseconds.
        values.put("total_time", totalTime * 1000);
        values.put("avg_speed", cursor.getFloat(cursor.getColumnIndex("avg_speed")));
        values.put("max_speed", cursor.getFloat(cursor.getColumnIndex("max_speed")));
        values.put("calories", cursor.getFloat(cursor.getColumnIndex("calories_burned")));
        //user comment
        if (!cursor.isNull(cursor.getColumnIndex("remark"))) {
            values.put("user_comment", cursor.getString(cursor.getColumnIndex("remark")));
        }

        values.put("updated", System.currentTimeMillis());
        if (!cursor.isNull(cursor.getColumnIndex("locally_deleted"))) {
            // deleted is set only when the legacy row has a value for it.
            values.put("deleted", cursor.getInt(cursor.getColumnIndex("locally_deleted")));
        }
        row.values = values;
        // _id is the legacy key that lap and timeline rows refer to through session_id.
        row.rowId = cursor.getLong(cursor.getColumnIndex("_id"));

        return row;
    }

    /**
     * Legacy codes 1 to 5 map to movement types; any other code falls back to FREETRAINING, the
     * same as code 1.
     */
    private TrainingSession.MovementTypeEnumEnum movementTypeOf(int workoutLegacyType) {
        switch (workoutLegacyType) {
            case 1:
                return TrainingSession.MovementTypeEnumEnum.FREETRAINING;
            case 2:
                return TrainingSession.MovementTypeEnumEnum.CUSTOMTRAINING;
            case 3:
                return TrainingSession.MovementTypeEnumEnum.TRAINING;
            case 4:
                return TrainingSession.MovementTypeEnumEnum.RACE;
            case 5:
                return TrainingSession.MovementTypeEnumEnum.FREERACE;
            default:
                return TrainingSession.MovementTypeEnumEnum.FREETRAINING;
        }
    }

    public static final class WorkoutRow {
        public ContentValues values;
        public long rowId;
        public long finishKey;
    }
}
