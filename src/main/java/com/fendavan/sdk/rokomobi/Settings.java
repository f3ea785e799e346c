/*
 * Bundles the SDK's configuration and device identity, and implements SharedPreferences by
 * delegating reads and edits to a wrapped preferences instance. The constructor runs a fixed order
 * of steps. First init writes device metadata keys. Then it loads or creates a persistent device
 * id and session id, and reads the API token from the manifest meta-data. A stored API URL and
 * token pair overrides the defaults only when both are present, and finally the token is committed
 * under API_KEY. getString also falls back to a lower-cased key, which lets mixed-case lookups
 * reach the lower-case constants.
 */
package com.fendavan.sdk.rokomobi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.ResponseEventActions;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementing SharedPreferences lets this object be used wherever preferences are expected, while
 * every read and edit goes to rokoSharedPreferences.
 */
public class Settings implements SharedPreferences {

    /**
     * Keys written by init; all are lower-case, which the lower-case fallback in getString relies
     * on.
     */
    public static final String DEVICE_MODEL = "devicemodel";
    public static final String DEVICE_TYPE = "devicetype";
    public static final String API_KEY = "apikey";

    public static final String OPERATING_SYSTEM = "operatingsystem";
    public static final String OPERATING_SYSTEM_VERSION = "operatingsystemversion";

    public static final String APPLICATION_VERSION = "applicationversion";
    public static final String ROKO_SDK_VERSION = "rokosdkversion";

    public static final String TIMEZONE = "timezone";

    public static final String name = "RokoMobi";
    public static final String sdkVersion = "1.12.3.0";

    /**
     * Default base URL, replaced only when the preferences hold both a stored apiUrl and a stored
     * apiToken.
     */
    public String apiUrl = "https://api.roko.mobi/v1";

    public static boolean cacheImageInMemory;
    public      String  apiToken;
    public      String  authSession             = null;
    public      String  sessionExpirationDate   = null;

    public      String  currentDate             = null;
    public      long    serverClientTimeDiff    = 0;

    public      String  gcm_sender_id           = null;

    private     String  deviceId;
    private     String  sessionId;

    private     String  pushActivity            = null;
    private     String  instabotActivity;

    private     String installReferrerActivity = "com.rokomobi.ROKO_INSTALL_REFERRER";
    public      String  applicationVersion      = "";
    public      String  deviceModel;
    public      String  operatingSystem;

    /**
     * A copy-on-write list, so each iteration works on a snapshot and readers don't conflict with
     * threads that add or remove actions.
     */
    public      List<ResponseEventActions.EventAction> eventActionList = new CopyOnWriteArrayList<ResponseEventActions.EventAction>();

    private     SharedPreferences               rokoSharedPreferences;

    /**
     * Built by the private no-argument constructor, so it has no backing preferences and its ids
     * and token stay null.
     */
    public static final Settings EMPTY_SETTINGS = new Settings();

    public Settings(SharedPreferences sharedPreferences, PackageManager packageManager, String packageName) {
        rokoSharedPreferences = sharedPreferences;

        // rokoSharedPreferences must be assigned first, because init's helpers call contains and
        // edit through it.
        init(RokoMobi.getInstance());
        deviceId = sharedPreferences.getString("deviceId", null);

        // First run only: a random UUID is persisted, so later constructions reuse the same device
        // id.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("deviceId", deviceId).apply();
            Log.i("Settings", "new deviceId " + deviceId.toString());
        }

        sessionId = sharedPreferences.getString("sessionId", null);

        if (sessionId == null) {
            // The session id persists across constructions until setSessionId replaces it.
            setSessionId();
        }

        // A package with no meta-data bundle makes metaData null; the NullPointerException is
        // caught and apiToken stays null.
        try {
            apiToken = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.getString("ROKOMobiAPIToken");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }

        deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        operatingSystem = Build.VERSION.RELEASE;

        try {
            applicationVersion = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        pushActivity = sharedPreferences.getString("PUSH_ACTIVITY", "com.rokomobi.PUSH_ACTIVITY");
        instabotActivity = sharedPreferences.getString("INSTABOT_ACTIVITY", null);
        String storedApiUrl = sharedPreferences.getString("apiUrl", null);
        String storedApiToken = sharedPreferences.getString("apiToken", null);

        // Both values are required. For example, a stored URL with no stored token keeps the
        // default URL and the manifest token.
        if (storedApiUrl != null && storedApiToken != null) {
            apiUrl = storedApiUrl;
            apiToken = storedApiToken;
        }

        // commit writes synchronously, so API_KEY is stored before the constructor returns. A null
        // token passed to putString acts as a removal of the key.
        sharedPreferences.edit().putString(API_KEY, apiToken).commit();
    }

    /**
     * Values fixed for a device are written once through putStringIfNotContains, while values that
     * can change are kept current through mergeString. For example, after an OS update the
     * OPERATING_SYSTEM_VERSION value is replaced, but DEVICE_MODEL is left alone.
     */
    private void init(RokoMobi rokoMobi) {
        String model = Build.MANUFACTURER + " " + Build.MODEL;
        putStringIfNotContains(DEVICE_MODEL, model);
        String deviceType = "Android";
        putStringIfNotContains(DEVICE_TYPE, deviceType);
        String apiKey = getApiKey(rokoMobi);
        mergeString(API_KEY, apiKey);
        String osName = "Android";
        putStringIfNotContains(OPERATING_SYSTEM, osName);
        String osVersion = "Android " + Build.VERSION.RELEASE;
        mergeString(OPERATING_SYSTEM_VERSION, osVersion);
        String appVersion = getApplicationVersion(rokoMobi);
        mergeString(APPLICATION_VERSION, appVersion);
        String rokoSdkVersion = "1.12.3.0";
        mergeString(ROKO_SDK_VERSION, rokoSdkVersion);
        // The standard (non-daylight) time-zone name in the short style, since 0 is
        // TimeZone.SHORT.
        String timezone = TimeZone.getDefault().getDisplayName(false, 0);
        mergeString(TIMEZONE, timezone);
    }

    // Stores the value if the key is missing, or replaces a stored value that differs
    public void mergeString(String key, String value) {
        // When the key exists, a null value leaves the stored value untouched. When the key is
        // missing, a null value is passed to putString, which acts as a removal.
        if (contains(key)) {
            if (value != null && !value.equals(getString(key, null))) {
                edit().putString(key, value).apply();
            }
        } else {
            edit().putString(key, value).apply();
        }
    }

    /**
     * Returns the network operator name, or null when the telephony service is unavailable.
     */
    public static String getCarrier() {
        TelephonyManager telephonyManager = (TelephonyManager) RokoMobi.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getNetworkOperatorName();
        }
        return null;
    }

    /**
     * Same manifest lookup as the constructor; returns null when the package or its meta-data is
     * missing.
     */
    private String getApiKey(RokoMobi rokoMobi) {
        try {
            return rokoMobi.getPackageManager().getApplicationInfo(rokoMobi.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("ROKOMobiAPIToken");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String getApplicationVersion(RokoMobi rokoMobi) {
        try {
            return rokoMobi.getPackageManager().getPackageInfo(rokoMobi.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Settings(RokoMobi rokoMobi) {
        this(rokoMobi.getSharedPreferences(), rokoMobi.getPackageManager(), rokoMobi.getPackageName());
    }

    private Settings() {
    }

    /**
     * Every call makes a new id and persists it, so the next construction picks up this session
     * rather than creating one.
     */
    public void setSessionId() {
        sessionId = UUID.randomUUID().toString();
        rokoSharedPreferences.edit().putString("sessionId", sessionId).apply();
        Log.i("Settings", "New sessionId = " + sessionId);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPushActivity() {
        return pushActivity;
    }

    public void setPushActivity(String pushActivity) {
        this.pushActivity = pushActivity;
        rokoSharedPreferences.edit().putString("PUSH_ACTIVITY", pushActivity).apply();
    }

    public String getInstabotActivity() {
        return instabotActivity;
    }

    public void setInstabotActivity(String instabotActivity) {
        this.instabotActivity = instabotActivity;
        rokoSharedPreferences.edit().putString("INSTABOT_ACTIVITY", instabotActivity).apply();
    }

    public String getInstallReferrerActivity() {
        return installReferrerActivity;
    }

    /**
     * Unlike the push and instabot setters this does not persist, so the default returns on the
     * next construction.
     */
    public void setInstallReferrerActivity(String installReferrerActivity) {
        this.installReferrerActivity = installReferrerActivity;
    }

    @Override
    public Map<String, ?> getAll() {
        return rokoSharedPreferences.getAll();
    }

    @Override
    public String getString(String k, String v) {
        // The exact key is tried first, then its lower-case form with the caller's default. For
        // example, getString("apiKey", d) finds nothing under "apiKey" and then reads "apikey",
        // the API_KEY entry.
        String string = rokoSharedPreferences.getString(k, null);
        if (string != null) {
            return string;
        }
        return rokoSharedPreferences.getString(k.toLowerCase(), v);
    }

    @Override
    public Set<String> getStringSet(String s, Set<String> set) {
        return rokoSharedPreferences.getStringSet(s, set);
    }

    @Override
    public int getInt(String s, int i) {
        return rokoSharedPreferences.getInt(s, i);
    }

    @Override
    public long getLong(String s, long l) {
        return rokoSharedPreferences.getLong(s, l);
    }

    @Override
    public float getFloat(String s, float v) {
        return rokoSharedPreferences.getFloat(s, v);
    }

    @Override
    public boolean getBoolean(String s, boolean b) {
        return rokoSharedPreferences.getBoolean(s, b);
    }

    @Override
    public boolean contains(String s) {
        return rokoSharedPreferences.contains(s);
    }

    /**
     * Returns the active network's type name, or null when nothing is connected or any exception
     * occurs.
     */
    public static String getNetworkType() {
        String networkTypeName = null;
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) RokoMobi.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                networkTypeName = activeNetworkInfo.getTypeName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return networkTypeName;
    }

    @Override
    public Editor edit() {
        return rokoSharedPreferences.edit();
    }

    /**
     * Writes only when the key is absent, so an existing value is never overwritten.
     */
    private void putStringIfNotContains(String key, String value) {
        if (!contains(key)) {
            edit().putString(key, value).apply();
        }
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        rokoSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        rokoSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public void putInt(String key, int value) {
        edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        edit().putString(key, value).apply();
    }

    public void remove(String key) {
        edit().remove(key).apply();
    }

}
