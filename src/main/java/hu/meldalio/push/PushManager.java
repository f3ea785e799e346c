package hu.meldalio.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import hu.meldalio.push.handler.ChannelNotificationBuilder;
import hu.meldalio.push.handler.NotificationBuilder;
import hu.meldalio.push.handler.NotificationFilter;
import hu.meldalio.push.handler.PayloadHandler;
import hu.meldalio.push.model.Channel;
import hu.meldalio.push.model.Registration;
import hu.meldalio.push.storage.PushDatabase;
import hu.meldalio.push.storage.SetupCallback;
import hu.meldalio.push.storage.SetupDao;
import hu.meldalio.push.storage.sqlite.DatabaseManager;
import hu.meldalio.push.support.PushConfig;
import hu.meldalio.push.support.PushUtils;

import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Facade for Push library<br>
 * Handles Push library initialization
 */
public class PushManager {
    /* Singleton to manage library parameters */
    private static PushManager instance;
    /* Handles context so keep it */
    private final Context context;
    /* Custom notification factory */
    private NotificationBuilder notificationFactory;
    /* Notification filter */
    private NotificationFilter notifier;
    /* Push library configuration values */
    private final PushConfig settings;
    /* Database for the library, created always */
    private final PushDatabase database;
    /* List of channels assigned to new users */
    private List<Channel> messageFilters;
    /* Push library's foreground manager */
    PushForegroundManager foregroundManager;

    /**
     * Initializes service on context configuration
     * @param context on that working
     * @param name of service application
     * @param url base connection URL for Push service
     * @param key Base64 encoded key to connect service
     */
    private PushManager(Context context, String name, String url, String key) {
        // The stored context is returned by getContext() and is used by the foreground manager and
        // the job manager.
        this.context = context;
        // PushUtils and PushConfig are set up before the database, so later steps can log and read
        // settings.
        PushUtils.init(context);
        // Start with proper configuration
        settings  = PushConfig.getInstance(context);
        DatabaseManager.initialize(context);
        database = DatabaseManager.getInstance();
        // Generate or get Device ID
        try {
            // The device ID is read from the setup schema inside a transaction and stored in
            // settings before credentials are set.
            database.beginTransaction();
            SetupDao setupDao = database.getSetupDao();
            settings.setDeviceId(setupDao.getSchema());
        } finally {
            database.endTransaction();
        }
        // Base64.decode throws IllegalArgumentException on malformed input. A bad key fails here,
        // after the database and device ID are already set up.
        settings.setCredentials(name, url, Base64.decode(key, Base64.DEFAULT));
        PushUtils.logInfo("[SETUP]Device ID:", settings.getDeviceId());
        // Start if application has background reload
        if (PushConfig.getBackgroundReload(context) > 0) {
            // Background reload is scheduled only for a positive configured value. Zero or less
            // disables it.
            PushFcmTaskService.scheduleSetupJob(context, PushConfig.getBackgroundReload(context));
        }
        // Start only if app has foreground reload
        Integer foreground = PushConfig.getForegroundReload(context);
        // A foreground reload value of zero or less creates no manager. Otherwise the manager
        // binds to the Looper of the thread calling initialize.
        if (foreground > 0) {
            foregroundManager = new PushForegroundManager(foreground);
        }
    }

    /**
     * Initializes library with settings
     * @param context of the application
     * @param name of app using push library
     * @param url library's base path
     * @param key for library connection
     * @throws ConfigurationException if configuration is wrong for library
     */
    public static void initialize(Context context, String name, String url, String key)
            throws ConfigurationException {
        initialize(context, name, url, key, null, null);
    }

    /**
     * Initializes library with settings for token and trust manager
     * @param context of the application
     * @param name of app using push library
     * @param url library's base path
     * @param key for library connection
     * @param token for library connection
     * @param trustManager to use for HTTPS connections
     * @throws ConfigurationException if configuration is wrong for library
     */
    public static void initialize(
            Context context, String name, String url, String key, String token, X509TrustManager trustManager)
            throws ConfigurationException {
        // isReload becomes true only on the call that creates the instance. Later calls never
        // trigger the on-start reload.
        boolean isReload = false;
        // Only the first call builds the instance. Later calls ignore name, url and key, and apply
        // only the trust manager and token.
        if (instance == null) {
            instance = new PushManager(context, name, url, key);
            isReload = PushConfig.isOnStartReload(context);
        }
        // If trust manager not set it would not be used
        if (trustManager != null) {
            instance.setTrustManager(trustManager);
        }
        // Set token or validate default settings
        if (token != null) {
            // With a token, validation happens inside setToken; without one, the existing settings
            // are validated here. Either path can throw ConfigurationException.
            instance.setToken(token);
        } else {
            PushConfig.peekInstance().validate();
        }
        if (isReload) {
            // Runs after the token and trust manager are applied, so the reload uses the final
            // settings.
            instance.reloadUser();
        }
    }

    /**
     * Starts reload of user settings
     */
    public void reloadUser() {
        boolean reloadTaskAdded;
        try {
            database.beginTransaction();
            SetupDao setupDao = database.getSetupDao();
            // If logged in, start a setup to get data again async
            Registration setup = setupDao.findById(PushUtils.currentTimeMillis());
            // With no setup found, nothing is updated or scheduled.
            if (setup != null) {
                reloadTaskAdded = setupDao.updateWithRange(setup, "login", setup.getLoginStart(), setup.getLoginEnd());
                PushUtils.logInfo("[SETUP]PushManager reload task added: ", reloadTaskAdded);
                // Stored pushes are handled and the "network" task scheduled only when the update
                // reports a change. Here both run while the transaction is still open, unlike
                // doLogin, which runs them after endTransaction.
                if (reloadTaskAdded) {
                    // Handle incoming messages before start
                    PayloadHandler.handleStoredPushes(context, database);
                    // Trigger push job in background
                    PushFcmTaskService.scheduleNetworkTask(context, "network");
                }
            } else {
                PushUtils.logInfo("[SETUP]PushManager reload no logged in user, nothing to start");
            }
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The one and only for that application
     * @return with configured parameters
     */
    public static PushManager getInstance() {
        return instance;
    }

    /**
     * Returns context for library
     * @return at initialization
     */
    public Context getContext() {
        return context;
    }

    /**
     * Sets token not in initialization
     * @param token to set
     * @throws ConfigurationException if not valid
     */
    public void setToken(String token) throws ConfigurationException {
        settings.setBaseUrl(token);
        settings.validate();
    }

    /**
     * Sets trust manager to be used for HTTPS connections
     * @param manager loaded from certificates
     */
    public void setTrustManager(X509TrustManager manager) {
        settings.setTrustManager(manager);
    }

    /**
     * Gets database
     * @return to be used in service
     */
    public PushDatabase getDatabase() {
        return database;
    }

    /**
     * Wrapper method to get notification factory,
     * send default one back if null set
     * @return factory for working with
     */
    public NotificationBuilder getNotificationFactory() {
        // Falls back to the default factory lazily. A custom factory set earlier is kept until
        // useDefaultNotificationFactory replaces it.
        if (notificationFactory == null) {
            useDefaultNotificationFactory();
        }
        return notificationFactory;
    }

    /**
     * Sets custom notification factory<br>
     * Indicates if there is custom notification set to handle
     * push messages with UI (notifications)
     * @param notificationFactory to set
     */
    public void setNotificationFactory(NotificationBuilder notificationFactory) {
        PushUtils.logInfo("[BASE]Custom notification factory set");
        this.notificationFactory = notificationFactory;
    }

    /**
     * Method to set default push notification factory
     */
    public void useDefaultNotificationFactory() {
        PushUtils.logInfo("[BASE]Default notification factory set");
        // Replaces any custom factory, using the channel ID and name from configuration.
        this.notificationFactory = new ChannelNotificationBuilder(
                context,
                PushConfig.getChannelId(context),
                PushConfig.getChannelName(context));
    }

    /**
     * Gets current notifier
     * @return notifier if set
     */
    public NotificationFilter getNotifier() {
        // May be null; no default notifier is created.
        return notifier;
    }

    /**
     * Log in user by given alternate ID
     * @param id of user
     * @return setup stored
     */
    public Registration login(String id) {
        // A null id is not logged here. An empty string is logged, but doLogin still treats it as
        // anonymous.
        if (id != null) {
            PushUtils.logInfo("[Setup]", id, " login");
        }
        return doLogin(id);
    }

    /**
     * Log in anonymous user
     * @return setup stored
     */
    public Registration loginAnonymous() {
        PushUtils.logInfo("[SETUP]Anonymous login");
        return login(null);
    }

    /**
     * Do the login task
     * @param id (optional) if there is a user<br>if null, this is an anonymous login
     * @return login record for user
     * @see Registration
     */
    private Registration doLogin(String id) {
        // One timestamp is used for the clean range end, the login start and the new record, so
        // they all agree.
        Long time = PushUtils.currentTimeMillis();
        Registration setup;
        // Whether a network task must be scheduled
        boolean needToNotify = false;
        try {
            PushUtils.logInfo("[DB]Login operation started");
            database.beginTransaction();
            SetupDao setupDao = database.getSetupDao();
            SetupCallback setupCallback = database.getSetupCallback();
            // Login on given or anonymous key?
            if (TextUtils.isEmpty(id)) {
                setup = setupDao.findByKey("anonymous");
            } else {
                // Get logged in user for that id
                setup = setupDao.findByName(id);
            }
            if (setup != null) {
                // Existing user: restart login only if it is not open
                if (!setup.isLoginOpen()) {
                    // Runs the "clean" update up to now before reopening the login. A login end of
                    // 0 marks the login as open again.
                    setupDao.updateWithRange(null, "clean", null, time);
                    setup.setLoginStart(time);
                    setup.setLoginEnd(0L);
                    setupDao.updateWithRange(setup, "login", setup.getLoginStart(), setup.getLoginEnd());
                    // Mark for setup task start
                    needToNotify = true;
                }
            } else {
                // New user
                String scheme = setupDao.getTableName();
                // New users also get the "clean" update before their record is inserted.
                setupDao.updateWithRange(null, "clean", null, time);
                // Continue with anonymous or user
                if (TextUtils.isEmpty(id)) {
                    // Every anonymous record gets a random name suffix but the shared key
                    // "anonymous", which is how later anonymous logins find it.
                    setup = new Registration(
                            "anonymous-" + PushUtils.generateRandomId(),
                            scheme,
                            "anonymous",
                            time);
                } else {
                    setup = new Registration(
                            id,
                            scheme,
                            "user",
                            time);
                }
                // Assign channels if set
                if (messageFilters != null) {
                    // Channels are assigned only to newly created records; existing users keep
                    // theirs.
                    setup.setChannels(messageFilters);
                }
                setupDao.insert(setup);
                // The setup callback fires only for new records, not for reopened logins.
                setupCallback.onSetupChanged(setup);
                // Mark for setup task start
                needToNotify = true;
            }
        } finally {
            // The transaction is closed before stored pushes are handled and the network task is
            // scheduled below.
            database.endTransaction();
            PushUtils.logInfo("[DB]Login operation finished");
        }
        if (needToNotify) {
            // Handle incoming messages before start
            PayloadHandler.handleStoredPushes(context, database);
            // Trigger push job in background
            PushFcmTaskService.scheduleNetworkTask(context, "network");
        }
        // Returns the stored record, or for an open login the existing one unchanged.
        return setup;
    }
}
