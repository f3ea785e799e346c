/*
 * Finds the legacy user id stored for an email, returning null when no row matches or when the
 * query fails, with the exception logged.
 */
package hu.meldalio.futotars.collection.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.meldalio.futotars.util.AppLogger;

public class UserIdLookup {
    public String findUserId(SQLiteDatabase database, String email) {
        String query = "SELECT userid FROM user WHERE email = ?";
        String userId = null;
        try {
            // The email is bound as a parameter; a null email becomes the text null through
            // String.valueOf.
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(email)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    userId = cursor.getString(cursor.getColumnIndex("userid"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        return userId;
    }
}
