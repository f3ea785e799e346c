/*
 * Stores races and answers read queries: upcoming races, races in a date range, races written
 * since a time, one race by id, and race counts per month. Each get method opens the database
 * through DataManager, delegates to the matching query method and closes it. The query methods run
 * on a database the caller already holds. start_date is in milliseconds, as the division by 1000
 * in the monthly query shows.
 */
package hu.meldalio.futotars.collection.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import hu.meldalio.futotars.collection.model.FeedItem;
import hu.meldalio.futotars.collection.model.RaceItem;
import hu.meldalio.futotarsbackend.model.Race;

import java.util.ArrayList;
import java.util.List;

public class RaceDao extends BaseDao {
    public void save(SQLiteDatabase db, Race race) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", race.getId());
        initialValues.put("sport_id", race.getSportId());
        initialValues.put("start_date", race.getStartDate());
        initialValues.put("end_date", race.getEndDate());
        // The boolean is unboxed and stored as 1 or 0; readRace maps 1 back to true.
        initialValues.put("is_supported", (race.getIsSupported() ? 1 : 0));
        initialValues.put("name", race.getName());
        initialValues.put("subtitle", race.getSubtitle());
        initialValues.put("details", race.getDetails());
        initialValues.put("link", race.getLink());
        initialValues.put("highlighted_description", race.getHighlightedDescription());
        // sync is the local write time, which queryRacesSyncedAfter filters on.
        initialValues.put("sync", System.currentTimeMillis());

        db.replace("race", null, initialValues);
    }

    public void deleteById(SQLiteDatabase db, Long raceId) {
        deleteRow(db, "race", "id", raceId);
    }
    
    
    public List<Pair<Long, Integer>> getRaceCountsByMonth() {
        SQLiteDatabase db = databaseManager.openDatabase();
        List<Pair<Long, Integer>> raceCounts = queryRaceCountsByMonth(db);
        databaseManager.closeDatabase();
        return raceCounts;
    }

    public List<Pair<Long, Integer>> queryRaceCountsByMonth(SQLiteDatabase db) {
        // Groups by calendar month in UTC ('unixepoch' without 'localtime'). Each pair holds the
        // earliest start_date in that month and the race count, sorted by that start_date.
        // Example: races on 3 March, 20 March and 5 April give (3 March ms, 2) and (5 April ms,
        // 1).
        Cursor cursor = db.rawQuery(
                "SELECT MIN(start_date) as month_ms, COUNT(id) as num FROM race GROUP BY " +
                        "strftime('%Y-%m', start_date / 1000, 'unixepoch') " +
                        " ORDER BY 1",
                new String[] { });

        List<Pair<Long, Integer>> statistics = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            statistics.add(new Pair<>(
                    cursor.getLong(0),
                    cursor.getInt(1)
            ));
        }

        cursor.close();

        return statistics;
    }

    public List<RaceItem> getUpcomingRaces(long startDate, int limit) {
        SQLiteDatabase db = databaseManager.openDatabase();
        List<RaceItem> races = queryUpcomingRaces(startDate, limit, db);
        databaseManager.closeDatabase();
        return races;
    }

    public List<RaceItem> queryUpcomingRaces(long startDate, int limit, SQLiteDatabase db) {
        // startDate is inclusive. A limit of zero or less adds no LIMIT clause, so all later races
        // are returned.
        Cursor cursor = db.rawQuery(
                buildSelectSql("race") +
                    " WHERE " + "start_date" + " >= ?  ORDER BY " + "start_date" + " ASC " +
                        (limit > 0 ? "LIMIT " + limit : ""),
                new String[] { String.valueOf(startDate) });

        List<RaceItem> races = new ArrayList<>(cursor.getCount());

        while (cursor.moveToNext()) {
            races.add(readRace(cursor));
        }

        cursor.close();

        return races;
    }

    public List<FeedItem> getRacesSyncedAfter(long syncTime) {
        SQLiteDatabase db = databaseManager.openDatabase();
        List<FeedItem> races = queryRacesSyncedAfter(db, syncTime);
        databaseManager.closeDatabase();
        return races;
    }

    public List<FeedItem> queryRacesSyncedAfter(SQLiteDatabase db, long syncTime) {
        // Strictly after syncTime: a race written in the same millisecond is not returned.
        Cursor cursor = db.rawQuery(
                buildSelectSql("race") +
                        " WHERE " + "sync" + " > ?  ORDER BY " + "start_date" + " ASC",
                new String[] { String.valueOf(syncTime) });

        return readRaces(cursor);
    }

    public List<FeedItem> getRacesBetween(long startDate, long endDate) {
        SQLiteDatabase db = databaseManager.openDatabase();
        List<FeedItem> races = queryRacesBetween(startDate, endDate, db);
        databaseManager.closeDatabase();
        return races;
    }

    public List<FeedItem> queryRacesBetween(long startDate, long endDate, SQLiteDatabase db) {
        // Half-open range: start_date equal to endDate is excluded.
        Cursor cursor = db.rawQuery(
                buildSelectSql("race") +
                        " WHERE " + "start_date" + " >= ?  AND " + "start_date" + " < ? " +
                        " ORDER BY " + "start_date" + " ASC",
                new String[] { String.valueOf(startDate), String.valueOf(endDate) });

        return readRaces(cursor);
    }

    /**
     * Closes the cursor after reading. The RaceItem results are returned as FeedItem, so RaceItem
     * is a FeedItem.
     */
    private List<FeedItem> readRaces(Cursor cursor) {
        List<FeedItem> races = new ArrayList<>(cursor.getCount());

        while (cursor.moveToNext()) {
            races.add(readRace(cursor));
        }

        cursor.close();

        return races;
    }

    public RaceItem getRace(long raceId) {
        SQLiteDatabase db = databaseManager.openDatabase();
        RaceItem raceItem = queryRace(db, raceId);
        databaseManager.closeDatabase();
        return raceItem;
    }

    /**
     * Returns null when no race has this id.
     */
    public RaceItem queryRace(SQLiteDatabase db, long raceId) {
        RaceItem result = null;
        Cursor cursor = queryRow(db, "race", "id", raceId);

        if ( cursor != null && cursor.moveToFirst() ) {
            result = readRace(cursor);
        }

        if ( cursor != null ) {
            cursor.close();
        }

        return result;
    }

    private RaceItem readRace(Cursor cursor) {
        RaceItem race = new RaceItem();
        race.setId(cursor.getLong(cursor.getColumnIndex("id")));
        race.setStartDate(cursor.getLong(cursor.getColumnIndex("start_date")));
        race.setEndDate(cursor.getLong(cursor.getColumnIndex("end_date")));
        race.setIsSupported(cursor.getInt(cursor.getColumnIndex("is_supported")) == 1);
        race.setName(cursor.getString(cursor.getColumnIndex("name")));
        race.setSubtitle(cursor.getString(cursor.getColumnIndex("subtitle")));
        race.setDetails(cursor.getString(cursor.getColumnIndex("details")));
        race.setLink(cursor.getString(cursor.getColumnIndex("link")));
        race.setHighlightedDescription(cursor.getString(cursor.getColumnIndex("highlighted_description")));
        // Priority is filled from the sync column, the local write time. sport_id is not read
        // back.
        race.setPriority(cursor.getLong(cursor.getColumnIndex("sync")));

        return race;
    }
}
