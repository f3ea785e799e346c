package hu.meldalio.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import hu.meldalio.push.event.EventRecord;
import hu.meldalio.push.handler.PushMessage;
import hu.meldalio.push.model.Registration;
import hu.meldalio.push.storage.sqlite.DatabaseManager;
import hu.meldalio.push.support.PushConfig;
import hu.meldalio.push.support.PushUtils;

/**
 * Base responder to handle intents sent by push library
 */
public class PushReceiver extends BroadcastReceiver {
    /**
     * No data broadcast
     * @param context called with
     * @param action to handle
     */
    public static void broadcast(Context context, String action) {
        // This overload attaches no extras, so storeEvent finds no "payload" and never records an
        // event for it. Here the broadcast is sent before storeEvent; the other overloads send
        // after.
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
        storeEvent(context, intent, action);
    }

    /**
     * Broadcast with remote message
     * @param context called with
     * @param action to handle
     * @param message to send along
     */
    public static void broadcast(Context context, String action, RemoteMessage message) {
        // The RemoteMessage goes under "message", which storeEvent never reads. Broadcasts from
        // this overload create no event record, even for the six tracked actions.
        Intent intent = new Intent();
        intent.setAction(action);
        // A null message sends the bare action, so receivers must check hasExtra("message") before
        // reading it.
        if (message != null) {
            intent.putExtra("message", message);
        }
        // storeEvent runs first. If it throws, the exception reaches the caller and this broadcast
        // is never sent.
        storeEvent(context, intent, action);
        context.sendBroadcast(intent);
    }

    /**
     * Broadcast with push message
     * @param context called with
     * @param action to handle
     * @param message to send along
     */
    public static void broadcast(Context context, String action, PushMessage message) {
        // This is the only overload that sets "payload", the one extra storeEvent reads, so it is
        // the only path that writes event records.
        Intent intent = new Intent();
        intent.setAction(action);
        if (message != null) {
            intent.putExtra("payload", message);
        }
        // The event row and the "event" network task are queued before any receiver can see the
        // intent.
        storeEvent(context, intent, action);
        context.sendBroadcast(intent);
    }

    /**
     * Broadcast with user setup
     * @param context called with
     * @param action to handle
     * @param setup to send along
     */
    public static void broadcast(Context context, String action, Registration setup) {
        // The Registration goes under "setup". storeEvent ignores it, so no event record comes
        // from this overload.
        Intent intent = new Intent();
        intent.setAction(action);
        if (setup != null) {
            intent.putExtra("setup", setup);
        }
        storeEvent(context, intent, action);
        context.sendBroadcast(intent);
    }

    /**
     * Broadcast with error
     * @param context called with
     * @param action to handle
     * @param error to send along
     */
    public static void broadcast(Context context, String action, Exception error) {
        // The Exception goes under "error". Receivers get it only if the broadcast reaches them;
        // it is never stored as an event.
        Intent intent = new Intent();
        intent.setAction(action);
        if (error != null) {
            intent.putExtra("error", error);
        }
        storeEvent(context, intent, action);
        context.sendBroadcast(intent);
    }

    /**
     * Dispatch action
     * @param context called with
     * @param intent delivered
     */
    private void dispatchAction(Context context, Intent intent) {
        // getAction() can be null, and a Java switch on a null String throws NullPointerException.
        // Intents reaching this receiver must carry an action.
        String action = intent.getAction();
        // These strings must match the actions passed to the static broadcast methods exactly. A
        // subclass sees an action only through the hook named here.
        switch (action) {
            case "hu.meldalio.push.NOTIFICATION_RECEIVED":
                onNotificationReceived(context, intent);
                break;
            case "hu.meldalio.push.NOTIFICATION_FIRED":
                onNotificationFired(context, intent);
                break;
            case "hu.meldalio.push.NOTIFICATION_OPENED":
                onNotificationOpened(context, intent);
                break;
            case "hu.meldalio.push.NOTIFICATION_DISMISSED":
                onNotificationDismissed(context, intent);
                break;
            case "hu.meldalio.push.MESSAGE_RECEIVED":
                onMessageReceived(context, intent);
                break;
            case "hu.meldalio.push.MESSAGE_FIRED":
                onMessageFired(context, intent);
                break;
            case "hu.meldalio.push.MESSAGE_OPENED":
                onMessageOpened(context, intent);
                break;
            case "hu.meldalio.push.MESSAGE_DISMISSED":
                onMessageDismissed(context, intent);
                break;
            case "hu.meldalio.push.DROPPED_RECEIVED":
                onDroppedReceived(context, intent);
                break;
            case "hu.meldalio.push.UNKNOWN_RECEIVED":
                onUnknownReceived(context, intent);
                break;
            case "hu.meldalio.push.REGISTRATION_STARTED":
                onRegistrationStarted(context, intent);
                break;
            case "hu.meldalio.push.REGISTRATION_SUCCEEDED":
                onRegistrationSucceeded(context, intent);
                break;
            case "hu.meldalio.push.REGISTRATION_FAILED":
                onRegistrationFailed(context, intent);
                break;
            case "hu.meldalio.push.CONFIRMATION_RECEIVED":
                onConfirmationReceived(context, intent);
                break;
            case "hu.meldalio.push.CONFIRMATION_SUCCEEDED":
                onConfirmationSucceeded(context, intent);
                break;
            case "hu.meldalio.push.CONFIRMATION_FAILED":
                onConfirmationFailed(context, intent);
                break;
            case "hu.meldalio.push.LOGIN_STARTED":
                onLoginStarted(context, intent);
                break;
            case "hu.meldalio.push.LOGIN_SUCCEEDED":
                onLoginSucceeded(context, intent);
                break;
            case "hu.meldalio.push.LOGIN_FAILED":
                onLoginFailed(context, intent);
                break;
            case "hu.meldalio.push.ERROR_OCCURRED":
                onErrorOccurred(context, intent);
                break;
            // Unknown actions reach no hook; they are only logged.
            default:
                PushUtils.logError("Unhandled action " + action);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread. Hooks overridden by subclasses should return quickly
        // and move longer work elsewhere.
        dispatchAction(context, intent);
    }

    /**
     * Stores an event record for notification and message actions
     * @param context called with
     * @param intent delivered
     * @param action handled
     */
    private static void storeEvent(Context context, Intent intent, String action) {
        // Only the six RECEIVED, OPENED and DISMISSED actions get a type; FIRED, DROPPED, UNKNOWN
        // and the setup actions leave it null and store nothing. Notification and message variants
        // map to the same type string, e.g. both OPENED actions give "OPENED".
        String type = null;
        switch (action) {
            case "hu.meldalio.push.NOTIFICATION_RECEIVED":
                type = "RECEIVED";
                break;
            case "hu.meldalio.push.NOTIFICATION_OPENED":
                type = "OPENED";
                break;
            case "hu.meldalio.push.NOTIFICATION_DISMISSED":
                type = "DISMISSED";
                break;
            case "hu.meldalio.push.MESSAGE_RECEIVED":
                type = "RECEIVED";
                break;
            case "hu.meldalio.push.MESSAGE_OPENED":
                type = "OPENED";
                break;
            case "hu.meldalio.push.MESSAGE_DISMISSED":
                type = "DISMISSED";
                break;
        }
        if (type != null) {
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            // The hasExtra check keeps a missing payload from reaching the cast; without a payload
            // nothing is stored.
            PushMessage message = intent.hasExtra("payload") ? (PushMessage)intent.getSerializableExtra("payload") : null;
            if (message != null) {
                try {
                    // The insert and the task scheduling share one transaction. endTransaction in
                    // finally runs even when the insert throws.
                    databaseManager.beginTransaction();
                    databaseManager.getMessageDao().insert(
                            new EventRecord(message, PushConfig.peekInstance().getDeviceId(), type));
                    // One "event" network task is scheduled per stored record.
                    PushFcmTaskService.scheduleNetworkTask(context, "event");
                } finally {
                    databaseManager.endTransaction();
                }
            }
        }
    }

    /**
     * After push notification received
     * @param context called with
     * @param intent delivered
     */
    protected void onNotificationReceived(Context context, Intent intent) {
        // NOP
    }

    /**
     * After push notification fired
     * @param context called with
     * @param intent delivered
     */
    protected void onNotificationFired(Context context, Intent intent) {
        // NOP
    }

    /**
     * After push notification opened
     * @param context called with
     * @param intent delivered
     */
    protected void onNotificationOpened(Context context, Intent intent) {
        // NOP
    }

    /**
     * After push notification dismissed
     * @param context called with
     * @param intent delivered
     */
    protected void onNotificationDismissed(Context context, Intent intent) {
        // NOP
    }

    /**
     * After push message received
     * @param context called with
     * @param intent delivered
     */
    protected void onMessageReceived(Context context, Intent intent) {
        // NOP
    }

    /**
     * After push message fired
     * @param context called with
     * @param intent delivered
     */
    protected void onMessageFired(Context context, Intent intent) {
        // NOP
    }

    /**
     * After push message opened
     * @param context called with
     * @param intent delivered
     */
    protected void onMessageOpened(Context context, Intent intent) {
        // NOP
    }

    /**
     * After push message dismissed
     * @param context called with
     * @param intent delivered
     */
    protected void onMessageDismissed(Context context, Intent intent) {
        // NOP
    }

    /**
     * After dropped push received
     * @param context called with
     * @param intent delivered
     */
    protected void onDroppedReceived(Context context, Intent intent) {
        // NOP
    }

    /**
     * After unknown push received
     * @param context called with
     * @param intent delivered
     */
    protected void onUnknownReceived(Context context, Intent intent) {
        // NOP
    }

    /**
     * Before registration began
     * @param context called with
     * @param intent delivered
     */
    protected void onRegistrationStarted(Context context, Intent intent) {
        // NOP
    }

    /**
     * After registration succeeded
     * @param context called with
     * @param intent delivered
     */
    protected void onRegistrationSucceeded(Context context, Intent intent) {
        // NOP
    }

    /**
     * After registration failed
     * @param context called with
     * @param intent delivered
     */
    protected void onRegistrationFailed(Context context, Intent intent) {
        // NOP
    }

    /**
     * After confirmation received
     * @param context called with
     * @param intent delivered
     */
    protected void onConfirmationReceived(Context context, Intent intent) {
        // NOP
    }

    /**
     * After confirmation succeeded
     * @param context called with
     * @param intent delivered
     */
    protected void onConfirmationSucceeded(Context context, Intent intent) {
        // NOP
    }

    /**
     * After confirmation failed
     * @param context called with
     * @param intent delivered
     */
    protected void onConfirmationFailed(Context context, Intent intent) {
        // NOP
    }

    /**
     * Before login started
     * @param context called with
     * @param intent delivered
     */
    protected void onLoginStarted(Context context, Intent intent) {
        // NOP
    }

    /**
     * After login succeeded
     * @param context called with
     * @param intent delivered
     */
    protected void onLoginSucceeded(Context context, Intent intent) {
        // NOP
    }

    /**
     * After login failed
     * @param context called with
     * @param intent delivered
     */
    protected void onLoginFailed(Context context, Intent intent) {
        // NOP
    }

    /**
     * After error happened
     * @param context called with
     * @param intent delivered
     */
    protected void onErrorOccurred(Context context, Intent intent) {
        // NOP
    }
}
