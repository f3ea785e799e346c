/*
 * Handles a refreshed FCM token. In one transaction it clears the push identifier on every stored
 * Registration and marks those with login open for login, then queues the network task if any were
 * marked.
 */
package hu.meldalio.push;

import com.google.firebase.iid.FirebaseInstanceIdService;

import hu.meldalio.push.model.Registration;
import hu.meldalio.push.storage.PushDatabase;
import hu.meldalio.push.storage.SetupDao;
import hu.meldalio.push.support.PushUtils;

import java.util.List;

/**
 * A FCM InstanceID token változásának állapotkezelése.
 */
public class PushInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        PushUtils.logInfo("[BASE]InstanceID token is updated");
        PushManager pushManager = PushManager.getInstance();
        if (pushManager == null) {
            return;
        }
        PushDatabase database = pushManager.getDatabase();
        boolean schedule = false;
        try {
            database.beginTransaction();
            SetupDao setupDao = database.getSetupDao();
            List<Registration> registrations = setupDao.getSelectColumns();
            for(Registration setup : registrations) {
                if (setup.isLoginOpen()) {
                    setup.setStatus("login");
                    schedule = true;
                }
                setup.setPushIdentifier(null);
                setupDao.insert(setup);
            }
        } finally {
            // Runs in finally so the transaction ends even if a DAO call throws. Scheduling
            // happens only after it closes.
            database.endTransaction();
        }
        if (schedule) {
            PushFcmTaskService.scheduleNetworkTask(this, "network");
        }
    }
}
