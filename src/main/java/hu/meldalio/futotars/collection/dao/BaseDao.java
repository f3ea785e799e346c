/*
 * Base class for the DAOs: it provides the shared DataManager and builds and runs SELECT and
 * DELETE statements filtered by key columns.
 */
package hu.meldalio.futotars.collection.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import hu.meldalio.futotars.collection.DataManager;

public class BaseDao {
    protected final DataManager databaseManager = DataManager.getInstance();

    protected BaseDao() {
    }

    /**
     * Binds the id as the only parameter and closes the compiled statement in finally, even if
     * execute throws.
     */
    protected void deleteRow(SQLiteDatabase db, String table, String primaryKey, Long id) {
        SQLiteStatement statement = db.compileStatement(buildDeleteSql(table, primaryKey));
        try {
            statement.bindLong(1, id);
            statement.execute();
        } finally {
            statement.close();
        }
    }

    /**
     * Example: ("t", "a", "b") gives "DELETE FROM t WHERE a = ? AND b = ?"; with no key columns,
     * the statement deletes every row of the table.
     */
    protected String buildDeleteSql(String table, String... primary) {
        return "DELETE FROM " + table + ( primary.length > 0 ? " WHERE " + TextUtils.join(" = ? AND ", primary) + " = ?" : "" );
    }

    /**
     * The caller must close the returned cursor.
     */
    protected Cursor queryRow(SQLiteDatabase db, String table, String primaryKey, Long id) {
        return db.rawQuery(buildSelectSql(table, primaryKey), new String[] { String.valueOf(id) });
    }

    protected String buildSelectSql(String table, String... primary) {
        return "SELECT * FROM " + table + ( primary.length > 0 ? " WHERE " + TextUtils.join(" = ? AND ", primary) + " = ?" : "" );
    }
}
