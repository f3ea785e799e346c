/*
 * Records, per legacy user id, whether that user's data has been migrated, in a private
 * preferences file.
 */
package hu.meldalio.futotars.collection.migration;

import android.content.Context;
import android.content.SharedPreferences;

import hu.meldalio.futotars.AppContext;

public class MigrationPreferences {
    /**
     * Read once when the class loads, so the application context must already be available by
     * then.
     */
    private static SharedPreferences preferences = AppContext.getInstance().getContext().getSharedPreferences("hu.meldalio.futotars.MIGRATION_DATA", Context.MODE_PRIVATE);

    public static boolean isMigrated(String userId) {
        String key = "USER_MIGRATED" + userId;
        return preferences.getBoolean(key, false);
    }

    public static boolean markMigrated(String userId) {
        String key = "USER_MIGRATED" + userId;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, true);

        // commit writes synchronously and returns whether the flag was stored.
        return editor.commit();
    }
}
