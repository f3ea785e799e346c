/*
 * Builds the location timeline of one legacy workout by merging its recorded positions with its
 * start, pause, resume and stop events. Both lists are read by the workout's legacy row id and
 * tagged with the new session key. They are then sorted together by timestamp, and each event is
 * given coordinates from a neighbouring entry, since event rows carry no position of their own.
 */
package hu.meldalio.futotars.collection.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimelineMapper {
    public List<ContentValues> buildTimeline(SQLiteDatabase database, long rowId, long finishKey) {
        List<ContentValues> points = new ArrayList<>();
        points.addAll(loadLocations(database, rowId, finishKey));
        points.addAll(loadSessionEvents(database, rowId, finishKey));
        // Collections.sort is stable, so when a location and an event share a timestamp, the
        // location stays first, as it was added first.
        Collections.sort(points, new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues pointA, ContentValues pointB) {
                return pointA.getAsLong("timestamp").compareTo(pointB.getAsLong("timestamp"));
            }
        });
        for (int i = 0; i < points.size(); i++) {
            ContentValues current = points.get(i);
            // Anything not tagged run, including an event with an unknown code, is treated as an
            // event.
            if (!current.getAsString("type").equals("run")) {
                // events take the position of a neighbouring entry
                ContentValues previous = (i == 0) && points.size() > 1 ? points.get(i + 1) : (i > 0 ? points.get(i - 1) : null);
                if (previous != null) {
                    current.put("latitude", previous.getAsDouble("latitude"));
                    current.put("longitude", previous.getAsDouble("longitude"));
                }
            }
        }
        return points;
    }

    private List<ContentValues> loadLocations(SQLiteDatabase database, long rowId, long finishKey) {
        String query = "SELECT * FROM location WHERE session_id = " + rowId + " ORDER BY timestamp";
        List<ContentValues> locations = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    locations.add(locationValues(cursor, finishKey));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return locations;
    }

    /**
     * rowKey is the new session key, and it is written into every event.
     */
    private List<ContentValues> loadSessionEvents(SQLiteDatabase database, long rowId, long rowKey) {
        String query = "SELECT * FROM session_event WHERE session_id = " + rowId + " ORDER BY timestamp";
        List<ContentValues> events = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    events.add(eventValues(cursor, rowKey));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return events;
    }

    private ContentValues locationValues(Cursor cursor, long trainingSessionId) {
        ContentValues locationValues = new ContentValues();
        locationValues.put("training_session_id", trainingSessionId);
        locationValues.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
        locationValues.put("latitude", cursor.getDouble(cursor.getColumnIndex("latitude")));
        locationValues.put("longitude", cursor.getDouble(cursor.getColumnIndex("longitude")));
        // The run tag marks real positions, the only entries that keep their own coordinates.
        locationValues.put("type", "run");
        locationValues.put("updated", System.currentTimeMillis());
        return locationValues;
    }

    private ContentValues eventValues(Cursor cursor, long sessionKey) {
        ContentValues values = new ContentValues();
        values.put("training_session_id", sessionKey);
        values.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
        values.put("type", eventTypeName(cursor.getInt(cursor.getColumnIndex("event"))));
        values.put("updated", System.currentTimeMillis());
        return values;
    }

    /**
     * Codes 0 to 3 map to named events; any other code yields an empty type, which still counts as
     * an event.
     */
    private String eventTypeName(int sessionEvent) {
        switch (sessionEvent) {
            case 0:
                return "start";
            case 1:
                return "pause";
            case 2:
                return "resume";
            case 3:
                return "stop";
            default:
                return "";
        }
    }
}
