/*
 * Holds the push library's settings in one lazily created shared object, together with static
 * readers for values stored as Android resources. The constructor reads the base URL resource, and
 * setBaseUrl derives the six endpoint URLs from it. setCredentials stores the sender id and
 * service name and derives the API key from a byte array; validate checks the result and is meant
 * to run after those setters. PushUtils.sendRequest reads the credentials and the trust manager
 * from this shared object through peekInstance. The device id is built on first request and then
 * cached.
 */
package hu.meldalio.push.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.URLUtil;

import hu.meldalio.push.ConfigurationException;
import hu.meldalio.push.ResourceIds;

import java.util.TimeZone;

import javax.net.ssl.X509TrustManager;

/**
 * This class contains configuration data
 */

public class PushConfig {

    /**
     * Shared object; it stays null until the first getInstance call, so peekInstance returns null
     * before that.
     */
    private static PushConfig instance;

    private static final Integer libraryVersion = 170620;

    private Context context;
    private X509TrustManager trustManager;
    private String baseUrl, loginUrl, channelUrl, confirmationUrl, deleteUrl, messageUrl, eventsUrl, senderId, serviceName, apiKey, deviceId;

    private PushConfig(Context context) {
        this.context = context;
        setBaseUrl(context.getResources().getString(ResourceIds.StringRes.pushBaseUrl));
    }

    /**
     * Get configuration object. Construct when needed.
     * @return PushConfig
     */

    public static PushConfig getInstance(Context context) {
        // Only the first caller's context is kept; later calls return the same object and ignore
        // their argument.
        if (instance == null) {
            instance = new PushConfig(context);
        }
        return instance;
    }

    /**
     * Never creates the object, so it returns null until getInstance has run.
     */
    public static PushConfig peekInstance() {
        return instance;
    }

    /**
     * **********************************************************************************************
     * API key obfuscation
     * The key bytes are XOR-ed with the service name
     * NOTE: Key data provided via setCredentials method call!
     * ***********************************************************************************************
     */


    public void setCredentials(String senderId, String serviceName, byte[] cypheredBytes) {
        // Each byte is XOR-ed with the service name character at the same index modulo the name's
        // length, so the name repeats along the bytes; with a 3-character name, byte index 4 uses
        // character index 1. An empty service name makes the modulo throw ArithmeticException.
        this.serviceName = serviceName;
        StringBuilder apiKeyBuilder = new StringBuilder();
        for (int pos = 0; pos < cypheredBytes.length; pos++) {
            apiKeyBuilder.append((char) (cypheredBytes[pos] ^ serviceName.charAt(pos % serviceName.length())));
        }
        this.apiKey = apiKeyBuilder.toString();
        this.senderId = senderId;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    public void setTrustManager(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    /**
     * MAIN SETTER:
     * one can set an absolute url for every remote resource (login, confirmation,...),
     * or define a base url and path; or change the base url and path only
     */

    public void setBaseUrl(String absOrRelUrl) {
        String newUrl = absOrRelUrl.trim();
        baseUrl = newUrl + (newUrl.charAt(newUrl.length() - 1) == '/' ? "" : "/");
        // Every endpoint is resolved again on each base change, so a resource holding an absolute
        // URL keeps it while a relative one follows the new base. This reads resources through
        // context, which the constructor assigns before its first call here.
        loginUrl = resolveUrl(context.getResources().getString(ResourceIds.StringRes.pushLoginUrl));
        channelUrl = resolveUrl(context.getResources().getString(ResourceIds.StringRes.pushChannelUrl));
        confirmationUrl = resolveUrl(context.getResources().getString(ResourceIds.StringRes.pushConfirmationUrl));
        deleteUrl = resolveUrl(context.getResources().getString(ResourceIds.StringRes.pushDeleteUrl));
        messageUrl = resolveUrl(context.getResources().getString(ResourceIds.StringRes.pushMessageUrl));
        eventsUrl = resolveUrl(context.getResources().getString(ResourceIds.StringRes.pushEventsUrl));
    }

    /**
     * SHOULD BE CALLED AS LAST SETTING METHOD:
     * check correctness of the configuration
     * or throw an exception
     * @throws ConfigurationException
     */

    public void validate() throws ConfigurationException {
        // Checks run in order: resource values (database name, and a log level that must be NONE,
        // ALL, ERROR or INFO), then credentials, then each endpoint, which must be http or https.
        // The first failure throws with the setting's name and its current value.
        if (TextUtils.isEmpty(getDbName(context))) {
            throw new ConfigurationException("database name", getDbName(context));
        }
        if (TextUtils.isEmpty(getLogLevel(context)) ||
                !PushUtils.isOneOf(getLogLevel(context), "NONE", "ALL", "ERROR", "INFO")) {
            throw new ConfigurationException("log level", getLogLevel(context));
        }
        if (TextUtils.isEmpty(getSenderId())) {
            throw new ConfigurationException("sender identifier", getSenderId());
        }
        if (TextUtils.isEmpty(getServiceName())) {
            throw new ConfigurationException("service", getServiceName());
        }
        if (TextUtils.isEmpty(getApiKey())) {
            throw new ConfigurationException("api key", getApiKey());
        }
        validateUrl(getLoginUrl(), "login url");
        validateUrl(getChannelUrl(), "channel url");
        validateUrl(getConfirmationUrl(), "confirmation url");
        validateUrl(getDeleteUrl(), "delete url");
        validateUrl(getMessageUrl(), "message url");
        validateUrl(getEventsUrl(), "events url");
    }


    /**
     * **********************************************************************************************
     * Data getters:
     * ***********************************************************************************************
     */


    public static Integer getLibraryVersion() {
        return libraryVersion;
    }

    public static Integer getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDbName(Context context) {
        return context.getResources().getString(ResourceIds.StringRes.pushDbName);
    }

    public static boolean isTraceErrorEnabled(Context context) {
        return context.getResources().getBoolean(ResourceIds.BoolRes.pushTraceError);
    }

    public static String getLogTag(Context context) {
        return context.getResources().getString(ResourceIds.StringRes.pushLogTag);
    }

    public static String getLogLevel(Context context) {
        return context.getResources().getString(ResourceIds.StringRes.pushLogLevel);
    }

    public static String getLogOutput(Context context) {
        return context.getResources().getString(ResourceIds.StringRes.pushLogOutput).trim();
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public String getConfirmationUrl() {
        return confirmationUrl;
    }

    public String getDeleteUrl() {
        return deleteUrl;
    }

    public String getMessageUrl() {
        return messageUrl;
    }

    public String getEventsUrl() {
        return eventsUrl;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public static String getVibratePermission() {
        return "android.permission.VIBRATE";
    }

    private static String getFineLocationPermission() {
        return "android.permission.ACCESS_FINE_LOCATION";
    }

    private static String getCoarseLocationPermission() {
        return "android.permission.ACCESS_COARSE_LOCATION";
    }

    public static Integer getBackgroundReload(Context context) {
        return context.getResources().getInteger(ResourceIds.IntegerRes.pushBackgroundReload);
    }

    public static Integer getForegroundReload(Context context) {
        return context.getResources().getInteger(ResourceIds.IntegerRes.pushForegroundReload);
    }

    public static Boolean isOnStartReload(Context context) {
        return context.getResources().getBoolean(ResourceIds.BoolRes.pushOnStartReload);
    }

    public static String getChannelId(Context context) {
        return context.getResources().getString(ResourceIds.StringRes.pushChannelId);
    }

    public static String getChannelName(Context context) {
        return context.getResources().getString(ResourceIds.StringRes.pushChannelName);
    }

    public static Integer getEventPeriod(Context context) {
        return context.getResources().getInteger(ResourceIds.IntegerRes.pushEventPeriod);
    }

    /**
     * unique device id; generated on first use unless set here
     */

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * On the first call it builds serviceName + "_" + ANDROID_ID + "_" + 16 random hex characters
     * and caches the result in the field. If setCredentials has not run yet, the first part is the
     * text "null".
     */
    public String getDeviceId() {
        if (deviceId != null) {
            return deviceId;
        }
        deviceId = getServiceName() + "_"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "_" + PushUtils.generateRandomId();
        return deviceId;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    public static String getPlatform() {
        return "android";
    }

    /**
     * Needs either location permission and asks only the network provider; it returns null without
     * permission or without a cached fix. Any Throwable, such as a SecurityException, is logged
     * and also gives null.
     */
    public Location getLastKnownLocation() {
        if ( PushUtils.hasPermission(context, getCoarseLocationPermission())
                || PushUtils.hasPermission(context, getFineLocationPermission()) ) {
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Throwable t) {
                PushUtils.logException(t);
            }
        }
        return null;
    }

    /**
     * Return a remote resource url
     * @return the url of the resource
     */

    private String resolveUrl(String relativeUrlPath) {
        // An absolute http or https path is used unchanged; any other path is appended to baseUrl,
        // e.g. "login" becomes base + "login". A leading slash is kept, so "/login" gives
        // "…/api//login", and null yields the base alone.
        if (relativeUrlPath == null) {
            return baseUrl;
        }
        String url = relativeUrlPath.trim();
        if (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)) {
            return url;
        }
        return baseUrl.concat(url);
    }

    private void validateUrl(String url, String name) throws ConfigurationException {
        // Rejects null, empty and non-http(s) values, reporting the given setting name with the
        // value.
        if (TextUtils.isEmpty(url) || !(URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url))) {
            throw new ConfigurationException(name, url);
        }
    }

    public String getAppVersion() {
        // Stays the empty string when the package lookup fails.
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            PushUtils.logException(e);
        }
        return version;
    }
}
