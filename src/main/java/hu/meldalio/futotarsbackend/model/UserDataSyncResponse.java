/*
 * Holds the server's reply to a sync, using the same Gson-bound shape as the request plus two
 * extra lists, errors of SyncError and vouchers of Voucher, for twelve fields in all. Every field
 * is reached through a plain getter and setter pair that stores and returns references directly,
 * so the object is a passive carrier with no validation. equals, hashCode and toString each cover
 * all twelve fields, so adding a field means updating all three along with the accessors.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserDataSyncResponse {
  @SerializedName("customTrainings")
  private List<CustomTraining> customTrainings = new ArrayList<CustomTraining>();

  @SerializedName("deletedCustomTrainings")
  private List<Long> deletedCustomTrainings = new ArrayList<Long>();

  @SerializedName("deletedPlannedMovements")
  private List<Long> deletedPlannedMovements = new ArrayList<Long>();

  @SerializedName("deletedTrainingSessions")
  private List<Long> deletedTrainingSessions = new ArrayList<Long>();

  /**
   * Stays null until set, like lastSync, settings and user, so callers must null-check these
   * single values before unboxing or dereferencing them, unlike the lists, which start empty.
   */
  @SerializedName("deletedUser")
  private Long deletedUser = null;

  /**
   * Starts empty, so a response built in code reports no SyncError entries unless some are added
   * through getErrors or replaced through setErrors.
   */
  @SerializedName("errors")
  private List<SyncError> errors = new ArrayList<SyncError>();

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
   * Present only in the response, not the request. It still takes part in equals, hashCode and
   * toString like the other eleven fields.
   */
  @SerializedName("vouchers")
  private List<Voucher> vouchers = new ArrayList<Voucher>();

  public List<CustomTraining> getCustomTrainings() {
    return customTrainings;
  }

  /**
   * Keeps the caller's list reference, so changes the caller later makes to that list also show up
   * in this response.
   */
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


  public List<SyncError> getErrors() {
    return errors;
  }

  public void setErrors(List<SyncError> errors) {
    this.errors = errors;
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


  public List<Voucher> getVouchers() {
    return vouchers;
  }

  public void setVouchers(List<Voucher> vouchers) {
    this.vouchers = vouchers;
  }



  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison means a subclass of UserDataSyncResponse is never equal to this
    // class, even with matching fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserDataSyncResponse userDataSyncResponse = (UserDataSyncResponse) o;
    // Two responses are equal only when all twelve fields match, including errors and vouchers.
    // List order matters, because List.equals compares position by position.
    return Objects.equals(this.customTrainings, userDataSyncResponse.customTrainings) &&
        Objects.equals(this.deletedCustomTrainings, userDataSyncResponse.deletedCustomTrainings) &&
        Objects.equals(this.deletedPlannedMovements, userDataSyncResponse.deletedPlannedMovements) &&
        Objects.equals(this.deletedTrainingSessions, userDataSyncResponse.deletedTrainingSessions) &&
        Objects.equals(this.deletedUser, userDataSyncResponse.deletedUser) &&
        Objects.equals(this.errors, userDataSyncResponse.errors) &&
        Objects.equals(this.lastSync, userDataSyncResponse.lastSync) &&
        Objects.equals(this.plannedMovements, userDataSyncResponse.plannedMovements) &&
        Objects.equals(this.settings, userDataSyncResponse.settings) &&
        Objects.equals(this.trainingSessions, userDataSyncResponse.trainingSessions) &&
        Objects.equals(this.user, userDataSyncResponse.user) &&
        Objects.equals(this.vouchers, userDataSyncResponse.vouchers);
  }

  @Override
  public int hashCode() {
    // Uses the same twelve fields as equals, in the same order, keeping the equals and hashCode
    // contract. The value changes whenever a field or list content is modified.
    return Objects.hash(customTrainings, deletedCustomTrainings, deletedPlannedMovements, deletedTrainingSessions, deletedUser, errors, lastSync, plannedMovements, settings, trainingSessions, user, vouchers);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    // Builds a multi-line dump with one four-space-indented line per field, so a response with two
    // errors prints those errors inside the errors line, indented by toIndentedString.
    sb.append("class UserDataSyncResponse {\n");

    sb.append("    customTrainings: ").append(toIndentedString(customTrainings)).append("\n");
    sb.append("    deletedCustomTrainings: ").append(toIndentedString(deletedCustomTrainings)).append("\n");
    sb.append("    deletedPlannedMovements: ").append(toIndentedString(deletedPlannedMovements)).append("\n");
    sb.append("    deletedTrainingSessions: ").append(toIndentedString(deletedTrainingSessions)).append("\n");
    sb.append("    deletedUser: ").append(toIndentedString(deletedUser)).append("\n");
    sb.append("    errors: ").append(toIndentedString(errors)).append("\n");
    sb.append("    lastSync: ").append(toIndentedString(lastSync)).append("\n");
    sb.append("    plannedMovements: ").append(toIndentedString(plannedMovements)).append("\n");
    sb.append("    settings: ").append(toIndentedString(settings)).append("\n");
    sb.append("    trainingSessions: ").append(toIndentedString(trainingSessions)).append("\n");
    sb.append("    user: ").append(toIndentedString(user)).append("\n");
    sb.append("    vouchers: ").append(toIndentedString(vouchers)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field, for example an unset user, prints as null here rather than causing a
    // NullPointerException.
    if (o == null) {
      return "null";
    }
    // Only line breaks are rewritten, so a single-line value such as a Long comes back unchanged,
    // while each inner line of a multi-line nested value gains four spaces.
    return o.toString().replace("\n", "\n    ");
  }

}
