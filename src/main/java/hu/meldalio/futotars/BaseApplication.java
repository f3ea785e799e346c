/*
 * Runs one-time process startup: it prepares the log directory, the training notification channel
 * on API 26+, two database helpers, fonts, the shared `AppContext`, the Facebook SDK and the
 * backend API client. It then builds a `VersionChecker` and a `RokoTracker` that live as long as
 * the application, and other code reaches them through `getGraph` and `getServiceHub`. Push
 * registration is refreshed last, and any exception from it is logged rather than ending startup.
 */
package hu.meldalio.futotars;

import android.app.Application;
import android.os.Build;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.DatabaseHelper;
import hu.meldalio.futotars.collection.migration.DatabaseManager;
import hu.meldalio.futotars.collection.migration.LegacyDatabaseHelper;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.BackendHelper;
import hu.meldalio.futotars.util.NotificationHelper;
import hu.meldalio.futotars.util.PushManager;
import hu.meldalio.futotars.util.RokoTracker;
import hu.meldalio.futotars.util.component.VersionChecker;
import hu.meldalio.futotarsbackend.Configuration;

import com.facebook.FacebookSdk;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BaseApplication extends Application {


    VersionChecker graph;
    RokoTracker serviceHub;

    @Override
    public void onCreate() {
        super.onCreate();


        AppLogger.initLogDir(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels are only available on API 26+
            NotificationHelper.createTrainingChannel(this);
        }

        // Two separate stores are set up: `DataManager` over `DatabaseHelper` and
        // `DatabaseManager` over `LegacyDatabaseHelper`. Each gets the application context, not
        // the Application itself.
        DataManager.initialize(new DatabaseHelper(getApplicationContext()));
        DatabaseManager.initialize(new LegacyDatabaseHelper(getApplicationContext()));

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build());


        // Any call to `AppContext.getInstance` made during the steps above would throw, because
        // the singleton only exists from this line on.
        AppContext.init(getApplicationContext());


        FacebookSdk.sdkInitialize(getApplicationContext());

        BackendHelper.configureApiClient(Configuration.create(), getApplicationContext());


        // Both objects receive the Application itself and stay null until `onCreate` reaches these
        // lines.
        graph = new VersionChecker(this);

        serviceHub = new RokoTracker(this);




        try {
            PushManager.getInstance().refreshRegistration();
        }
        catch (Exception e) {
            AppLogger.logException(e);
        }

    }

    public VersionChecker getGraph() {
        return graph;
    }


    public RokoTracker getServiceHub()
    {
        return serviceHub;
    }
}
