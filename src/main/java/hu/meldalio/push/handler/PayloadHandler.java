/*
 * Takes incoming push notifications and messages, checks them against the stored registration, and
 * then shows them, saves them for later, or drops them. handlePayload finds the Registration by
 * the message timestamp and external id. It checks expiry and the device and user filters. It then
 * either fires the payload now (broadcast plus a notification or a message report) or saves it
 * with status "data" (body still on the server) or "clean". sendStoredData claims the "data" rows,
 * fetches each body and writes each row back or deletes it. If any body arrived,
 * handleStoredPushes reloads "clean" and "invalid" rows and runs each one through handlePayload
 * again. Every storage access here sits between beginTransaction and endTransaction.
 */
package hu.meldalio.push.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.support.v4.app.NotificationCompat;

import hu.meldalio.push.PushEventReceiver;
import hu.meldalio.push.PushFcmTaskService;
import hu.meldalio.push.PushManager;
import hu.meldalio.push.PushReceiver;
import hu.meldalio.push.model.Device;
import hu.meldalio.push.model.Filter;
import hu.meldalio.push.model.Registration;
import hu.meldalio.push.storage.PayloadDao;
import hu.meldalio.push.storage.PushDatabase;
import hu.meldalio.push.storage.SetupDao;
import hu.meldalio.push.support.PushConfig;
import hu.meldalio.push.support.PushUtils;

import java.util.List;
import java.util.Map;

public class PayloadHandler {

    /**
     * Returns false at once when there is no network, and true when there is nothing to send.
     * After the first response that is neither 200 nor 404, no further requests are made in this
     * run. The remaining messages are still written back with status "data", so a later run
     * retries them.
     */
    public static boolean sendStoredData(Context context, PushDatabase database) {
        if (!PushFcmTaskService.isNetworkAvailable(context)) {
            return false;
        }
        boolean success = true;
        List<PushMessage> messages = null;
        // get messages with data
        try {
            // Moving the rows from "data" to "progress" in the same transaction as the read means
            // a second call's findByStatus("data") does not return them again while this loop is
            // running.
            database.beginTransaction();
            PayloadDao dao = database.getPayloadDao();
            messages = dao.findByStatus("data");
            if (messages != null && messages.size() > 0) {
                dao.updateStatus(messages, "data", "progress");
            }

        } finally {
            database.endTransaction();
        }

        int updatedNumber = 0;
        if (messages != null && messages.size() > 0) {
            PushUtils.logInfo("[JOB]Message (data on server) job started");
            for (PushMessage message : messages) {
                boolean save = true;
                // The configured message URL is a format template, and the message id is
                // substituted into it.
                String url = String.format(PushConfig.peekInstance().getMessageUrl(), message.getMessageId());
                // The default status is "data", so a skipped or failed request stores the row for
                // a retry. Only a 200 response overwrites it with "clean".
                message.setStatus("data");
                if (success) {

                    Map<String, Object> response = PushUtils.sendRequest(url, null);
                    PushUtils.logInfo("[NETWORK]Message (data on server) response",response);
                    // The response must carry "code" as an Integer. The cast unboxes it, so a
                    // missing code would throw.
                    int code = (int)response.get("code");
                    switch (code)
                    {
                        // On success the body is copied in if the server sent one. The on-server
                        // flag is cleared, and the "clean" status lets handleStoredPushes pick the
                        // row up.
                        case 200:
                            Map data = (Map)response.get("data");
                            if (data.containsKey("body"))
                                message.setData((String)data.get("body"));

                            message.setDataOnServer(0);
                            message.setStatus("clean");
                            updatedNumber++;
                            break;
                        // A 404 means the server holds no data for this id, so the stored row is
                        // deleted instead of saved.
                        case 404:
                            save = false;
                            break;
                        default:
                            success = false;
                            PushUtils.logInfo("[JOB]Message (data on server) job failed");
                            break;
                    }
                }
                try {
                    database.beginTransaction();
                    PayloadDao dao = database.getPayloadDao();
                    // Each message gets its own transaction. A crash part-way through leaves
                    // earlier messages already written back.
                    if (save)
                        dao.insert(message);
                    else
                        dao.delete(message);

                } finally {
                    database.endTransaction();
                }

            }
            PushUtils.logInfo("[JOB]Message (data on server) job finished");
        }
        // Stored pushes are handled again only when at least one body was fetched in this run.
        if (updatedNumber > 0) { // try to handle all data
            handleStoredPushes(context, database);
        }

        return success;
    }

    /**
     * Reads and deletes all "clean" and "invalid" rows in one transaction before any of them is
     * handled. handlePayload then stores again any that still cannot fire, for example a clean
     * message while login is closed, which is saved once more as "clean".
     */
    public static void handleStoredPushes(Context context, PushDatabase database) {
        List<PushMessage> messages = null;
        try {
            database.beginTransaction();
            PayloadDao dao = database.getPayloadDao();
            messages = dao.findByStatus("clean", "invalid");
            dao.deleteAll(messages);
        } finally {
            database.endTransaction();
        }

        if (messages != null && messages.size() > 0) {
            PushUtils.logInfo("[PUSH]Stored push Notification or Message were found");
            for (PushMessage message : messages) {
                handlePayload(context, database, message);
            }
        }
    }

    /**
     * Returns three flags. "handled" is true when the type is notification or message. "processed"
     * is true when the payload was fired or dropped. "network" is true when the body is still on
     * the server. Any other message type does nothing and returns all three false.
     */
    public static Map<String, Boolean> handlePayload(Context context, PushDatabase database, PushMessage message) {

        boolean notification = "notification".equals(message.getMessageType());
        boolean msg = "message".equals(message.getMessageType());
        boolean processed = false;
        boolean ping = false;

        if (msg || notification) { // notification or message

            PushUtils.logInfo("[PUSH]Handler operation started with payload", message);
            Long now = PushUtils.currentTimeMillis();
            Long expiry = message.getExpiration();

            Registration setup = null;
            try {
                database.beginTransaction();
                SetupDao dao = database.getSetupDao();
                // No matching registration makes setup null, and the payload falls through to the
                // dropped branch below.
                setup = dao.findByIdAndName(message.getTimestamp(), message.getExternalId());
            } finally {
                database.endTransaction();
            }

            PushUtils.logInfo("[PUSH]Handler operation started with setup", setup);

            Device device = null;
            if (setup != null) {
                device = setup.getDevice();
                // addPlatform is called on the device before its properties are matched against
                // the device filters.
                device.addPlatform();
            }
            // An expiry of 0 means the payload never expires. Otherwise now must be strictly
            // earlier: with expiry 1000, now 999 passes and now 1000 drops it.
            if (setup != null && (expiry == 0 || now < expiry)
                    && Filter.matchAll(message.getDeviceFilters(), device.getProperties())
                    && Filter.matchAll(message.getUserFilters(), setup.getChannels())) {

                boolean loginOpen = setup.isLoginOpen();
                ping = message.isDataOnServer();
                // The stored copy and the broadcasts carry the registration's external id, not the
                // one that arrived.
                message.setExternalId(setup.getExternalId());
                // The payload fires now only when login is open and the body is not waiting on the
                // server. Every other case is stored.
                boolean fire = loginOpen && !ping;
                // a payload that is shown right away is not stored
                if (!fire) {
                    try {
                        PushUtils.logInfo("[DB]Save push message or notification operation started");
                        database.beginTransaction();
                        // "data" rows are fetched by sendStoredData. "clean" rows wait for
                        // handleStoredPushes.
                        if (ping) // if still not received from server
                            message.setStatus("data");
                        else  // payload received or user not login
                            message.setStatus("clean");

                        PayloadDao dao = database.getPayloadDao();
                        dao.insert(message);
                    } catch (Exception e) {
                        PushUtils.logException(e);
                    } finally {
                        database.endTransaction();
                        PushUtils.logInfo("[DB]Save push message or notification operation finished");
                    }
                }

                // send event operation result by target
                if (notification) {
                    PushUtils.logInfo("[PUSH]Handler Notification received");
                    PushReceiver.broadcast(context, "hu.meldalio.push.NOTIFICATION_RECEIVED", message);
                    if (fire) {
                        PushUtils.logInfo("[PUSH]Handler Notification fired");
                        PushReceiver.broadcast(context, "hu.meldalio.push.NOTIFICATION_FIRED", message);
                        showNotification(context, message);

                        processed = true;
                    }
                }
                if (msg) {
                    PushUtils.logInfo("[PUSH]Handler Message received");
                    PushReceiver.broadcast(context, "hu.meldalio.push.MESSAGE_RECEIVED", message);
                    if (fire) {
                        PushUtils.logInfo("[PUSH]Handler Message fired");
                        PushReceiver.broadcast(context, "hu.meldalio.push.MESSAGE_FIRED", message);
                        reportMessageResult(context, message);
                        processed = true;
                    }
                }
            }
            else // push is dropped
            {
                // The payload is dropped when there is no registration, it has expired, or a
                // filter does not match. This still counts as processed.
                PushUtils.logInfo( "[PUSH]Handler dropped push message");
                PushReceiver.broadcast(context, "hu.meldalio.push.DROPPED_RECEIVED", message);
                processed = true;

            }

        }

        Map<String, Boolean> result = new ArrayMap<>();
        result.put("handled",notification || msg);
        result.put("processed",processed);
        result.put("network", ping);
        PushUtils.logInfo("Payload result:",result);
        // A payload whose body is still on the server also requests a network task tagged
        // "network".
        if (ping)
            PushFcmTaskService.scheduleNetworkTask(context, "network");

        return result;

    }

    /**
     * Shows a notification only when the PushManager has a factory and that factory returns a
     * builder. A null builder leaves the notification to the application. The built notification's
     * content and delete intents are wrapped: each original PendingIntent travels as the "intent"
     * extra, together with the payload, inside a broadcast to PushEventReceiver.
     */
    private static void showNotification(Context context, PushMessage pushMessage) {

        NotificationBuilder notificationFactory = PushManager.getInstance().getNotificationFactory();
        NotificationCompat.Builder notificationBuilder = null;
        if (notificationFactory == null) {
            PushUtils.logInfo("Notification arrived, but no NotificationFactory were found");
            return;
        }

        notificationBuilder = notificationFactory.build(pushMessage);

        Notification notification;
        if (notificationBuilder == null) {
            PushUtils.logInfo("Notification arrived, but no NotificationCompat.Builder were found, application handle notification");
            return;
        } else
            notification = notificationBuilder.build();


        // Extras do not count when Android matches PendingIntents. Random request codes keep these
        // PendingIntents from being matched to ones created for other notifications.
        int[] code = PushUtils.randomInts(2);
        Intent intent = new Intent(context, PushEventReceiver.class);
        intent.setAction("CONTENT_INTENT");
        intent.putExtra("intent", notification.contentIntent);
        intent.putExtra("payload", pushMessage);
        notification.contentIntent = PendingIntent.getBroadcast(context.getApplicationContext(), code[0], intent, 0);

        intent = new Intent(context, PushEventReceiver.class);
        intent.setAction("DELETE_INTENT");
        intent.putExtra("intent", notification.deleteIntent);
        intent.putExtra("payload", pushMessage);
        notification.deleteIntent = PendingIntent.getBroadcast(context.getApplicationContext(), code[1], intent, 0);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The factory also supplies the notification id.
        notificationManager.notify(notificationFactory.generateId(), notification);
    }

    /**
     * Asks the notifier whether the message was taken up. True broadcasts MESSAGE_OPENED, false
     * broadcasts MESSAGE_DISMISSED, and null broadcasts nothing. With no notifier set, the message
     * counts as dismissed. Any exception is logged and swallowed.
     */
    private static void reportMessageResult(Context context, PushMessage pushMessage) {

        Boolean result = null;
        PushManager pushManager = PushManager.getInstance();
        try {
            if (pushManager.getNotifier() != null) {
                result = pushManager.getNotifier().matches(pushMessage);

                if (result == null) {
                    return;
                }
                else if (result.booleanValue() == true) {
                    PushReceiver.broadcast(context, "hu.meldalio.push.MESSAGE_OPENED", pushMessage);
                } else {
                    PushReceiver.broadcast(context, "hu.meldalio.push.MESSAGE_DISMISSED", pushMessage);
                }

            } else {
                PushReceiver.broadcast(context, "hu.meldalio.push.MESSAGE_DISMISSED", pushMessage);
                PushUtils.logInfo("Unhandled message arrived, please set message handler");
            }

        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }


}
