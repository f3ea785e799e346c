/*
 * Gson data holder for a user's profile: Gson reads and writes the private fields by reflection
 * under their SerializedName keys, and each getter and setter passes its field through unchanged.
 * The two nested enums map JSON text to constants in the same way, and their toString gives that
 * text back. Nothing here computes or validates values, so any range or format rule on height,
 * weight or email has to be enforced by callers.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user's profile. Every field is boxed and starts as null. profilePicture holds a Base64 PNG.
 */
public class User {
    /**
     * Gets or Sets genderEnum
     */
    public enum GenderEnumEnum {
        /**
         * Deserializing matches the exact text "Male", "Female" or "NA"; Gson turns an unknown or
         * differently cased value into null rather than failing.
         */
        @SerializedName("Male")
        MALE("Male"),

        @SerializedName("Female")
        FEMALE("Female"),

        @SerializedName("NA")
        NA("NA");

        private String value;

        GenderEnumEnum(String value) {
            this.value = value;
        }

        /**
         * Returns the wire text, so FEMALE gives "Female" and concatenating a constant produces
         * the JSON spelling.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Gets or Sets weeklyActivityEnum
     */
    public enum WeeklyActivityEnumEnum {
        /**
         * Matched by the exact text "No", "Once", "Twice" or "More"; a value such as "once"
         * deserializes to null.
         */
        @SerializedName("No")
        NO("No"),

        @SerializedName("Once")
        ONCE("Once"),

        @SerializedName("Twice")
        TWICE("Twice"),

        @SerializedName("More")
        MORE("More");

        private String value;

        WeeklyActivityEnumEnum(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @SerializedName("id")
    private Long id = null;

    @SerializedName("name")
    private String name = null;

    @SerializedName("email")
    private String email = null;

    /**
     * Boxed, so an absent year stays null instead of 0; unboxing a null getter result into an int
     * throws NullPointerException.
     */
    @SerializedName("birthYear")
    private Integer birthYear = null;

    @SerializedName("profilePicture")
    private String profilePicture = null;

    @SerializedName("girth")
    private Integer girth = null;

    @SerializedName("height")
    private Integer height = null;

    @SerializedName("weight")
    private Integer weight = null;

    /**
     * Has three states: null when the key was absent, otherwise true or false.
     */
    @SerializedName("sportsBackground")
    private Boolean sportsBackground = null;

    @SerializedName("genderEnum")
    private GenderEnumEnum genderEnum = null;

    @SerializedName("weeklyActivityEnum")
    private WeeklyActivityEnumEnum weeklyActivityEnum = null;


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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(Integer birthYear) {
        this.birthYear = birthYear;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public Integer getGirth() {
        return girth;
    }

    public void setGirth(Integer girth) {
        this.girth = girth;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Boolean getSportsBackground() {
        return sportsBackground;
    }

    public void setSportsBackground(Boolean sportsBackground) {
        this.sportsBackground = sportsBackground;
    }

    public GenderEnumEnum getGenderEnum() {
        return genderEnum;
    }

    public void setGenderEnum(GenderEnumEnum genderEnum) {
        this.genderEnum = genderEnum;
    }

    public WeeklyActivityEnumEnum getWeeklyActivityEnum() {
        return weeklyActivityEnum;
    }

    public void setWeeklyActivityEnum(WeeklyActivityEnumEnum weeklyActivityEnum) {
        this.weeklyActivityEnum = weeklyActivityEnum;
    }
}
