package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

public class CustomTraining {
    @SerializedName("id")
    private Long id = null;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
