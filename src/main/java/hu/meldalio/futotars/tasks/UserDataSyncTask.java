/*
 * Runs a two-way sync of the active user's training sessions, planned movements and profile
 * settings with the backend. run() first reads unsynced and deleted local records into one
 * UserDataSyncRequest and closes the database before the blocking synchronize call. It then
 * reopens the database and applies the server response inside one transaction. The load helpers
 * fill the request and return the local items so run can stamp them synced afterwards. The save
 * helpers write server items and return false on failure, which makes run stop without committing,
 * so the last-sync mark only advances after all steps succeed.
 */
package hu.meldalio.futotars.tasks;

import android.database.sqlite.SQLiteDatabase;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.UserPrefs;
import hu.meldalio.futotars.collection.dao.PlannedMovementDao;
import hu.meldalio.futotars.collection.dao.TrainingSessionDao;
import hu.meldalio.futotars.collection.dao.UserDao;
import hu.meldalio.futotars.collection.model.user.UserSession;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotars.services.NetworkGcmTaskService;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.BackendHelper;
import hu.meldalio.futotarsbackend.ApiException;
import hu.meldalio.futotarsbackend.api.UserDataApi;
import hu.meldalio.futotarsbackend.model.PlannedMovement;
import hu.meldalio.futotarsbackend.model.Settings;
import hu.meldalio.futotarsbackend.model.TrainingSession;
import hu.meldalio.futotarsbackend.model.User;
import hu.meldalio.futotarsbackend.model.UserDataSyncRequest;
import hu.meldalio.futotarsbackend.model.UserDataSyncResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserDataSyncTask {

    /**
     * Every return statement yields true, including when the server call throws an ApiException or
     * a save step fails, so the result does not tell the caller whether any data changed.
     */
    public static boolean run() {

        UserDataApi userDataApi = new UserDataApi();

        UserSession userSession = UserManager.getInstance().getActiveUser();

        long userId;
        long sync;
        UserDataSyncRequest request;

        Long userSettingsId;
        SessionTracker[] trainingSessions;
        PlannedMovement[] plannedMovements;

        // Opened only to read local state; the finally closes it before the network call, so the
        // database is not held open while waiting on the server.
        SQLiteDatabase db = DataManager.getInstance().openDatabase();

        try {
            userId = userSession.getProfile().getId();
            // The stored last-sync value goes into the request as lastSync and is logged at both
            // start and end.
            sync = UserPrefs.getUserDataSync(userId);

            AppLogger.logInfo("UserDataSyncTask run start", sync);

            request = new UserDataSyncRequest();
            request.setLastSync(sync);

            trainingSessions = loadTrainingSessions(db, request);
            plannedMovements = loadPlannedMovements(db, request);
            userSettingsId = loadUser(db, request);

        } finally {
            DataManager.getInstance().closeDatabase();
        }

        UserDataSyncResponse response = null;
        try {
            // A failed call leaves response null, which skips the whole apply step, so nothing is
            // stamped and the local records stay unsynced for the next run.
            response = userDataApi.synchronize(request);
            BackendHelper.logSyncErrors(response);
        } catch (ApiException ae) {
            AppLogger.logException(ae);
        }

        if (response != null) {
            db = DataManager.getInstance().openDatabase();
            // One transaction spans every write below. Each early return leaves through the
            // finally without setTransactionSuccessful, so the changes made so far are rolled back
            // and the last-sync mark is not moved.
            db.beginTransaction();

            try {

                // Save new tracks from server
                for (TrainingSession ts : response.getTrainingSessions()) {
                    if (!saveTrainingSession(db, ts)) {
                        return true;
                    }
                }

                // Update local tracks for saved server items
                for (SessionTracker ts : trainingSessions) {
                    // Uses the trackers captured before the network call, not a fresh query, so
                    // sessions completed locally in the meantime are not stamped synced.
                    if (ts.getState().getSessionId() > 0) {
                        DataManager.getInstance().getLocationDao().updateSessionSync(db, ts.getState().getSessionId(), System.currentTimeMillis());
                    }
                }

                // Delete local tracks for deleted server items and local deleted items
                List<Long> deletedIds = new ArrayList<>();
                // Server-side deletions and locally deleted ids are merged without deduplication,
                // so an id present in both lists is passed to deleteSessionCascade twice.
                deletedIds.addAll(response.getDeletedTrainingSessions());
                deletedIds.addAll(DataManager.getInstance().getLocationDao().getDeletedLocalSessionIds(db));

                for (long deletedId : deletedIds) {
                    DataManager.getInstance().getLocationDao().deleteSessionCascade(db, deletedId);
                }

                // Save new plans from server
                for (PlannedMovement pm : response.getPlannedMovements()) {
                    if (!savePlannedMovement(db, pm)) {
                        return true;
                    }
                }

                // Update local plans for saved server items
                for (PlannedMovement pm : plannedMovements) {
                    if (pm.getId() != null && pm.getId() > 0) {
                        DataManager.getInstance().getProfileDao().updateSync(db, pm.getId(), System.currentTimeMillis());
                    }
                }

                // Delete local plans for deleted server items
                for (long deletedId : response.getDeletedPlannedMovements()) {
                    // Unlike sessions, only the server's list of deleted plans is applied here.
                    DataManager.getInstance().getProfileDao().deleteById(db, deletedId);
                }

                // Save user data from server
                if (response.getUser() != null || response.getSettings() != null) {
                    // Called when either part is present; saveUser checks the user and the
                    // settings separately for null.
                    if (!saveUser(db, response.getUser(), response.getSettings())) {
                        return true;
                    }
                }

                // Update user data for saved server items
                if (userSettingsId != null) {
                    // userSettingsId is null when loadUser found no unsynced user, and then no
                    // stamp is written.
                    DataManager.getInstance().getSettingsDao().updateSync(db, userSettingsId, System.currentTimeMillis());
                }

                // Save successful transaction
                db.setTransactionSuccessful();

                // This and the sync mark run after the transaction is marked successful but before
                // endTransaction commits it.
                UserManager.getInstance().clearCache(userId);

                UserPrefs.setUserDataSync(userId);

                AppLogger.logInfo("UserDataSyncTask run end", sync);

            } finally {
                db.endTransaction();
                DataManager.getInstance().closeDatabase();
            }

            return true;
        }

        return true;
    }

    /**
     * TRAINING SESSIONS
     */
    private static SessionTracker[] loadTrainingSessions(SQLiteDatabase db, UserDataSyncRequest request) {

        // Converts each completed, unsynced tracker into the API model for the request. It returns
        // the trackers themselves, which run later uses to stamp sync times; the deleted session
        // ids travel in the same request.
        TrainingSessionDao dao = DataManager.getInstance().getLocationDao();
        SessionTracker[] trainingSessions = dao.getCompletedUnsyncedSessions(db);

        List<TrainingSession> _trainingSessions = new ArrayList<>();
        for (SessionTracker ts : trainingSessions) {
            _trainingSessions.add(ts.toTrainingSession());
        }

        request.setTrainingSessions(_trainingSessions);
        request.setDeletedTrainingSessions(dao.getDeletedSessionIds(db));
        return trainingSessions;
    }

    private static boolean saveTrainingSession(SQLiteDatabase db, TrainingSession session) {

        AppLogger.logInfo("updateTrainingSession start");
        // This transaction is nested inside run's transaction. On Android, a nested transaction
        // that ends without being marked successful makes the outer one roll back at its end. A
        // caught failure here therefore still undoes the whole apply step, and run stops on the
        // false without advancing the last-sync mark.
        db.beginTransaction();

        try {

            TrainingSessionDao dao = DataManager.getInstance().getLocationDao();

            AppLogger.logInfo("updateTrainingSession", session.getId(), "-------", session.getClientId());
            // A non-zero client id marks a server session that answers one first created on this
            // device, so the existing session, lap and location rows are updated with both ids
            // instead of inserting anything. A zero client id takes the else path and stores the
            // server session as a new tracker.
            if (session.getClientId() != 0L) {
                dao.updateSessionId(db, session.getId(), session.getClientId());
                dao.updateLapSessionId(db, session.getId(), session.getClientId());
                dao.updateLocationSessionId(db, session.getId(), session.getClientId());

                dao.updateSessionSync(db, session.getId(), System.currentTimeMillis());

                // Manual entries are left out of the scheduled training-data upload.
                if (!session.getIsManualEntry()) {
                    NetworkGcmTaskService.scheduleUploadTrainingData(AppContext.getInstance().getContext(),
                            session.getId());
                }
            } else {
                // The tracker is built from the server model so that replaceSession receives both
                // its state and the tracker itself.
                SessionTracker st = new SessionTracker(session);
                dao.replaceSession(db, st.getState(), st);
                dao.updateSessionSync(db, session.getId(), System.currentTimeMillis());
            }

            db.setTransactionSuccessful();
            return true;

        } catch (Exception e) {
            AppLogger.logException(e);
            return false;

        } finally {
            db.endTransaction();
            AppLogger.logInfo("updateTrainingSession end");
        }
    }

    /**
     * PLANNED MOVEMENTS
     */
    private static PlannedMovement[] loadPlannedMovements(SQLiteDatabase db, UserDataSyncRequest request) {
        PlannedMovementDao dao = DataManager.getInstance().getProfileDao();
        // Unlike training sessions, the unsynced plans go into the request as they are, with no
        // conversion.
        PlannedMovement[] plannedMovements = dao.getUnsynced(db);

        request.setPlannedMovements(Arrays.asList(plannedMovements));
        request.setDeletedPlannedMovements(dao.getDeletedIds(db));
        return plannedMovements;
    }

    private static boolean savePlannedMovement(SQLiteDatabase db, PlannedMovement pm) {

        AppLogger.logInfo("updatePlannedMovement start");
        // Same shape as saveTrainingSession: a nested transaction, and false on any exception,
        // which makes run roll back the whole apply step.
        db.beginTransaction();

        try {
            PlannedMovementDao dao = DataManager.getInstance().getProfileDao();

            AppLogger.logInfo("updatePlannedMovement", pm.getId(), "-------", pm.getClientId());
            // For a plan the server echoes back, updateIdByClientId receives both ids; otherwise
            // the plan is saved as new, and either way updateSync then stamps it by the server id.
            if (pm.getClientId() != 0L) {
                dao.updateIdByClientId(db, pm.getId(), pm.getClientId());
            } else {
                dao.save(db, pm);
            }

            dao.updateSync(db, pm.getId(), System.currentTimeMillis());

            db.setTransactionSuccessful();
            return true;

        } catch (Exception e) {
            AppLogger.logException(e);
            return false;

        } finally {
            db.endTransaction();
            AppLogger.logInfo("updatePlannedMovement end");
        }
    }

    /**
     * USER
     */
    private static Long loadUser(SQLiteDatabase db, UserDataSyncRequest request) {
        UserDao dao = DataManager.getInstance().getSettingsDao();
        // Returns the unsynced user's id, or null when there is none, in which case the request
        // carries no user or settings.
        UserSession userSession = dao.queryUnsyncedUser(db);

        if (userSession != null) {
            request.setUser(userSession.getProfile());
            request.setSettings(userSession.getSettings());
            return userSession.getUserId();
        }

        return null;
    }

    private static boolean saveUser(SQLiteDatabase db, User user, Settings settings) {

        // No transaction of its own: the writes go straight into run's transaction, so a false
        // return is still rolled back through run's early exit.
        boolean saved;
        try {
            UserDao dao = DataManager.getInstance().getSettingsDao();
            if (user != null) {
                dao.upsertUser(db, user);
                dao.updateSync(db, user.getId(), System.currentTimeMillis());
            }

            if (settings != null) {
                dao.upsertSettings(db, settings);
                // Settings are stamped through their own user id, not through the user object,
                // which may be null here.
                dao.updateSync(db, settings.getUserId(), System.currentTimeMillis());
            }
            saved = true;
        } catch (Exception e) {
            AppLogger.logException(e);
            saved = false;
        }

        AppLogger.logInfo("updateUser end");
        return saved;
    }
}
