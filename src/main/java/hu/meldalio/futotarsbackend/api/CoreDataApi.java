package hu.meldalio.futotarsbackend.api;

import hu.meldalio.futotarsbackend.ApiClient;
import hu.meldalio.futotarsbackend.ApiException;
import hu.meldalio.futotarsbackend.Configuration;
import hu.meldalio.futotarsbackend.model.CoreDataSyncResponse;

/**
 * The shared data of the app (sports, plans, races, news, client properties).
 */
public class CoreDataApi {
    private final ApiClient apiClient;

    public CoreDataApi() {
        this.apiClient = Configuration.getInstance();
    }

    /**
     * The core data changed since lastSync (epoch ms; 0 for all of it), with the ids deleted since.
     */
    public CoreDataSyncResponse syncCoreData(Long lastSync) throws ApiException {
        return apiClient.execute("GET", "coredata?lastSync=" + (lastSync == null ? 0L : lastSync), null, CoreDataSyncResponse.class);
    }
}
