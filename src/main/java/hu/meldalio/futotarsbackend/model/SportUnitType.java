/*
 * A unit kind belonging to one sport, from the core data sync: sportId links it to its Sport, and
 * TrainingPlanDayUnit refers to it by sportUnitTypeId. Fields stay null until Gson sets them.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

public class SportUnitType {
    @SerializedName("id")
    private Long id = null;

    @SerializedName("sportId")
    private Long sportId = null;

    @SerializedName("name")
    private String name = null;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSportId() {
        return sportId;
    }

    public void setSportId(Long sportId) {
        this.sportId = sportId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
