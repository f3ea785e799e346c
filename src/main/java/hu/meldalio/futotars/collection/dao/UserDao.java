/*
 * Keeps app users in the user table, where the profile and settings columns hold Gson JSON and a
 * non-null login column marks the signed-in user. queryCurrentUser prefers a row with a login,
 * falls back to row id 0 and finally to a default session. saveUser runs in one transaction: it
 * clears other logins, and for a non-zero id it removes row 0 and calls the location DAO to move
 * sessions between the ids. Writes stamp updated, updateSync stamps sync, and queryUnsyncedUser
 * finds logged-in rows whose updated time is later than sync. After changes,
 * UserManager.clearCache is called for the affected ids.
 */
package hu.meldalio.futotars.collection.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.model.user.UserProfileModel;
import hu.meldalio.futotars.collection.model.user.UserSession;
import hu.meldalio.futotars.collection.model.user.UserSettings;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotarsbackend.model.Settings;
import hu.meldalio.futotarsbackend.model.User;

public class UserDao extends BaseDao {

    private static final Object LOCK = new Object();

    /**
     * Only sync is written, not updated. Example: with updated=1000, setting sync to 1200 keeps
     * queryUnsyncedUser from picking the row until a later write stamps updated above 1200.
     */
    public void updateSync(final SQLiteDatabase db, final long userId, final long sync) {
        final ContentValues values = new ContentValues();
        values.put("sync", sync);
        db.update("user", values, "id =? ", new String[]{String.valueOf(userId)});
        UserManager.getInstance().clearCache(userId);
    }

    public UserSession findUserById(long id) {
        final SQLiteDatabase db = DataManager.getInstance().openDatabase();
        UserSession user = queryUserById(db, id);
        DataManager.getInstance().closeDatabase();
        return user;
    }
    /**
     * Returns null when no row has this id, and the cursor is closed either way.
     */
    public UserSession queryUserById(final SQLiteDatabase db, final long id) {
        final Cursor cursor = queryRow(db, "user", "id", id);
        UserSession user = null;
        if (cursor != null && cursor.moveToFirst()) {
            user = readUser(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return user;
    }
    public UserSession queryUnsyncedUser(final SQLiteDatabase db) {
        UserSession user = null;
        // Only the first matching row is returned. A logged-in row counts as unsynced when it was
        // never synced or was changed after its last sync.
        final Cursor cursor = db.rawQuery("SELECT * FROM user WHERE login IS NOT NULL AND (sync IS NULL OR updated > sync)",
                null);
        if (cursor != null && cursor.moveToFirst()) {
            user = readUser(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return user;
    }

    /**
     * Both the given id and id 0 are cleared, because once no row has a login, queryCurrentUser
     * falls back to row 0.
     */
    public void clearLogin(final long userId) {
        final SQLiteDatabase db = DataManager.getInstance().openDatabase();
        clearLoginState(db);
        DataManager.getInstance().closeDatabase();
        UserManager.getInstance().clearCache(userId);
        UserManager.getInstance().clearCache(0L);
    }

    private void clearLoginState(final SQLiteDatabase db) {
        final ContentValues values = new ContentValues();
        values.put("login", (String) null);
        values.put("updated", System.currentTimeMillis());
        // An empty where clause updates every row. So all users lose their login, and their
        // updated stamp moves forward, which makes them newer than their sync time.
        db.update("user", values, "", new String[]{});
    }

    public UserSession findCurrentUser() {
        final SQLiteDatabase db = DataManager.getInstance().openDatabase();
        UserSession user = queryCurrentUser(db);
        DataManager.getInstance().closeDatabase();
        return user;
    }
    /**
     * Any exception is logged and swallowed, and the result is never null: if neither query yields
     * a row, createDefault is returned.
     */
    public UserSession queryCurrentUser(final SQLiteDatabase db) {
        Cursor cursor = null;
        UserSession user = null;
        try {
            cursor = db.rawQuery("SELECT * FROM user WHERE login IS NOT NULL", null);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                cursor = db.rawQuery("SELECT * FROM user WHERE id= ?",
                        new String[]{String.valueOf(0L)});
            }
            if (cursor != null && cursor.moveToFirst()) {
                user = readUser(cursor);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return user != null ? user : UserSession.createDefault();
    }
    /**
     * A null or empty profile or settings column yields a fresh object, so the returned session
     * always has a profile and settings. The profile's id is overwritten with the row id, whatever
     * the JSON held.
     */
    private UserSession readUser(final Cursor cursor) {
        final UserSession session = new UserSession();
        final Gson gson = new Gson();
        // todo - basic fields could be in one data holder object
        session.setUserId(cursor.getLong(cursor.getColumnIndex("id")));
        // profile and settings could be refactored
        final String profileString = cursor.getString(cursor.getColumnIndex("profile"));
        if (profileString != null && !profileString.isEmpty()) {
            final UserProfileModel userProfileModel = gson.fromJson(profileString, UserProfileModel.class);
            session.setProfile(userProfileModel);
            session.getProfile().setId(session.getUserId());
        } else {
            session.setProfile(new UserProfileModel());
        }
        final String settingsString = cursor.getString(cursor.getColumnIndex("settings"));
        if (settingsString != null && !settingsString.isEmpty()) {
            final UserSettings userSettings = gson.fromJson(settingsString, UserSettings.class);
            session.setSettings(userSettings);
        }else {
            session.setSettings(new UserSettings());
        }
        session.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        session.setLogin(cursor.getLong(cursor.getColumnIndex("login")));
        session.setUpdated(cursor.getLong(cursor.getColumnIndex("updated")));
        return session;
    }
    /**
     * The old row is read before any change, so that the later choice between insert and update
     * reflects the state at entry.
     */
    public void saveUser(final long id,
                         final Long login,
                         final Settings settings,
                         final User profile
                         ) {
        final SQLiteDatabase db = DataManager.getInstance().openDatabase();
        final Gson gson = new Gson();
        try {
            db.beginTransaction();
            final UserSession oldUserSession = queryUserById(db, id);
            // A non-null login first clears the login on every row, so that only the row written
            // below ends up logged in.
            if (login != null) {
                // clear old user session data
                clearLoginState(db);
            }
            // For a real id, row 0 is removed and updateSessionUser is called with the new id and
            // 0, all inside the same transaction.
            if (id != 0) {
                deleteRow(db, "user", "id", 0L);
                DataManager.getInstance().getLocationDao().updateSessionUser(db, id, 0L);
            }
            // insert new, or update current user data if some session data exists
            final ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("login", login);
            // The row id is stamped into settings and profile before serialising, so the stored
            // JSON carries the same id as the row.
            if (settings != null) {
                settings.setUserId(id);
            }
            String userSettingsJson = settings != null ? gson.toJson(settings) : null;
            cv.put("settings", userSettingsJson);
            if (profile != null) {
                profile.setId(id);
            }
            String userProfileJson = profile != null ? gson.toJson(profile) : null;
            cv.put("profile", userProfileJson);
            cv.put("updated", System.currentTimeMillis());
            // On update, every column in cv is overwritten. A null login, settings or profile
            // therefore writes NULL into that column.
            if (oldUserSession == null) {
                // todo - handle update count
                db.insert("user", null, cv);
            } else {
                final String whereClause = "id = ?";
                db.update("user", cv, whereClause, new String[]{String.valueOf(id)});
            }
            // The transaction is marked successful and the cache cleared only when every step
            // succeeded. Otherwise endTransaction in finally rolls the changes back.
            db.setTransactionSuccessful();
            UserManager.getInstance().clearCache(id);
        } finally {
            db.endTransaction();
            DataManager.getInstance().closeDatabase();
        }
    }

    /**
     * Settings without a user id, or null settings, resolve to row 0.
     */
    private Long settingsUserId(final Settings settings) {
        return settings != null && settings.getUserId() != null ?
                settings.getUserId() : 0L; // todo user id from user manager?
    }
    /**
     * Creates a bare row first when none exists for the settings' user, so the following update
     * has a row to change.
     */
    public void upsertSettings(final SQLiteDatabase db, final Settings settings) {
        if (settings == null) {
            return;
        }
        if (queryUserById(db, settingsUserId(settings)) == null) {
            insertUserId(db, settingsUserId(settings));
        }
        updateSettingsColumn(db, settings);
    }
    /**
     * clearCache runs in finally, so the cache is cleared even when the write fails and is rolled
     * back.
     */
    public void saveSettings(final Settings settings) {
        if (settings == null) {
            return;
        }
        final SQLiteDatabase db = DataManager.getInstance().openDatabase();
        try {
            db.beginTransaction();
            upsertSettings(db, settings);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            DataManager.getInstance().closeDatabase();
            UserManager.getInstance().clearCache(settingsUserId(settings));
        }
    }

    /**
     * Same pattern as upsertSettings, keyed by the profile's own id.
     */
    public void upsertUser(final SQLiteDatabase db, final User profile) {
        if (profile == null) {
            return;
        }
        if (queryUserById(db, profile.getId()) == null) {
            insertUserId(db, profile.getId());
        }
        updateProfileColumn(db, profile);
    }
    public void saveProfile(final User profile) {
        if (profile == null) {
            return;
        }
        final SQLiteDatabase db = DataManager.getInstance().openDatabase();
        try {
            db.beginTransaction();
            upsertUser(db, profile);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            DataManager.getInstance().closeDatabase();
            UserManager.getInstance().clearCache(profile.getId());
        }
    }

    /**
     * The new row holds only id and updated. Until a later update writes them, login, profile and
     * settings are not set by this insert.
     */
    private void insertUserId(final SQLiteDatabase db, final long userId) {
        final ContentValues cv = new ContentValues();
        cv.put("id", userId);
        cv.put("updated", System.currentTimeMillis());
        db.insert("user", null, cv);
    }
    private void updateSettingsColumn(final SQLiteDatabase db, final Settings settings) {
        final Gson gson = new Gson();
        final ContentValues cv = new ContentValues();
        if (settings != null) {
            final String userSettingsJson = gson.toJson(settings);
            cv.put("settings", userSettingsJson);
            cv.put("updated", System.currentTimeMillis());
            db.update("user", cv, "id = ?", new String[]{String.valueOf(settingsUserId(settings))});
        }
    }
    private void updateProfileColumn(final SQLiteDatabase db, final User profile) {
        final Gson gson = new Gson();
        final ContentValues cv = new ContentValues();
        if (profile != null) {
            final String userProfileJson = gson.toJson(profile);
            cv.put("profile", userProfileJson);
            cv.put("updated", System.currentTimeMillis());
            // The affected row count is logged.
            final int updRows = db.update("user", cv, "id = ?", new String[]{String.valueOf(profile.getId())});
            AppLogger.logInfo("Profile updated", updRows);
        }
    }


}
