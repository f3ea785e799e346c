/*
 * Static accessors over one private SharedPreferences file holding sync timestamps, a temporary
 * profile image path, boolean flags, settings update times, cached settings JSON and a privacy
 * version. The preferences are fetched when the class is first initialized, so AppContext must
 * already hold a context by then. Each setter commits synchronously and returns the boolean result
 * of commit.
 */
package hu.meldalio.futotars.collection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.google.gson.Gson;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.util.component.VersionConfig;

public class UserPrefs {

  /**
   * Runs once, at class initialization.
   */
  private static SharedPreferences prefs = AppContext.getInstance().getContext()
      .getSharedPreferences("hu.meldalio.futotars.USER_DATA", Context.MODE_PRIVATE);

  public static long getCoreDataSync() {
    // 0 means no core data sync recorded; resetCoreDataSync writes that value back.
    return prefs.getLong("CORE_DATA_SYNC", 0);
  }

  public static boolean setCoreDataSync() {
    Editor editor = prefs.edit();
    editor.putLong("CORE_DATA_SYNC", System.currentTimeMillis());
    return editor.commit();
  }

  public static boolean resetCoreDataSync() {
    Editor editor = prefs.edit();
    editor.putLong("CORE_DATA_SYNC", 0);
    return editor.commit();
  }

  public static long getUserDataSync(long userAuthId) {
    // Each user gets its own key: the prefix followed by the id, so id 42 uses USER_DATA_SYNC42.
    return prefs.getLong("USER_DATA_SYNC" + userAuthId, 0);
  }

  public static boolean setUserDataSync(long userAuthId) {
    Editor editor = prefs.edit();
    editor.putLong("USER_DATA_SYNC" + userAuthId, System.currentTimeMillis());
    return editor.commit();
  }

  public static boolean setProfileTmpImagePath(String filePath) {
    Editor editor = prefs.edit();
    editor.putString("PROFILE_TMP_IMAGE_PATH", filePath);
    return editor.commit();
  }

  public static String getProfileTmpImagePath() {
    return prefs.getString("PROFILE_TMP_IMAGE_PATH", null);
  }

  /**
   * Flags can only be set to true here; a flag never set reads as false.
   */
  public static boolean setFlag(String flagName) {
    Editor editor = prefs.edit();
    editor.putBoolean(flagName, true);
    return editor.commit();
  }

  public static boolean isFlagSet(String flagName) {
    return prefs.getBoolean(flagName, false);
  }

  public static boolean setSettingsUpdateWarn(long millis) {
    Editor editor = prefs.edit();
    editor.putLong("SETTINGS_UPDATE_WARN", millis);
    return editor.commit();
  }

  public static long getSettingsUpdateWarn() {
    return prefs.getLong("SETTINGS_UPDATE_WARN", 0);
  }

  public static boolean setSettingsUpdateCheck(long millis) {
    Editor editor = prefs.edit();
    editor.putLong("SETTINGS_UPDATE_CHECK", millis);
    return editor.commit();
  }

  public static long getSettingsUpdateCheck() {
    return prefs.getLong("SETTINGS_UPDATE_CHECK", 0);
  }

  public static boolean setSettingsContent(String json) {
    Editor editor = prefs.edit();
    editor.putString("SETTINGS_CONTENT", json);
    return editor.commit();
  }

  /**
   * A missing or empty value returns null; otherwise the JSON is parsed with Gson, which throws on
   * malformed content.
   */
  public static VersionConfig getSettings() {
    String content = prefs.getString("SETTINGS_CONTENT", "");
    if (TextUtils.isEmpty(content)) {
      return null;
    }

    return new Gson().fromJson(content, VersionConfig.class);
  }

  public static boolean setPrivacyVersion(int version) {
    Editor editor = prefs.edit();
    editor.putInt("SETTINGS_PRIVACY_VERSION", version);
    return editor.commit();
  }

  public static int getPrivacyVersion() {
    // -1 means no privacy version has been stored.
    return prefs.getInt("SETTINGS_PRIVACY_VERSION", -1);
  }

}
