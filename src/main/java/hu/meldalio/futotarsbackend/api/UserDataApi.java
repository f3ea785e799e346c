package hu.meldalio.futotarsbackend.api;

import hu.meldalio.futotarsbackend.ApiClient;
import hu.meldalio.futotarsbackend.ApiException;
import hu.meldalio.futotarsbackend.Configuration;
import hu.meldalio.futotarsbackend.model.UserDataSyncRequest;
import hu.meldalio.futotarsbackend.model.UserDataSyncResponse;

/**
 * The signed-in user's own data (sessions, planned movements, profile, settings).
 */
public class UserDataApi {
    private final ApiClient apiClient;

    public UserDataApi() {
        this.apiClient = Configuration.getInstance();
    }

    /**
     * Sends the client's changes and returns the server's changes since the request's lastSync.
     */
    public UserDataSyncResponse synchronize(UserDataSyncRequest request) throws ApiException {
        return apiClient.execute("POST", "userdata/sync", request, UserDataSyncResponse.class);
    }
}
