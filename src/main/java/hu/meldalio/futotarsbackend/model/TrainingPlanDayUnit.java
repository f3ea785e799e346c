/*
 * Read by Gson from the core data sync; the unit links to its day by trainingPlanDayId and to its
 * kind by sportUnitTypeId, and position holds its place in the day.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

/**
 * One stage of a plan day: a sport unit type (rest, walk, slow, medium, fast run) for numSeconds or numMeters.
 */
public class TrainingPlanDayUnit {
    @SerializedName("id")
    private Long id = null;

    @SerializedName("trainingPlanDayId")
    private Long trainingPlanDayId = null;

    @SerializedName("sportUnitTypeId")
    private Long sportUnitTypeId = null;

    @SerializedName("position")
    private Integer position = null;

    /**
     * numSeconds and numMeters are separate nullable Integers and nothing here requires exactly
     * one of them; a five-minute stage would have numSeconds 300, and with numMeters left out of
     * the JSON getNumMeters returns null, which throws when unboxed to int.
     */
    @SerializedName("numSeconds")
    private Integer numSeconds = null;

    @SerializedName("numMeters")
    private Integer numMeters = null;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTrainingPlanDayId() {
        return trainingPlanDayId;
    }

    public void setTrainingPlanDayId(Long trainingPlanDayId) {
        this.trainingPlanDayId = trainingPlanDayId;
    }

    public Long getSportUnitTypeId() {
        return sportUnitTypeId;
    }

    public void setSportUnitTypeId(Long sportUnitTypeId) {
        this.sportUnitTypeId = sportUnitTypeId;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getNumSeconds() {
        return numSeconds;
    }

    public void setNumSeconds(Integer numSeconds) {
        this.numSeconds = numSeconds;
    }

    public Integer getNumMeters() {
        return numMeters;
    }

    public void setNumMeters(Integer numMeters) {
        this.numMeters = numMeters;
    }
}
