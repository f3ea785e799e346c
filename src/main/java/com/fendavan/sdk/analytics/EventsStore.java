package com.fendavan.sdk.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores key/value entries of events in an internal database.
 */
public class EventsStore extends SQLiteOpenHelper {

    // Table and column names
    private static final String TABLE_NAME = "event";
    private static final String _ID = "id";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    /**
     * Ids are AUTOINCREMENT, so ascending id returns values in insertion order.
     */
    private static final String ORDER_BY = _ID + " ASC";

    /**
     * getValue reads column index 2, so VALUE must stay third in this array.
     */
    private static final String[] COLUMNS = { _ID, KEY, VALUE };

    // Database name and version
    private static final String DATABASE_NAME = "events.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The lock is static, so all EventsStore instances share it and only one database operation
     * runs at a time across them.
     */
    private static final Object sDatabaseSync = new Object();

    public EventsStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Create database
    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is NOT NULL, so an entry with a null key is not stored. addEntry ignores the
        // failure.
        String cmd = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY + " TEXT NOT NULL, "
                + VALUE + " TEXT"
                + ");";
        db.execSQL(cmd);
    }

    // Upgrade database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema version change discards every stored entry.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     *  Deletes all data from this database.
     */
    public void clearAllData() {
        synchronized (sDatabaseSync) {
            // Each operation opens and closes its own connection, and exceptions are swallowed, so
            // a failed delete leaves the data unchanged and reports nothing.
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.delete(TABLE_NAME, null, null);
            } catch (Exception ex) {
            } finally {
                db.close();
            }
        }
    }

    /**
     * Deletes all entries of given key.
     *
     * @param key A key
     */
    public void clearKey(String key) {
        String selection = KEY + "=?";
        synchronized (sDatabaseSync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.delete(TABLE_NAME, selection, new String[] { key });
            } catch (Exception ex) {
            } finally {
                db.close();
            }
        }
    }

    /**
     * Removes entry
     *
     * @param key A key
     * @param value A value
     */
    public void removeEntry(String key, String value) {
        // Removes every row matching both key and value, not just one of them.
        String selection = KEY + "=? AND " + VALUE + "=?";
        synchronized (sDatabaseSync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.delete(TABLE_NAME, selection, new String[] { key, value });
            } catch (Exception ex) {
            } finally {
                db.close();
            }
        }
    }

    /**
     * Gets all the stored values for the key, or an empty list if none.
     *
     * @param key A key
     * @return List of values stored for this key
     */
    public List<String> getValue(String key) {
        List<String> values = new ArrayList<String>();

        // Search for values of all Events for the given key
        String selection = KEY + "=?";
        synchronized (sDatabaseSync) {
            SQLiteDatabase db = getReadableDatabase();

            Cursor c = null;
            try {
                c = db.query(TABLE_NAME, COLUMNS, selection, new String[] { key }, null, null,
                        ORDER_BY);
                if (c != null && c.moveToFirst()) {
                    do {
                        // Index 2 is VALUE, following the order of COLUMNS.
                        values.add(c.getString(2));
                    } while (c.moveToNext());
                }
            } catch (Exception ex) {
                // If query fails, we simply return the values read so far
            } finally {
                if (c != null)
                    c.close();
                db.close();
            }
        }

        return values;
    }

    /**
     * Add a value for a given key
     *
     * @param key A key
     * @param value A value
     */
    public void addEntry(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(KEY, key);
        values.put(VALUE, value);

        synchronized (sDatabaseSync) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.insert(TABLE_NAME, null, values);
            } catch (Exception ex) {
            } finally {
                db.close();
            }
        }
    }
}
