/*
 * Adds the SDK's identity headers to an HttpURLConnection. RokoHttp calls apply after setting the
 * request's own headers, so these values replace any of the same name. The token, device id and
 * session key are read from the current settings on each call and skipped when null, and the SDK
 * version header is always set.
 */
package com.fendavan.sdk.http;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.rokomobi.Settings;

import java.net.HttpURLConnection;

/**
 * Identifies the app (API token), the device and, once set, the user session on every request.
 */
public class RokoHeadersApplier implements RokoHttp.HeadersApplier {

    public static final String API_TOKEN = "X-Roko-Api-Token";
    public static final String DEVICE_ID = "X-Roko-Device-Id";
    public static final String SESSION_KEY = "X-Roko-Session-Key";
    public static final String SDK_VERSION = "X-Roko-Sdk-Version";

    @Override
    public void apply(HttpURLConnection connection) {
        Settings settings = RokoMobi.getSettings();
        if (settings.apiToken != null)
            connection.setRequestProperty(API_TOKEN, settings.apiToken);
        if (settings.getDeviceId() != null)
            connection.setRequestProperty(DEVICE_ID, settings.getDeviceId());
        if (settings.authSession != null)
            connection.setRequestProperty(SESSION_KEY, settings.authSession);
        connection.setRequestProperty(SDK_VERSION, Settings.sdkVersion);
    }
}
