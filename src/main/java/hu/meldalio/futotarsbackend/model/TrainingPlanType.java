/*
 * A training plan category read by Gson from the core data sync: sportId links it to a Sport,
 * position is a nullable Integer placing it among the types, and keyword is a second string kept
 * apart from name. Each field stays null when the JSON leaves it out.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

public class TrainingPlanType {
    @SerializedName("id")
    private Long id = null;

    @SerializedName("sportId")
    private Long sportId = null;

    @SerializedName("position")
    private Integer position = null;

    @SerializedName("name")
    private String name = null;

    @SerializedName("keyword")
    private String keyword = null;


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

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
