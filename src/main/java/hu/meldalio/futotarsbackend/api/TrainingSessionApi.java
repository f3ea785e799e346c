/*
 * Saves and loads a training session's measurements through the shared default ApiClient; both
 * calls put the session id into the path, so id 42 gives trainingsessions/42/measurements.
 */
package hu.meldalio.futotarsbackend.api;

import com.google.gson.reflect.TypeToken;

import hu.meldalio.futotarsbackend.ApiCallback;
import hu.meldalio.futotarsbackend.ApiClient;
import hu.meldalio.futotarsbackend.ApiException;
import hu.meldalio.futotarsbackend.Configuration;
import hu.meldalio.futotarsbackend.model.SaveTrainingSessionMeasurementsResponse;
import hu.meldalio.futotarsbackend.model.TrainingSessionMeasurement;

import java.util.List;

/**
 * The measurements (track points, laps) of a training session.
 */
public class TrainingSessionApi {
    private final ApiClient apiClient;

    public TrainingSessionApi() {
        this.apiClient = Configuration.getInstance();
    }

    /**
     * Returns the answer directly; its errors list names measurements the server did not take. A
     * null id is joined into the path as the text null.
     */
    public SaveTrainingSessionMeasurementsResponse saveMeasurements(Long trainingSessionId, List<TrainingSessionMeasurement> measurements) throws ApiException {
        return apiClient.execute("POST", "trainingsessions/" + trainingSessionId + "/measurements", measurements,
                SaveTrainingSessionMeasurementsResponse.class);
    }

    /**
     * The session's measurements (asynchronously)
     */
    public void getMeasurementsAsync(Long trainingSessionId, ApiCallback<List<TrainingSessionMeasurement>> callback) throws ApiException {
        // The anonymous TypeToken subclass keeps the element type
        // List<TrainingSessionMeasurement>, which a plain Class object cannot carry.
        apiClient.executeAsync("GET", "trainingsessions/" + trainingSessionId + "/measurements", null,
                new TypeToken<List<TrainingSessionMeasurement>>() { }.getType(), callback);
    }
}
