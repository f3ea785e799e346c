/*
 * Sends every stored event record that has the status "clean" to the events endpoint and then
 * updates their status based on the HTTP code. A first transaction loads the "clean" records and
 * marks them "progress", so a job that runs at the same time does not pick up the same batch.
 * After the request, a second transaction deletes the batch, puts it back to "clean", or marks it
 * "invalid". The return value tells the caller whether the job ended without error.
 */
package hu.meldalio.push.event;

import android.content.Context;

import hu.meldalio.push.PushFcmTaskService;
import hu.meldalio.push.PushReceiver;
import hu.meldalio.push.storage.MessageDao;
import hu.meldalio.push.storage.PushDatabase;
import hu.meldalio.push.support.PushConfig;
import hu.meldalio.push.support.PushUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Responsible to run event report logic
 */
public class EventReportJob {
    /**
     * Runs report job
     *
     * @param context the Context instance
     * @return job was finished successfully
     */
    public static boolean runEventReport(Context context, PushDatabase pushDatabase) {
        // Check network
        if (!PushFcmTaskService.isNetworkAvailable(context)) {
            // Without a network the job stops before touching the database, so the records stay
            // "clean" for a later run.
            return false;
        }

        // Load clean records
        List<EventRecord> events = null;
        // Loading and marking happen in one transaction so that the same list of records is what
        // later gets deleted or updated.
        try {
            pushDatabase.beginTransaction();

            MessageDao messageDao = pushDatabase.getMessageDao();
            events = messageDao.findByStatus("clean");

            if (events != null && events.size() > 0) {
                // Change events status to process
                messageDao.updateStatus(events, "clean", "progress");
            }

        } finally {
            pushDatabase.endTransaction();
        }

        // Check events
        if (events == null || events.size() <= 0) {
            // Having nothing to report counts as success, and no request is sent.
            return true;
        }

        // Job start
        PushUtils.logInfo("[JOB]Event report job started");

        // Events into maps
        List<Map<String, Object>> jsonParams = new ArrayList<>();
        for (EventRecord event : events) {
            jsonParams.add(event.toMap());
        }

        // Send request
        Map result = PushUtils.sendRequest(PushConfig.peekInstance().getEventsUrl(), jsonParams);

        // Request result
        PushUtils.logInfo("[NETWORK]Event report response", result);

        // Get result
        boolean noError = true;
        try {
            pushDatabase.beginTransaction();
            MessageDao messageDao = pushDatabase.getMessageDao();
            // If the result has no "code", unboxing throws, the catch block below handles it, and
            // the batch stays in "progress".
            int code = (int) result.get("code");

            // Update
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_BAD_REQUEST) {
                // Remove messages with processed state
                boolean remove = messageDao.deleteByStatus(events, "progress");
                if (!remove) {
                    PushUtils.logError("[JOB]Event report remove failed");
                }
            } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                // A 500 puts the batch back to "clean", so the next run sends it again, and the
                // job still reports failure.
                noError = false;

                // Set all messages back to clean state
                boolean updateState = messageDao.updateStatus(events, "progress", "clean");
                if (!updateState) {
                    PushUtils.logError("[JOB]Event report status update failed");
                }
            } else {
                // Handle as error
                noError = false;

                // Update all messages with error state
                boolean updateState = messageDao.updateStatus(events, "progress", "invalid");
                if (!updateState) {
                    PushUtils.logError("[JOB]Event report status update failed");
                }

                PushReceiver.broadcast(context, "hu.meldalio.push.ERROR_OCCURRED", new Exception("[JOB]Event report send failed" + result));
            }
        } catch (Exception e) {
            // The records keep whatever status they had when the exception was thrown, which is
            // often "progress".
            noError = false;
            PushUtils.logError("[JOB]Event report job failed" + e);
            PushReceiver.broadcast(context, "hu.meldalio.push.ERROR_OCCURRED", e);
        } finally {
            pushDatabase.endTransaction();
        }

        // Job end
        PushUtils.logInfo("[JOB]Event report job finished");
        // Returns false for a 500, for any code other than 200 or 400, and for an exception.
        return noError;
    }

}
