/*
 * Static helpers behind push handling: posting the system notification, showing in-app content or
 * falling back to that notification when the app is not active, opening a conversation, and
 * reporting an overlay delivery as an analytics event after fetching the overlay.
 * showDefaultNotification picks the target activity from the message extras. The rkMsgId value
 * serves as both the pending-intent request code and the notification id.
 */
package com.fendavan.sdk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.instabot.Instabot;
import com.fendavan.sdk.json.Json;
import com.fendavan.sdk.push.inapp.InApp;
import com.fendavan.sdk.push.inapp.InAppActivity;
import com.fendavan.sdk.push.inapp.InAppType;

import java.util.UUID;

public class PushNotificationHelper {

    private static final String TAG = "RokoPush";
    private static final int RKMSGID_DID_NOT_RECEIVED = -1;

    public static void showDefaultNotification(Context context, Bundle bundle) {
        String message = bundle.getString("message");
        // -1 stays when rkMsgId is absent or not a number; Integer.parseInt throws
        // NumberFormatException for null too, so a missing key also lands in the catch.
        int rkMsgID = RKMSGID_DID_NOT_RECEIVED;
        try {
            rkMsgID = Integer.parseInt(bundle.getString("rkMsgId"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e(TAG, "Must be message id with the key <rkMsgId>");
        }

        CharSequence tickerText = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Intent notificationIntent;
        // In-app messages open InAppActivity, and overlayId wins over promoCampaignId when both
        // are present. For example, overlayId "x" gives _id "x" with TYPE_OVERLAY.
        if (bundle.containsKey("overlayId") || bundle.containsKey("promoCampaignId")) {
            notificationIntent = new Intent(context, InAppActivity.class);
            String id;
            InAppType type;
            if (bundle.containsKey("overlayId")) {
                id = bundle.getString("overlayId");
                type = InAppType.TYPE_OVERLAY;
            } else {
                id = bundle.getString("promoCampaignId");
                type = InAppType.TYPE_PROMO;
            }
            notificationIntent.putExtra("_id", id);
            // CLEAR_TASK only takes effect together with NEW_TASK, so the activity starts as the
            // root of a freshly cleared task.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("data_type", type);
        } else {
            // A plain message needs either a parsed id or a message text; with neither, no
            // notification is posted. The configured push activity value is used as the intent's
            // action.
            if (rkMsgID != RKMSGID_DID_NOT_RECEIVED || message != null)
                notificationIntent = new Intent(RokoMobi.getSettings().getPushActivity());
            else
                return;
        }
        // All original extras are copied, so the opened activity sees rkMsgId, message and the
        // rest, which RokoPush.notificationOpened reads.
        notificationIntent.putExtras(bundle);

        // Messages with different ids keep separate pending intents. With FLAG_UPDATE_CURRENT, a
        // repeated id, including the shared -1, replaces the previous extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, rkMsgID, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(getIcon(context));
        builder.setContentTitle(tickerText);
        builder.setContentText(message);
        builder.setAutoCancel(true);
        if (bundle.containsKey("isPlaySound") && "true".equals(bundle.getString("isPlaySound")))
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using rkMsgID as the notification id means a new message with the same id replaces the
        // earlier one on screen. For example, two messages without rkMsgId both use -1.
        notificationManager.notify(rkMsgID, notification);
    }

    /**
     * Picks the icon in order: the ROKOMobiNotificationIcon manifest meta-data value, then the
     * application icon, then a bundled drawable. With no meta-data, ai.metaData is null and the
     * resulting NullPointerException is caught, leaving 0 so the fallbacks apply.
     */
    private static int getIcon(Context context) {
        int applicationIcon = 0;
        try {
            ApplicationInfo ai;
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            applicationIcon = bundle.getInt("ROKOMobiNotificationIcon");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (applicationIcon == 0) {
            applicationIcon = context.getApplicationInfo().icon;
            if (applicationIcon == 0)
                applicationIcon = R.drawable.ic_info_black_24dp;
        }
        return applicationIcon;
    }

    public static void showInstabot(String conversationID) {
        Log.i(TAG, "showInstabot: ");
        Instabot instabot = new Instabot();
        instabot.show(conversationID, 0L);
    }

    public static void showInApp(Context context, Bundle bundle, String key) {
        // The in-app view is shown directly only when a RokoMobi instance exists and reports the
        // app as active; otherwise the same bundle goes through showDefaultNotification. Key
        // "overlayId" maps to TYPE_OVERLAY and any other key maps to TYPE_PROMO.
        if (RokoMobi.getInstance() != null && RokoMobi.getInstance().isAppActive())
            InApp.show(bundle.getString(key), "overlayId".equals(key) ? InAppType.TYPE_OVERLAY : InAppType.TYPE_PROMO);
        else
            showDefaultNotification(context, bundle);
    }

    public static void pushNotificationSent(String overlayID) {
        // A null id makes this a no-op. Otherwise the overlay is fetched from apiUrl +
        // "/overlays/" + id, and a non-null body produces a sent event with a random messageId and
        // the overlay's name.
        if (overlayID != null) {
            final String id = overlayID;
            String url = RokoMobi.getSettings().apiUrl + "/overlays/" + overlayID;
            RokoHttp.GET(url, null, new ResponseCallback() {
                @Override
                public void success(Response response) {
                    if (response.body != null) {
                        Log.i("GCMIntentService", "pushNotificationSent response success:\n" + response);
                        InAppResponse inAppData = Json.parse(response.body, InAppResponse.class);
                        Event event = new Event("_ROKO.Notifications.Sent");
                        event.set("messageId", UUID.randomUUID());
                        event.set("notificationId", id);
                        event.set("notificationName", inAppData.data.name);
                        // Campaign fields are added only when present, so overlays outside a
                        // campaign omit them.
                        if (inAppData.data.campaignId != null) {
                            event.set("campaignId", inAppData.data.campaignId);
                        }
                        if (inAppData.data.campaignName != null) {
                            event.set("campaignName", inAppData.data.campaignName);
                        }
                        RokoLogger.addEvents(event);
                    }
                }

                @Override
                public void failure(Response response) {
                    Log.i("GCMIntentService", "pushNotificationSent response failure:\n" + response);
                }


            });
        }
    }
}
