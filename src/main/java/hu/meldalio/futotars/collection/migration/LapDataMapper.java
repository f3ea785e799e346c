/*
 * Turns the legacy lap rows of one workout into lap records for the new store, each linked to the
 * workout's new session key. buildLaps reads the rows in time order and passes the previous row's
 * time and distance to readLap, which stores only the difference from that row.
 */
package hu.meldalio.futotars.collection.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class LapDataMapper {
    public List<ContentValues> buildLaps(SQLiteDatabase database, long rowId, long finishKey) {
        String query = "SELECT * FROM lap_data WHERE session_id = " + rowId + " ORDER BY time_in_seconds";
        List<ContentValues> laps = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Starting from zero makes the first lap cover everything up to its own row.
                long timeInSeconds = 0;
                float distance = 0;
                do {
                    LapRow lap = readLap(cursor, finishKey, timeInSeconds, distance);
                    laps.add(lap.values);
                    timeInSeconds = lap.timeInSeconds;
                    distance = lap.distance;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return laps;
    }

    private LapRow readLap(Cursor cursor, long finishKey, long lastTimeInSeconds, float lastDistance) {
        LapRow row = new LapRow();
        ContentValues lapValues = new ContentValues();
        lapValues.put("training_session_id", finishKey);
        long startTimeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        lapValues.put("start", startTimeStamp);
        row.timeInSeconds = cursor.getLong(cursor.getColumnIndex("time_in_seconds"));
        // The row values are treated as running totals, so each lap is the difference from the
        // previous row; rows at 60 s/200 m and 130 s/450 m give laps of 60000 ms/200 m and 70000
        // ms/250 m, the second ending 70000 ms after its timestamp.
        long totalTime = row.timeInSeconds - lastTimeInSeconds;
        lapValues.put("total_time", totalTime * 1000);
        row.distance = cursor.getFloat(cursor.getColumnIndex("distance_in_meters"));
        float distance = row.distance - lastDistance;
        lapValues.put("distance", distance);
        lapValues.put("end", startTimeStamp + totalTime * 1000);
        lapValues.put("updated", System.currentTimeMillis());
        row.values = lapValues;
        return row;
    }

    /**
     * Carries a lap's values plus the raw totals that the next row subtracts.
     */
    private static final class LapRow {
        public ContentValues values;
        public long timeInSeconds;
        public float distance;
    }
}
