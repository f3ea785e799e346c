/*
 * Holds one sync batch sent from client to server, with each field bound to its JSON key by
 * @SerializedName, so renaming a Java field leaves the wire format unchanged but editing an
 * annotation string changes it. The lists start empty and the single values start null. equals,
 * hashCode and toString all walk the same ten fields, so a new field has to be added to all three.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserDataSyncRequest {
  /**
   * Starts as an empty list rather than null, so a request built in code without calling the
   * setter still sends an empty array instead of a missing key.
   */
  @SerializedName("customTrainings")
  private List<CustomTraining> customTrainings = new ArrayList<CustomTraining>();

  @SerializedName("deletedCustomTrainings")
  private List<Long> deletedCustomTrainings = new ArrayList<Long>();

  @SerializedName("deletedPlannedMovements")
  private List<Long> deletedPlannedMovements = new ArrayList<Long>();

  @SerializedName("deletedTrainingSessions")
  private List<Long> deletedTrainingSessions = new ArrayList<Long>();

  /**
   * Single values start null, and with Gson's default settings a null field is left out of the
   * serialized JSON entirely.
   */
  @SerializedName("deletedUser")
  private Long deletedUser = null;

  @SerializedName("lastSync")
  private Long lastSync = null;

  @SerializedName("plannedMovements")
  private List<PlannedMovement> plannedMovements = new ArrayList<PlannedMovement>();

  @SerializedName("settings")
  private Settings settings = null;

  @SerializedName("trainingSessions")
  private List<TrainingSession> trainingSessions = new ArrayList<TrainingSession>();

  @SerializedName("user")
  private User user = null;

  /**
   * Returns the stored list itself, not a copy, so items added through it change this request's
   * equals, hashCode and toString.
   */
  public List<CustomTraining> getCustomTrainings() {
    return customTrainings;
  }

  public void setCustomTrainings(List<CustomTraining> customTrainings) {
    this.customTrainings = customTrainings;
  }


  public List<Long> getDeletedCustomTrainings() {
    return deletedCustomTrainings;
  }

  public void setDeletedCustomTrainings(List<Long> deletedCustomTrainings) {
    this.deletedCustomTrainings = deletedCustomTrainings;
  }


  public List<Long> getDeletedPlannedMovements() {
    return deletedPlannedMovements;
  }

  public void setDeletedPlannedMovements(List<Long> deletedPlannedMovements) {
    this.deletedPlannedMovements = deletedPlannedMovements;
  }


  public List<Long> getDeletedTrainingSessions() {
    return deletedTrainingSessions;
  }

  public void setDeletedTrainingSessions(List<Long> deletedTrainingSessions) {
    this.deletedTrainingSessions = deletedTrainingSessions;
  }


  public Long getDeletedUser() {
    return deletedUser;
  }

  public void setDeletedUser(Long deletedUser) {
    this.deletedUser = deletedUser;
  }


  public Long getLastSync() {
    return lastSync;
  }

  public void setLastSync(Long lastSync) {
    this.lastSync = lastSync;
  }


  public List<PlannedMovement> getPlannedMovements() {
    return plannedMovements;
  }

  public void setPlannedMovements(List<PlannedMovement> plannedMovements) {
    this.plannedMovements = plannedMovements;
  }


  public Settings getSettings() {
    return settings;
  }

  public void setSettings(Settings settings) {
    this.settings = settings;
  }


  public List<TrainingSession> getTrainingSessions() {
    return trainingSessions;
  }

  public void setTrainingSessions(List<TrainingSession> trainingSessions) {
    this.trainingSessions = trainingSessions;
  }


  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }



  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so a subclass instance never equals a plain
    // UserDataSyncRequest, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserDataSyncRequest userDataSyncRequest = (UserDataSyncRequest) o;
    // Objects.equals treats two nulls as a match. Lists compare element by element in order, so
    // deleted ids [1, 2] and [2, 1] make two requests unequal.
    return Objects.equals(this.customTrainings, userDataSyncRequest.customTrainings) &&
        Objects.equals(this.deletedCustomTrainings, userDataSyncRequest.deletedCustomTrainings) &&
        Objects.equals(this.deletedPlannedMovements, userDataSyncRequest.deletedPlannedMovements) &&
        Objects.equals(this.deletedTrainingSessions, userDataSyncRequest.deletedTrainingSessions) &&
        Objects.equals(this.deletedUser, userDataSyncRequest.deletedUser) &&
        Objects.equals(this.lastSync, userDataSyncRequest.lastSync) &&
        Objects.equals(this.plannedMovements, userDataSyncRequest.plannedMovements) &&
        Objects.equals(this.settings, userDataSyncRequest.settings) &&
        Objects.equals(this.trainingSessions, userDataSyncRequest.trainingSessions) &&
        Objects.equals(this.user, userDataSyncRequest.user);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal requests hash alike. Because the fields
    // and lists are mutable, the hash shifts when they change, so a request should not be modified
    // while it sits in a hash-based collection.
    return Objects.hash(customTrainings, deletedCustomTrainings, deletedPlannedMovements, deletedTrainingSessions, deletedUser, lastSync, plannedMovements, settings, trainingSessions, user);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class UserDataSyncRequest {\n");

    sb.append("    customTrainings: ").append(toIndentedString(customTrainings)).append("\n");
    sb.append("    deletedCustomTrainings: ").append(toIndentedString(deletedCustomTrainings)).append("\n");
    sb.append("    deletedPlannedMovements: ").append(toIndentedString(deletedPlannedMovements)).append("\n");
    sb.append("    deletedTrainingSessions: ").append(toIndentedString(deletedTrainingSessions)).append("\n");
    sb.append("    deletedUser: ").append(toIndentedString(deletedUser)).append("\n");
    sb.append("    lastSync: ").append(toIndentedString(lastSync)).append("\n");
    sb.append("    plannedMovements: ").append(toIndentedString(plannedMovements)).append("\n");
    sb.append("    settings: ").append(toIndentedString(settings)).append("\n");
    sb.append("    trainingSessions: ").append(toIndentedString(trainingSessions)).append("\n");
    sb.append("    user: ").append(toIndentedString(user)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Checked first so a null field prints as the text null instead of throwing on toString.
    if (o == null) {
      return "null";
    }
    // Example: a nested value printing "class A {\n    x: 1\n}" becomes "class A {\n        x: 1\n
    // }", pushing its inner lines one level deeper than the field label.
    return o.toString().replace("\n", "\n    ");
  }

}
