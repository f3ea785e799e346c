/*
 * A key-value pair from the core data sync, with an id that deletedClientProperties can list; Gson
 * fills the fields by their JSON names and leaves any absent one null.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

public class ClientProperty {
    @SerializedName("id")
    private Long id = null;

    @SerializedName("propKey")
    private String propKey = null;

    @SerializedName("propValue")
    private String propValue = null;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropValue() {
        return propValue;
    }

    public void setPropValue(String propValue) {
        this.propValue = propValue;
    }
}
