package hu.meldalio.futotars.util;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.collection.UserPrefs;
import hu.meldalio.futotars.services.NetworkGcmTaskService;
import hu.meldalio.futotarsbackend.ApiClient;
import hu.meldalio.futotarsbackend.Configuration;
import hu.meldalio.futotarsbackend.model.SaveTrainingSessionMeasurementsResponse;
import hu.meldalio.futotarsbackend.model.SyncError;
import hu.meldalio.futotarsbackend.model.UserDataSyncResponse;

import java.util.Date;
import java.util.List;

/**
 * Backend hívásokat segítő függvények
 */
public class BackendHelper {

    /**
     * @return Szerver előtag
     */
    public static String getServerPrefix() {
        return AppContext.getInstance().getContext().getString(R.string.server_public_prefix);
    }

    /**
     * Konfigurálja az API klienst, API kommunikációhoz
     * @param api Cél kliens
     * @param context Context
     */
    public static void configureApiClient(ApiClient api, Context context) {
        // Call this before the client's first request. The base path and the API key header come
        // from string resources.
        api.setBasePath(getServerPrefix());

        // API kulcs fejléc
        api.addDefaultHeader("X-API-KEY", context.getString(R.string.backend_x_api_key));

        // Az API kliens Date adapterét egy új Gson példányba vesszük át
        Gson api_gson = api.getJSON().getGson();

        // Reusing the client's Date adapter makes the replacement Gson read and write dates
        // exactly as before.
        Gson null_gson = new GsonBuilder()
                .serializeNulls().registerTypeAdapter(Date.class, api_gson.getAdapter(Date.class)).create();

        // Replaces the client's Gson, so every later call through this client uses the new
        // instance.
        api.getJSON().setGson(null_gson);
    }

    /**
     * Ütemezi a háttér szinkronizációt
     *
     * @param context Context
     * @param initialize Ha igaz, csak akkor ütemez, ha az utolsó szinkron 12 óránál régebbi
     */
    public static void scheduleSyncIfStale(Context context, boolean initialize) {
        long lastSync = UserPrefs.getCoreDataSync();
        // 43200000 ms is 12 hours. With initialize false, a sync is always scheduled. A last sync
        // time of 0 always counts as stale.
        boolean staleData = initialize ? (System.currentTimeMillis() - lastSync) > 43200000L : true;
        if (staleData) {
            NetworkGcmTaskService.scheduleCoreData(context);
        }
    }


    /**
     * Az eszköz ANDROID_ID azonosítója
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(AppContext.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Felhasználónév és jelszó beállítása az API konfigurációban
     */
    public static void storeCredentials(String username, String password) {
        // Stored on the shared Configuration instance, so the credentials apply to every later
        // API call that reads it.
        Configuration.getInstance().setUsername(username);
        Configuration.getInstance().setPassword(password);
    }

    /**
     * Szinkronizációs hibák naplózása
     */
    public static void logSyncErrors(UserDataSyncResponse response) {
        // The response must be non-null. A null error list logs nothing.
        if (response.getErrors() != null) {
            logErrors(response.getErrors());
        }
    }

    /**
     * Szinkronizációs hibák naplózása
     */
    public static void logSyncErrors(SaveTrainingSessionMeasurementsResponse response) {
        if (response.getErrors() != null) {
            logErrors(response.getErrors());
        }
    }

    private static void logErrors(List<SyncError> errors) {
        for (SyncError error : errors) {
            // Logs one line per error, using its toString form.
            AppLogger.logError(error.toString());
        }
    }
}
