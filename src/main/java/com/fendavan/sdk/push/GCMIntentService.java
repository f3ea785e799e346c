/*
 * Handles push-service callbacks. An incoming message is routed one of three ways: an overlay
 * delivery report plus a notification, a conversation display, or a plain notification. A new
 * registration id is forwarded to RokoPush.register. Message handling first waits for
 * RokoMobi.start to call back, then does its work on the UI thread through ThreadUtils.
 */
package com.fendavan.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.push.gcm.GCMBaseIntentService;
import com.fendavan.sdk.tools.ThreadUtils;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = GCMIntentService.class.getSimpleName();

    @Override
    protected void onMessage(final Context context, final Intent intent) {
        Log.d(TAG, "Message in");
        // Routing is deferred until RokoMobi.start invokes the callback, so nothing is shown if
        // that callback never runs.
        RokoMobi.start(context, new RokoMobi.CallbackStart() {
            @Override
            public void start() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // overlayId is checked before conversationId, so an intent carrying both
                        // reports the overlay and shows a notification, never the conversation.
                        if (intent.hasExtra("overlayId")) {
                            pulNotificationSent(intent.getStringExtra("overlayId"));
                            showDefaultNotification(context, intent);
                        } else if (intent.hasExtra("conversationId")) {
                            showInstabot(intent);
                        } else {
                            showDefaultNotification(context, intent);
                        }
                    }
                });
            }
        });
    }

    private void pulNotificationSent(String id) {
        PushNotificationHelper.pushNotificationSent(id);
    }

    protected void showInApp(Context context, Intent intent, String key) {
        PushNotificationHelper.showInApp(context, intent.getExtras(), key);
    }

    private void showInstabot(final Intent intent) {
        PushNotificationHelper.showInstabot(intent.getStringExtra("conversationId"));
    }

    @Override
    protected void onError(Context context, String errorId) {

    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d(TAG, "register " + registrationId);
        // The token is posted to the API; a success response with a body marks this device as
        // registered.
        RokoPush.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    protected void showDefaultNotification(Context context, Intent intent) {
        PushNotificationHelper.showDefaultNotification(context, intent.getExtras());
    }
}
