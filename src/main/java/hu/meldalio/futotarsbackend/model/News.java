/*
 * A news item from the core data sync, read by Gson under the annotated names. sportId links it to
 * a Sport by id; publicFrom, publicTo and priority are boxed numbers that stay null when the JSON
 * omits them.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

public class News {
    @SerializedName("id")
    private Long id = null;

    @SerializedName("sportId")
    private Long sportId = null;

    /**
     * Unboxing a null publicFrom or publicTo into a long throws NullPointerException, so a missing
     * bound has to be checked before comparing.
     */
    @SerializedName("publicFrom")
    private Long publicFrom = null;

    @SerializedName("publicTo")
    private Long publicTo = null;

    /**
     * Read as a JSON number; Gson fails the whole parse on a value with a fraction, such as 1.5.
     */
    @SerializedName("priority")
    private Integer priority = null;

    @SerializedName("title")
    private String title = null;

    @SerializedName("body")
    private String body = null;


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

    public Long getPublicFrom() {
        return publicFrom;
    }

    public void setPublicFrom(Long publicFrom) {
        this.publicFrom = publicFrom;
    }

    public Long getPublicTo() {
        return publicTo;
    }

    public void setPublicTo(Long publicTo) {
        this.publicTo = publicTo;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
