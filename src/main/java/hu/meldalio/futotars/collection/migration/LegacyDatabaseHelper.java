/*
 * Opens the legacy database file by name and version so the migration code can read it.
 */
package hu.meldalio.futotars.collection.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LegacyDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "futotars_v4.db";
    private static final int DATABASE_VERSION = 2;

    public LegacyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates no tables, and an upgrade only calls this, so an existing file's tables are left as
     * they are.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
