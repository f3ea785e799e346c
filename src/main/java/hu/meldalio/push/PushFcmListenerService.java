package hu.meldalio.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hu.meldalio.push.handler.PayloadHandler;
import hu.meldalio.push.handler.PushMessage;
import hu.meldalio.push.storage.PushDatabase;
import hu.meldalio.push.storage.SetupDao;
import hu.meldalio.push.support.PushUtils;

import java.util.Map;

/**
 * A FCM messaging service implementációja. A push üzenetek kezdeti feldolgozására és a push típusának meghatározására szolgál.
 */
public class PushFcmListenerService extends FirebaseMessagingService {

    /**
     * Ez a metódus dolgozza fel a beérkező FCM push üzeneteit.
     * A push üzenetek payloadja egy {@link PushMessage} objektumba képeződik le.
     * Regisztrációs vagy ismeretlen push esetén a {@link PushReceiver} felé továbbítja az üzenetet,
     * és szükség esetén hálózati taszkot ütemez.
     *
     * @param message a firebase által küldött push üzenet
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushManager pushManager = PushManager.getInstance();
        // Without an initialized PushManager there is no database, so the message is dropped.
        if (pushManager == null) {
            return;
        }
        PushDatabase database = pushManager.getDatabase();
        PushUtils.logInfo("[PUSH]RAW push received. From:", message.getFrom(), ", CollapseKey:", message.getCollapseKey(), ", MessageType:", message.getMessageType(), ", SentTime:", message.getSentTime(), ", Data:", message.getData(), ", Notification:", message.getNotification());
        PushMessage pushMessage = new PushMessage(message);
        // The result holds "handled" (a notification or message push was processed) and "network"
        // (a network run is needed).
        Map<String, Boolean> result = PayloadHandler.handlePayload(getApplicationContext(), database, pushMessage);

        boolean notification = result.get("handled");
        boolean schedule = result.get("network");
        if (!notification) {
            // Only pushes the payload handler did not handle are checked for the "confirmation"
            // type.
            if ("confirmation".equals(pushMessage.getMessageType())) {
                PushUtils.logInfo("[PUSH]Registration push received");
                PushUtils.logInfo("[DB]Save registration token operation started");
                // The token is read from the raw data map under the "token" key and saved inside a
                // transaction.
                database.beginTransaction();
                SetupDao setupDao = database.getSetupDao();
                setupDao.saveToken((String) message.getData().get("token"));
                database.endTransaction();
                PushUtils.logInfo("[DB]Save registration token operation finished");
                PushReceiver.broadcast(getApplicationContext(), "hu.meldalio.push.CONFIRMATION_RECEIVED", message);
                // A confirmation always triggers a network run, whatever the payload handler
                // returned.
                schedule = true;
            } else {
                PushUtils.logInfo("[PUSH]Unknown push received");
                // An unknown push is only rebroadcast, and schedule keeps the handler's value.
                PushReceiver.broadcast(getApplicationContext(), "hu.meldalio.push.UNKNOWN_RECEIVED", message);
            }
        } else {
            PushUtils.logInfo("[PUSH]Notification or Message push received");
        }
        if (schedule) {
            PushUtils.logInfo("[PUSH]Message has remote content or confirmation");
            // With tag "network" and no extra delay, this runs at once on a background thread when
            // a network is available. Otherwise it schedules a window of 5 to 10 s.
            PushFcmTaskService.scheduleNetworkTask(getApplicationContext(), "network");
        }
    }

}
