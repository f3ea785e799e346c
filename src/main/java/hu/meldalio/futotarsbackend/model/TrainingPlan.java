/*
 * Holds a training plan record that Gson maps to and from JSON using each @SerializedName key,
 * with a nested enum for the plan level. All five fields start as null and change only through
 * plain setters, and equals, hashCode and toString each cover all five.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class TrainingPlan {
    @SerializedName("goal")
    private String goal = null;

    @SerializedName("id")
    private Long id = null;

    @SerializedName("name")
    private String name = null;

    /**
     * Gets or Sets trainingPlanLevelEnum
     */
    public enum TrainingPlanLevelEnumEnum {
        /**
         * Gson matches the annotation text, so the JSON string "NoTraining" reads as NOTRAINING. A
         * string not listed here is read as null.
         */
        @SerializedName("NoTraining")
        NOTRAINING("NoTraining"),

        @SerializedName("Easy")
        EASY("Easy"),

        @SerializedName("Intermediate")
        INTERMEDIATE("Intermediate"),

        @SerializedName("Advanced")
        ADVANCED("Advanced");

        /**
         * Read only by toString, which therefore prints the JSON spelling; for example,
         * INTERMEDIATE prints as Intermediate.
         */
        private String value;

        TrainingPlanLevelEnumEnum(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @SerializedName("trainingPlanLevelEnum")
    private TrainingPlanLevelEnumEnum trainingPlanLevelEnum = null;

    /**
     * Kept as a bare Long with no link to any object in this class, and it counts in equals like
     * any other field.
     */
    @SerializedName("trainingPlanTypeId")
    private Long trainingPlanTypeId = null;


    public String getGoal() {
        return goal;
    }


    public void setGoal(String goal) {
        this.goal = goal;
    }


    public Long getId() {
        return id;
    }


    public void setId(Long id) {
        this.id = id;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    /**
     * Gets or Sets trainingPlanLevelEnum
     * @return trainingPlanLevelEnum
     **/
    public TrainingPlanLevelEnumEnum getTrainingPlanLevelEnum() {
        return trainingPlanLevelEnum;
    }


    public void setTrainingPlanLevelEnum(TrainingPlanLevelEnumEnum trainingPlanLevelEnum) {
        this.trainingPlanLevelEnum = trainingPlanLevelEnum;
    }


    public Long getTrainingPlanTypeId() {
        return trainingPlanTypeId;
    }

    public void setTrainingPlanTypeId(Long trainingPlanTypeId) {
        this.trainingPlanTypeId = trainingPlanTypeId;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass() comparison keeps any subclass instance from ever equalling a
        // TrainingPlan.
        if (o == null || getClass() != o.getClass()) return false;
        TrainingPlan trainingPlan = (TrainingPlan) o;
        // Two plans with the same name and goal but different ids are not equal, because every
        // field, nulls included, must match.
        return Objects.equals(this.goal, trainingPlan.goal) &&
                Objects.equals(this.id, trainingPlan.id) &&
                Objects.equals(this.name, trainingPlan.name) &&
                Objects.equals(this.trainingPlanLevelEnum, trainingPlan.trainingPlanLevelEnum) &&
                Objects.equals(this.trainingPlanTypeId, trainingPlan.trainingPlanTypeId);
    }

    @Override
    public int hashCode() {
        // Covers exactly the fields equals compares, so changing any of them alters the hash of an
        // instance already stored in a hash-based collection.
        return Objects.hash(goal, id, name, trainingPlanLevelEnum, trainingPlanTypeId);
    }


    @Override
    public String toString() {
        // trainingPlanLevelEnum prints through its toString, so ADVANCED shows as "Advanced" and
        // an unset level shows as "null".
        return "class TrainingPlan {\n" +
                "    goal: " + toIndentedString(goal) + "\n" +
                "    id: " + toIndentedString(id) + "\n" +
                "    name: " + toIndentedString(name) + "\n" +
                "    trainingPlanLevelEnum: " + toIndentedString(trainingPlanLevelEnum) + "\n" +
                "    trainingPlanTypeId: " + toIndentedString(trainingPlanTypeId) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        // Shifts each line after the first by four spaces. A goal of "x\ny" prints as x, then a
        // line of four spaces followed by y.
        return o.toString().replace("\n", "\n    ");
    }

}
