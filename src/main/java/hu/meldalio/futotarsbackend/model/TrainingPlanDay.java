/*
 * One day of a training plan from the core data sync: trainingPlanId names its plan and position
 * holds its place, while the day's stages are separate TrainingPlanDayUnit records that point back
 * through trainingPlanDayId.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

public class TrainingPlanDay {
    @SerializedName("id")
    private Long id = null;

    @SerializedName("trainingPlanId")
    private Long trainingPlanId = null;

    @SerializedName("position")
    private Integer position = null;

    /**
     * A Boolean object with three states; the JSON may leave it null, and using getIsRestDay()
     * directly in an if then throws NullPointerException.
     */
    @SerializedName("isRestDay")
    private Boolean isRestDay = null;

    @SerializedName("instructions")
    private String instructions = null;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTrainingPlanId() {
        return trainingPlanId;
    }

    public void setTrainingPlanId(Long trainingPlanId) {
        this.trainingPlanId = trainingPlanId;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Boolean getIsRestDay() {
        return isRestDay;
    }

    public void setIsRestDay(Boolean isRestDay) {
        this.isRestDay = isRestDay;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }
}
