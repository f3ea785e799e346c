/*
 * Gson writes and reads this record under the annotated names in the user data sync. Every field
 * is an object type starting null, so a key absent from the JSON stays null, and with a plain new
 * Gson(), as JSON creates, a null field is left out of what is written.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

/**
 * A training plan (or race) the user has chosen, starting at startDatetime.
 */
public class PlannedMovement {
    /**
     * Gets or Sets movementTypeEnum
     */
    public enum MovementTypeEnumEnum {
        /**
         * The only constant: the JSON text TrainingPlan maps to it, and any other text reads as
         * null rather than failing.
         */
        @SerializedName("TrainingPlan")
        TRAININGPLAN("TrainingPlan");

        private String value;

        MovementTypeEnumEnum(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @SerializedName("id")
    private Long id = null;

    @SerializedName("clientId")
    private Long clientId = null;

    @SerializedName("userId")
    private Long userId = null;

    /**
     * trainingPlanId, trainingPlanDayId and raceId are separate nullable links; the setters store
     * any value, and nothing here ties them to each other or to movementTypeEnum.
     */
    @SerializedName("trainingPlanId")
    private Long trainingPlanId = null;

    @SerializedName("trainingPlanDayId")
    private Long trainingPlanDayId = null;

    @SerializedName("raceId")
    private Long raceId = null;

    @SerializedName("startDatetime")
    private Long startDatetime = null;

    /**
     * Uses the same JSON key, movementTypeEnum, as TrainingSession, but this enum has only the
     * TrainingPlan constant.
     */
    @SerializedName("movementTypeEnum")
    private MovementTypeEnumEnum movementTypeEnum = null;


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

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getTrainingPlanId() {
        return trainingPlanId;
    }

    public void setTrainingPlanId(Long trainingPlanId) {
        this.trainingPlanId = trainingPlanId;
    }

    public Long getTrainingPlanDayId() {
        return trainingPlanDayId;
    }

    public void setTrainingPlanDayId(Long trainingPlanDayId) {
        this.trainingPlanDayId = trainingPlanDayId;
    }

    public Long getRaceId() {
        return raceId;
    }

    public void setRaceId(Long raceId) {
        this.raceId = raceId;
    }

    public Long getStartDatetime() {
        return startDatetime;
    }

    public void setStartDatetime(Long startDatetime) {
        this.startDatetime = startDatetime;
    }

    public MovementTypeEnumEnum getMovementTypeEnum() {
        return movementTypeEnum;
    }

    public void setMovementTypeEnum(MovementTypeEnumEnum movementTypeEnum) {
        this.movementTypeEnum = movementTypeEnum;
    }
}
