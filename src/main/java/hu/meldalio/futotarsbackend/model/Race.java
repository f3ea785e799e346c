/*
 * Holds one race record that Gson maps to and from JSON, using the key in each @SerializedName
 * annotation as the JSON property name. Every field is a nullable wrapper that starts as null, so
 * a value that was never set and one absent from the JSON look the same. Callers fill it through
 * plain setters and read it back through getters. equals and hashCode compare all ten fields, and
 * toString prints them in a fixed multi-line layout through toIndentedString.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Race {
    @SerializedName("details")
    private String details = null;

    /**
     * The start and end dates are kept as raw Long values. The setters store whatever is passed,
     * and nothing in this class checks that startDate comes before endDate.
     */
    @SerializedName("endDate")
    private Long endDate = null;

    @SerializedName("highlightedDescription")
    private String highlightedDescription = null;

    @SerializedName("id")
    private Long id = null;

    /**
     * A Boolean wrapper rather than a primitive, so it has three states: true, false, and null
     * when unset. Unboxing getIsSupported() into a boolean throws NullPointerException while it is
     * still null.
     */
    @SerializedName("isSupported")
    private Boolean isSupported = null;

    @SerializedName("link")
    private String link = null;

    @SerializedName("name")
    private String name = null;

    @SerializedName("sportId")
    private Long sportId = null;

    @SerializedName("startDate")
    private Long startDate = null;

    @SerializedName("subtitle")
    private String subtitle = null;


    public String getDetails() {
        return details;
    }


    public void setDetails(String details) {
        this.details = details;
    }


    public Long getEndDate() {
        return endDate;
    }


    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }


    public String getHighlightedDescription() {
        return highlightedDescription;
    }


    public void setHighlightedDescription(String highlightedDescription) {
        this.highlightedDescription = highlightedDescription;
    }


    public Long getId() {
        return id;
    }


    public void setId(Long id) {
        this.id = id;
    }


    public Boolean getIsSupported() {
        return isSupported;
    }


    public void setIsSupported(Boolean isSupported) {
        this.isSupported = isSupported;
    }


    public String getLink() {
        return link;
    }


    public void setLink(String link) {
        this.link = link;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public Long getSportId() {
        return sportId;
    }


    public void setSportId(Long sportId) {
        this.sportId = sportId;
    }


    public Long getStartDate() {
        return startDate;
    }


    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }


    public String getSubtitle() {
        return subtitle;
    }


    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() instead of using instanceof means an instance of any subclass is
        // never equal to a plain Race, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        Race race = (Race) o;
        // Objects.equals treats two nulls as equal, so two freshly built instances with no fields
        // set compare equal.
        return Objects.equals(this.details, race.details) &&
                Objects.equals(this.endDate, race.endDate) &&
                Objects.equals(this.highlightedDescription, race.highlightedDescription) &&
                Objects.equals(this.id, race.id) &&
                Objects.equals(this.isSupported, race.isSupported) &&
                Objects.equals(this.link, race.link) &&
                Objects.equals(this.name, race.name) &&
                Objects.equals(this.sportId, race.sportId) &&
                Objects.equals(this.startDate, race.startDate) &&
                Objects.equals(this.subtitle, race.subtitle);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal objects get equal hashes.
        // Every field has a setter, so changing one while the object sits in a HashSet or serves
        // as a HashMap key leaves it stored under a stale hash.
        return Objects.hash(details, endDate, highlightedDescription, id, isSupported, link, name, sportId, startDate, subtitle);
    }


    @Override
    public String toString() {
        return "class Race {\n" +
                "    details: " + toIndentedString(details) + "\n" +
                "    endDate: " + toIndentedString(endDate) + "\n" +
                "    highlightedDescription: " + toIndentedString(highlightedDescription) + "\n" +
                "    id: " + toIndentedString(id) + "\n" +
                "    isSupported: " + toIndentedString(isSupported) + "\n" +
                "    link: " + toIndentedString(link) + "\n" +
                "    name: " + toIndentedString(name) + "\n" +
                "    sportId: " + toIndentedString(sportId) + "\n" +
                "    startDate: " + toIndentedString(startDate) + "\n" +
                "    subtitle: " + toIndentedString(subtitle) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // A null field prints as the word null, because calling o.toString() on null would throw.
        if (o == null) {
            return "null";
        }
        // Indents every line after the first by four spaces so a multi-line value stays nested
        // under its label. For example, a details string "a\nb" is printed as "a", a newline, four
        // spaces and then "b".
        return o.toString().replace("\n", "\n    ");
    }

}
