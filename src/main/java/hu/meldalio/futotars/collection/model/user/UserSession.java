/*
 * Holds the user's profile, settings and sync and timing values as a Serializable object. The
 * session id and login provider are kept separately in a private SharedPreferences file. The
 * preferences handle is transient, so each method that takes a Context first calls initPreferences
 * to reopen it.
 */
package hu.meldalio.futotars.collection.model.user;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public class UserSession implements Serializable {
    private long userId = 0;
    /**
     * Null on a new or deserialized session until initPreferences fills it.
     */
    private transient SharedPreferences preferences;
    private UserProfileModel profile;
    private UserSettings settings;
    /**
     * Set by setSessionId, but getSessionId(Context) reads the stored preference, not this field.
     */
    private String sessionId;
    private long expiry;
    private long lastSync;
    private String status;
    private long login;
    private long updated;

    public long getUserId() {
        return userId;
    }

    private void initPreferences(Context context) {
        if (preferences==null) {
            this.preferences = context.getSharedPreferences("hu.meldalio.futotars.USER_DATA", Context.MODE_PRIVATE);
        }
    }


    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public UserProfileModel getProfile() {
        return profile;
    }

    public void setProfile(UserProfileModel profile) {
        this.profile = profile;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public UserSettings getSettings() {
        return settings;
    }

    public void setSettings(UserSettings settings) {
        this.settings = settings;
    }

    /**
     * Writes both keys in one synchronous commit and returns whether the write reached storage.
     */
    public boolean saveSession(Context context, String sessionId, int providerEnum) {
        initPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("SESSION_ID", sessionId);
        editor.putInt("SESSION_LOGIN_PROVIDER", providerEnum);
        return editor.commit();
    }

    /**
     * Passing null to putString removes SESSION_ID, so getSessionId then returns null. The -1
     * matches the default getLoginProvider returns when no provider is stored.
     */
    public boolean clearSession(Context context){
        return(saveSession(context, null, -1));
    }

    public int getLoginProvider(Context context) {
        initPreferences(context);
        return preferences.getInt("SESSION_LOGIN_PROVIDER", -1);
    }

    public String getSessionId(Context context) {
        initPreferences(context);
        return this.preferences.getString("SESSION_ID", null);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLogin(long login) {
        this.login = login;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    /**
     * Profile and settings get their defaults; every other field keeps the Java default, 0 or
     * null.
     */
    public static UserSession createDefault() {
        UserSession s = new UserSession();
        s.setProfile(new UserProfileModel());
        s.setSettings(new UserSettings());
        return s;
    }
}
