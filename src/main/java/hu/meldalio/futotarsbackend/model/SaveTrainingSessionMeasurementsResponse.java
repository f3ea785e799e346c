/*
 * The answer to saving measurements; errors starts as an empty list, so an answer without that key
 * reads as no errors.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SaveTrainingSessionMeasurementsResponse {
    @SerializedName("errors")
    private List<SyncError> errors = new ArrayList<SyncError>();


    public List<SyncError> getErrors() {
        return errors;
    }

    public void setErrors(List<SyncError> errors) {
        this.errors = errors;
    }
}
