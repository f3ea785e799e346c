/*
 * A sport from the core data sync, just an id and a name; News, SportUnitType and TrainingPlanType
 * point to it by sportId.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

public class Sport {
    @SerializedName("id")
    private Long id = null;

    @SerializedName("name")
    private String name = null;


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
}
