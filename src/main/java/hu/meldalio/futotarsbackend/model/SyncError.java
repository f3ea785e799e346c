/*
 * Read by Gson from an errors list, such as the one in SaveTrainingSessionMeasurementsResponse.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

/**
 * An item the server could not take.
 */
public class SyncError {
    @SerializedName("entity")
    private String entity = null;

    @SerializedName("id")
    private Long id = null;

    /**
     * Kept beside id, so an item whose id is null can still be matched to the client's record by
     * clientId.
     */
    @SerializedName("clientId")
    private Long clientId = null;

    @SerializedName("message")
    private String message = null;


    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getClientId() {
        return clientId;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Joins all four fields and prints a missing one as null; entity TrainingSession, id null,
     * clientId 7 and message bad pace give SyncError TrainingSession id=null clientId=7: bad pace.
     */
    @Override
    public String toString() {
        return "SyncError " + entity + " id=" + id + " clientId=" + clientId + ": " + message;
    }
}
