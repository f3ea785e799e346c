/*
 * A workout record exchanged with Gson in the user data sync, read and written under the annotated
 * names. Its links to a sport, custom training, race or plan day are separate nullable ids, and
 * movementTypeEnum tells which kind of workout it was. Every field is an object type starting
 * null, so a key the JSON leaves out stays null, and with a plain new Gson(), as JSON creates, a
 * null field is left out of what is written.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

/**
 * One workout. id is the server's id; clientId is the id the app gave it before the first sync (0 when the server made it).
 * distance is in metres, totalTime in seconds, avgSpeed and maxSpeed are paces in seconds per km.
 */
public class TrainingSession {
    /**
     * Gets or Sets movementTypeEnum
     */
    public enum MovementTypeEnumEnum {
        /**
         * Gson maps each constant by its annotation text, so the JSON string Race reads as RACE,
         * and text that matches no constant reads as null rather than failing.
         */
        @SerializedName("FreeTraining")
        FREETRAINING("FreeTraining"),

        @SerializedName("CustomTraining")
        CUSTOMTRAINING("CustomTraining"),

        @SerializedName("Training")
        TRAINING("Training"),

        @SerializedName("Race")
        RACE("Race"),

        @SerializedName("FreeRace")
        FREERACE("FreeRace");

        /**
         * Holds the same text as the annotation; only toString reads it.
         */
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

    @SerializedName("sportId")
    private Long sportId = null;

    /**
     * customTrainingId, raceId and trainingPlanDayId are set independently; nothing here checks
     * them against movementTypeEnum, so a RACE session with a null raceId is accepted.
     */
    @SerializedName("customTrainingId")
    private Long customTrainingId = null;

    @SerializedName("raceId")
    private Long raceId = null;

    @SerializedName("trainingPlanDayId")
    private Long trainingPlanDayId = null;

    @SerializedName("movementTypeEnum")
    private MovementTypeEnumEnum movementTypeEnum = null;

    /**
     * Nullable, so code reading a start position must handle a session that has none.
     */
    @SerializedName("startLat")
    private Double startLat = null;

    @SerializedName("startLong")
    private Double startLong = null;

    @SerializedName("isManualEntry")
    private Boolean isManualEntry = null;

    /**
     * A pace in whole seconds per km, where a smaller number is faster: 5:00 per km is 300, and
     * 5:30.4 per km can only be stored as 330 or 331.
     */
    @SerializedName("avgSpeed")
    private Integer avgSpeed = null;

    /**
     * Because it is a pace too, the fastest moment gives the smallest maxSpeed value, e.g. 240 for
     * 4:00 per km.
     */
    @SerializedName("maxSpeed")
    private Integer maxSpeed = null;

    @SerializedName("calories")
    private Double calories = null;

    @SerializedName("startedOn")
    private Long startedOn = null;

    @SerializedName("completedOn")
    private Long completedOn = null;

    /**
     * Metres, so 12.5 km is 12500.0. Nothing here derives avgSpeed from it, though with totalTime
     * 3000 and distance 10000.0 the matching pace is 3000 / 10 = 300.
     */
    @SerializedName("distance")
    private Double distance = null;

    @SerializedName("elevation")
    private Double elevation = null;

    /**
     * Whole seconds, so 1 h 5 min is 3900.
     */
    @SerializedName("totalTime")
    private Integer totalTime = null;

    @SerializedName("userComment")
    private String userComment = null;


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

    public Long getSportId() {
        return sportId;
    }

    public void setSportId(Long sportId) {
        this.sportId = sportId;
    }

    public Long getCustomTrainingId() {
        return customTrainingId;
    }

    public void setCustomTrainingId(Long customTrainingId) {
        this.customTrainingId = customTrainingId;
    }

    public Long getRaceId() {
        return raceId;
    }

    public void setRaceId(Long raceId) {
        this.raceId = raceId;
    }

    public Long getTrainingPlanDayId() {
        return trainingPlanDayId;
    }

    public void setTrainingPlanDayId(Long trainingPlanDayId) {
        this.trainingPlanDayId = trainingPlanDayId;
    }

    public MovementTypeEnumEnum getMovementTypeEnum() {
        return movementTypeEnum;
    }

    public void setMovementTypeEnum(MovementTypeEnumEnum movementTypeEnum) {
        this.movementTypeEnum = movementTypeEnum;
    }

    public Double getStartLat() {
        return startLat;
    }

    public void setStartLat(Double startLat) {
        this.startLat = startLat;
    }

    public Double getStartLong() {
        return startLong;
    }

    public void setStartLong(Double startLong) {
        this.startLong = startLong;
    }

    /**
     * Returns the boxed value; putting the call straight into an if throws NullPointerException
     * when the JSON left isManualEntry out.
     */
    public Boolean getIsManualEntry() {
        return isManualEntry;
    }

    public void setIsManualEntry(Boolean isManualEntry) {
        this.isManualEntry = isManualEntry;
    }

    public Integer getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(Integer avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public Integer getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(Integer maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public Double getCalories() {
        return calories;
    }

    public void setCalories(Double calories) {
        this.calories = calories;
    }

    public Long getStartedOn() {
        return startedOn;
    }

    public void setStartedOn(Long startedOn) {
        this.startedOn = startedOn;
    }

    public Long getCompletedOn() {
        return completedOn;
    }

    public void setCompletedOn(Long completedOn) {
        this.completedOn = completedOn;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Double getElevation() {
        return elevation;
    }

    public void setElevation(Double elevation) {
        this.elevation = elevation;
    }

    public Integer getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(Integer totalTime) {
        this.totalTime = totalTime;
    }

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }
}
