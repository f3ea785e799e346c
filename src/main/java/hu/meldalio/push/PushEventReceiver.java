/*
 * Turns opening or dismissing a notification into app-wide broadcasts. onReceive maps the intent
 * action, and handleAction rebroadcasts the attached PushMessage, then fires any attached
 * PendingIntent.
 */
package hu.meldalio.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hu.meldalio.push.handler.PushMessage;
import hu.meldalio.push.support.PushUtils;

/**
 * Az értesítések megnyitásának és elvetésének kezelése.
 */
public class PushEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only these two action strings are handled. Any other action falls to default and does
        // nothing.
        switch(action) {
            case "CONTENT_INTENT":
                handleAction(context, intent, "hu.meldalio.push.NOTIFICATION_OPENED");
                break;
            case "DELETE_INTENT":
                handleAction(context, intent, "hu.meldalio.push.NOTIFICATION_DISMISSED");
                break;
            default:
        }
    }

    private void handleAction(Context context, Intent intent, String broadcastAction) {
        PushUtils.logInfo("PushEventReceiver action", broadcastAction);
        PendingIntent pendingIntent = intent.getParcelableExtra("intent");
        PushReceiver.broadcast(context, broadcastAction, (PushMessage) intent.getSerializableExtra("payload"));
        if (pendingIntent != null) {
            try {
                // Runs after the broadcast, so listeners are notified even when this PendingIntent
                // turns out to be cancelled, which is only logged.
                pendingIntent.send();
            } catch (PendingIntent.CanceledException ex) {
                PushUtils.logException(ex);
            }
        }
    }

}
