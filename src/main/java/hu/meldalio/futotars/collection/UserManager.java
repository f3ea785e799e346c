/*
 * Keeps a lazily created, process-wide cache of user sessions keyed by user id, plus the id of the
 * active user. getActiveUser and getUser read sessions from the settings DAO on a cache miss, and
 * clearCache forces the next getActiveUser call to read again. saveUser merges a server response
 * with local profile data and persists the result. It then fetches the active session again,
 * stores the backend credentials, runs the migrator and may schedule a data sync. logout clears
 * the stored login and session, then signs out of the Google or Facebook provider according to the
 * stored login type.
 */
package hu.meldalio.futotars.collection;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.collection.migration.UserMigrator;
import hu.meldalio.futotars.collection.model.user.UserProfileModel;
import hu.meldalio.futotars.collection.model.user.UserSession;
import hu.meldalio.futotars.collection.model.user.UserSettings;
import hu.meldalio.futotars.services.NetworkGcmTaskService;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.BackendHelper;
import hu.meldalio.futotarsbackend.model.Settings;
import hu.meldalio.futotarsbackend.model.User;

public class UserManager {
    /**
     * Id of the session that getActiveUser last resolved; null before the first call and after
     * clearCache.
     */
    private Long activeUserId;
    /**
     * Holds at most three sessions. Adding a fourth evicts the least recently used one, so the
     * active session can drop out and is then read again by getActiveUser.
     */
    private LruCache<Long, UserSession> userCache = new LruCache<>(3);

    /**
     * Holder idiom: the JVM initializes this nested class, and with it the instance, on the first
     * getInstance call, and runs that initialization once even with concurrent callers.
     */
    private static class UserManagerHolder {
        private static final UserManager instance = new UserManager();
    }

    public static UserManager getInstance() {
        return UserManagerHolder.instance;
    }

    private UserManager() {
    }

    /**
     * Only the first call, the first call after clearCache, or a call after the active session left
     * the cache, reads the current user from the store and stores its backend credentials. Later
     * calls just return the cached entry.
     */
    public UserSession getActiveUser() {
        // Reads from the store when no active id is known yet or when its session was evicted from
        // the cache.
        if (activeUserId == null || userCache.get(activeUserId) == null) {
            UserSession user = DataManager.getInstance().getSettingsDao().findCurrentUser();
            activeUserId = user.getUserId();
            AppLogger.logInfo("UserManager", " getActive id: ", activeUserId);

            // A session may already be cached under this id, for example from getUser. In that
            // case the cached object is kept and returned, and the one just read is dropped.
            if (userCache.get(activeUserId) == null) {
                userCache.put(activeUserId, user);
            }

            // Runs on every re-read, so the backend helper holds the email and session id of the
            // user the store reports as current.
            BackendHelper.storeCredentials(user.getProfile().getEmail(), user.getSessionId(AppContext.getInstance().getContext()));
        }
        return userCache.get(activeUserId);
    }

    /**
     * On a cache miss, reads the user by id. Id 0 with no stored row gets a default session; any
     * other unknown id is not cached, and the call returns null. Example: getUser(0) with an empty
     * store caches and returns UserSession.createDefault() under key 0.
     */
    public UserSession getUser(long userId) {
        if (userCache.get(userId) == null) {
            AppLogger.logInfo("UserManager", " get id: ", userId);

            UserSession user = DataManager.getInstance().getSettingsDao().findUserById(userId);
            if (user == null && userId == 0) {
                user = UserSession.createDefault();
            }

            if (user != null) {
                userCache.put(userId, user);
            }
        }

        return userCache.get(userId);
    }

    public void clearCache(long userId) {
        AppLogger.logInfo("UserManager", " clearCache id: ", userId);

        // Only the given id leaves the cache, but the active id is reset whatever id was passed,
        // so the next getActiveUser call re-reads the current user.
        userCache.remove(userId);
        activeUserId = null;
    }

    public UserProfileModel getUserProfile(long userId) {
        return getUser(userId).getProfile();
    }

    public UserProfileModel getActiveUserProfile() {
        return getActiveUser().getProfile();
    }

    public void saveUser(Context context, int loginType, String clientToken, Settings settingsFromServer, User userFromServer, User profileLocalOrEmpty) {
        // The cached active session's profile and settings objects are the ones changed in place
        // in the branch without server settings.
        UserSession userForUpdate = getActiveUser();

        User userProfileForUpdate = userForUpdate.getProfile();
        Settings settingsForUpdate = settingsFromServer;

        UserSettings userSettingsForUpdate = userForUpdate.getSettings();

        if (settingsFromServer == null) {
            // Id 0 is the key getUser uses for the default session; only that session takes local
            // gender and birth year here.
            if (userForUpdate.getUserId() == 0L) {
                if (profileLocalOrEmpty.getGenderEnum() != null) {
                    userProfileForUpdate.setGenderEnum(profileLocalOrEmpty.getGenderEnum());
                }

                if (profileLocalOrEmpty.getBirthYear() != null) {
                    userProfileForUpdate.setBirthYear(profileLocalOrEmpty.getBirthYear());
                }
            }

            userProfileForUpdate.setEmail(userFromServer.getEmail());
            userProfileForUpdate.setId(userFromServer.getId());

            // The local UserSettings are saved back unchanged in place of server settings, which
            // requires UserSettings to be a Settings.
            settingsForUpdate = userSettingsForUpdate; // use what we have
        } else {
            // The server profile replaces the local one for saving; later fills write into the
            // server object.
            userProfileForUpdate = userFromServer;

            // preserve gender and birth year from the local profile
            if ((userFromServer.getGenderEnum() == null || userFromServer.getGenderEnum().equals(User.GenderEnumEnum.NA))
                    && profileLocalOrEmpty.getGenderEnum() != null) {
                userFromServer.setGenderEnum(profileLocalOrEmpty.getGenderEnum());
            }

            if (userFromServer.getBirthYear() == null && profileLocalOrEmpty.getBirthYear() != null) {
                userFromServer.setBirthYear(profileLocalOrEmpty.getBirthYear());
            }
        }

        // if empty put name and image
        if (TextUtils.isEmpty(userProfileForUpdate.getName()) && !TextUtils.isEmpty(profileLocalOrEmpty.getName())) {
            userProfileForUpdate.setName(profileLocalOrEmpty.getName());
        }

        if (TextUtils.isEmpty(userProfileForUpdate.getProfilePicture()) && !TextUtils.isEmpty(profileLocalOrEmpty.getProfilePicture())) {
            userProfileForUpdate.setProfilePicture(profileLocalOrEmpty.getProfilePicture());
        }

        // Saved under the profile id, which in both branches comes from the server user, stamped
        // with the current time.
        DataManager.getInstance().getSettingsDao()
                .saveUser(
                        userProfileForUpdate.getId(),
                        System.currentTimeMillis(),
                        settingsForUpdate,
                        userProfileForUpdate
                );

        // getActiveUser reads from the store again only if the active id was reset or evicted;
        // otherwise it returns the cached session.
        UserSession newUser = getActiveUser();
        // Stores the client token and login type; logout later reads the type through
        // getLoginProvider.
        newUser.saveSession(context, clientToken, loginType);

        BackendHelper.storeCredentials(newUser.getProfile().getEmail(), newUser.getSessionId(AppContext.getInstance().getContext()));

        UserMigrator.migrate(newUser);

        // A sync is scheduled only when the session holds a session id.
        if (newUser.getSessionId(context) != null) {
            NetworkGcmTaskService.scheduleUserDataSync(context);
        }
    }

    public void logout(Context context, GoogleApiClient googleApiClient) {
        UserSession user = getActiveUser();
        // Read before clearSession, so the provider checks below use the value from the login
        // being ended.
        int loginType = user.getLoginProvider(context);

        DataManager.getInstance().getSettingsDao().clearLogin(user.getUserId());
        user.clearSession(context);

        // Google login
        if (loginType == 1) {
            // Both Google calls are asynchronous and their results are only logged; with a
            // disconnected client, nothing is revoked and only the log line runs.
            if (googleApiClient.isConnected()) {
                Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        AppLogger.logInfo("Google revokeAccess status", status);
                    }
                });

                Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        AppLogger.logInfo("Google signOut status", status);
                    }
                });
            }

            AppLogger.logInfo("Google logout");
        }

        // Facebook login
        if (loginType == 0) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // LoginManager.logOut is called only when a Facebook access token is present.
            if (accessToken != null) {
                LoginManager.getInstance().logOut();
            }

            AppLogger.logInfo("Facebook logout token:", accessToken);
        }
    }
}
