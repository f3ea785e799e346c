/*
 * Public entry points for push. start hands the sender id to GCMRegistrar, and register posts the
 * resulting device token to the API and marks the registration on success. notificationOpened
 * turns a tapped notification's intent extras into an opened event and a PushData for the caller.
 * GCMIntentService.onRegistered calls register.
 */
package com.fendavan.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.json.Json;
import com.fendavan.sdk.push.gcm.GCMRegistrar;
import com.fendavan.sdk.tools.RokoTools;

import java.util.HashMap;
import java.util.TimeZone;

public class RokoPush {

    final private static String API_REGISTER = "/push/registrations/";
    final private static String DEVICE_TYPE = "Android";

    final private static String TAG = RokoPush.class.getSimpleName();

    public interface CallbackNotificationOpened {
        /**
         * Called when a notification was opened by the user.
         * @param data notification data
         */
        void success(PushData data);
    }

    /**
     * Starts registering the app with the push service.
     * @param senderId Sender Id
     */
    public static void start(String senderId) {
        // RokoMobi.getInstance() must be non-null here; otherwise this throws before registration
        // starts.
        GCMRegistrar.register(RokoMobi.getInstance().getApplicationContext(), senderId);
    }

    /**
     * Notification Opened
     * @param intent intent from broadcast
     * @param callback when Notification is opened
     */
    public static void notificationOpened(Intent intent, CallbackNotificationOpened callback) {
        if (intent != null) {
            // Only intents carrying an rkMsgId extra count as pushes; for all others the callback
            // is never called.
            String rkMsgID = intent.getStringExtra("rkMsgId");
            // Check if its a push
            if (rkMsgID != null) {

                // Send Event
                RokoLogger.addEvents(
                        new Event("_ROKO.Notifications.Opened")
                                .set("messageId", rkMsgID)
                                .set("openDate", RokoTools.currentTimeISO()));

                // Parse PushData
                PushData pushData = new PushData();
                // These fields mirror the extras copied into the notification intent, and any
                // absent extra becomes null. callback must be non-null once rkMsgId is present.
                pushData.rkMsgId = rkMsgID;
                pushData.message = intent.getStringExtra("message");
                pushData.from = intent.getStringExtra("from");
                pushData.collapseKey = intent.getStringExtra("collapse_key");
                pushData.promoCode = intent.getStringExtra("promoCode");
                pushData.overlayId = intent.getStringExtra("overlayId");
                pushData.promoCampaignId = intent.getStringExtra("promoCampaignId");
                pushData.conversationId = intent.getStringExtra("conversationId");

                // The payload extra is a JSON string, parsed here into a map.
                pushData.payload = Json.parse(intent.getStringExtra("payload"), HashMap.class);
                callback.success(pushData);
            }
        }
    }

    /**
     * Registration in ROKO server.
     * @param ctx Context
     * @param token Device token
     */
    public static void register(final Context ctx, final String token) {
        // The URL is apiUrl + "/push/registrations/" + device id, e.g. ending in
        // "/push/registrations/abc" for device id "abc". Any exception while building the URL or
        // the request is printed and swallowed, so the caller gets no signal.
        try {
            // registration url
            final String url = RokoMobi.getSettings().apiUrl + API_REGISTER + RokoTools.getDeviceId(ctx);

            // post data
            Json load = new Json() {

                // These field initialisers run when the anonymous object is created and capture
                // the session id, the token, the default time zone id such as "Europe/Paris", and
                // "Android".
                String applicationSessionUUID = RokoMobi.getSettings().getSessionId();
                String deviceToken = token;
                String timeZoneName = TimeZone.getDefault().getID();
                String platform = DEVICE_TYPE;
            };
            Log.d(TAG, "register url = " + url);
            Log.d(TAG, "register payload = " + load);
            RokoHttp.POST(url, null, load.toString(), new ResponseCallback() {
                @Override
                public void success(Response response) {
                    if (response.body != null) {
                        Log.d(TAG, response.body);
                        // The device is flagged as registered only for a success with a body;
                        // failures are only logged and leave the flag untouched.
                        GCMRegistrar.setRegisteredOnServer(ctx, true);
                    }
                }

                @Override
                public void failure(Response response) {
                    Log.e(TAG, "register failure\n" + response.body);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
