/*
 * Holds one set of preference values, mapped to and from JSON by Gson through the key in each
 * @SerializedName annotation. On/off switches are Boolean wrappers, the reminder times are free
 * strings, and each multiple-choice option is a nested enum whose constants carry their own JSON
 * spelling. Every field starts as null, meaning not set, and is read and written only through
 * plain getters and setters that do no checks. equals, hashCode and toString all walk the same
 * twenty-three fields, so a field added later must go into all three to keep them consistent.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Settings {
    /**
     * Each announce flag is a three-state Boolean: true, false, or null when never set. Unboxing a
     * null one into a boolean throws NullPointerException.
     */
    @SerializedName("announceAverageSpeed")
    private Boolean announceAverageSpeed = null;

    @SerializedName("announceDistance")
    private Boolean announceDistance = null;

    @SerializedName("announcePaceChange")
    private Boolean announcePaceChange = null;

    @SerializedName("announceSpeed")
    private Boolean announceSpeed = null;

    @SerializedName("announceTime")
    private Boolean announceTime = null;

    /**
     * Gets or Sets announcementFrequencyKmsEnum
     */
    public enum AnnouncementFrequencyKmsEnumEnum {
        /**
         * Gson reads and writes this constant by the annotation text, not the constant name, so
         * the JSON string "Off" maps to OFF. A JSON string not listed in any annotation of this
         * enum is read as null rather than failing.
         */
        @SerializedName("Off")
        OFF("Off"),

        @SerializedName("KM1")
        KM1("KM1"),

        @SerializedName("KM5")
        KM5("KM5"),

        @SerializedName("KM10")
        KM10("KM10");

        private String value;

        AnnouncementFrequencyKmsEnumEnum(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // This returns the spelling given to the constructor, which matches the @SerializedName string
            // rather than the constant name. OFF prints as "Off" and KM1 as "KM1". valueOf still
            // expects the constant name, so valueOf("Off") throws IllegalArgumentException.
            return value;
        }
    }

    /**
     * Stays null until set, and toString then prints "null" for it. A set value prints through the
     * enum's toString, so KM10 prints as KM10 and OFF as Off.
     */
    @SerializedName("announcementFrequencyKmsEnum")
    private AnnouncementFrequencyKmsEnumEnum announcementFrequencyKmsEnum = null;

    /**
     * Gets or Sets announcementFrequencyMinutesEnum
     */
    public enum AnnouncementFrequencyMinutesEnumEnum {
        /**
         * As in the other enums here, the JSON spelling comes from the annotation. "M1" through
         * "M10", "M15", "M30" and "Cooper" map to their constants, and OFF is written as "Off".
         */
        @SerializedName("Off")
        OFF("Off"),

        @SerializedName("M1")
        M1("M1"),

        @SerializedName("M2")
        M2("M2"),

        @SerializedName("M3")
        M3("M3"),

        @SerializedName("M4")
        M4("M4"),

        @SerializedName("M5")
        M5("M5"),

        @SerializedName("M6")
        M6("M6"),

        @SerializedName("M7")
        M7("M7"),

        @SerializedName("M8")
        M8("M8"),

        @SerializedName("M9")
        M9("M9"),

        @SerializedName("M10")
        M10("M10"),

        /**
         * Constants are declared in this order, so values() lists COOPER after M10 and before M15,
         * and compareTo ranks it the same way.
         */
        @SerializedName("Cooper")
        COOPER("Cooper"),

        @SerializedName("M15")
        M15("M15"),

        @SerializedName("M30")
        M30("M30");

        private String value;

        AnnouncementFrequencyMinutesEnumEnum(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Independent of announcementFrequencyKmsEnum. Nothing in this class stops both from being set
     * at once, or both from being null.
     */
    @SerializedName("announcementFrequencyMinutesEnum")
    private AnnouncementFrequencyMinutesEnumEnum announcementFrequencyMinutesEnum = null;

    /**
     * An Integer wrapper so it can be null. setAnnouncementVolume stores any int, negatives
     * included, because no range is enforced here.
     */
    @SerializedName("announcementVolume")
    private Integer announcementVolume = null;

    /**
     * Gets or Sets audioPlaybackWhenDuckingEnum
     */
    public enum AudioPlaybackWhenDuckingEnumEnum {
        /**
         * Gson matches the JSON text exactly, so only "TurnDown" and "Suspend" are recognised.
         * Other casings such as "turndown" are read as null.
         */
        @SerializedName("TurnDown")
        TURNDOWN("TurnDown"),

        @SerializedName("Suspend")
        SUSPEND("Suspend");

        private String value;

        AudioPlaybackWhenDuckingEnumEnum(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @SerializedName("audioPlaybackWhenDuckingEnum")
    private AudioPlaybackWhenDuckingEnumEnum audioPlaybackWhenDuckingEnum = null;

    /**
     * Gets or Sets countdownEnum
     */
    public enum CountdownEnumEnum {
        /**
         * OFF plus S5 to S30 in steps of five, declared in rising order, so compareTo ranks S5
         * below S30.
         */
        @SerializedName("Off")
        OFF("Off"),

        @SerializedName("S5")
        S5("S5"),

        @SerializedName("S10")
        S10("S10"),

        @SerializedName("S15")
        S15("S15"),

        @SerializedName("S20")
        S20("S20"),

        @SerializedName("S25")
        S25("S25"),

        @SerializedName("S30")
        S30("S30");

        private String value;

        CountdownEnumEnum(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Like every enum field here, null is distinct from OFF. null means the value was never set or
     * the JSON held no recognised text, while OFF is an explicit choice.
     */
    @SerializedName("countdownEnum")
    private CountdownEnumEnum countdownEnum = null;

    @SerializedName("delayBeforeTraining")
    private Boolean delayBeforeTraining = null;

    @SerializedName("disableMeasurementOnIdle")
    private Boolean disableMeasurementOnIdle = null;

    @SerializedName("hideTips")
    private Boolean hideTips = null;

    /**
     * id and userId are separate Long fields, and both take part in equals. Two Settings with
     * identical preferences but different ids are therefore not equal.
     */
    @SerializedName("id")
    private Long id = null;

    /**
     * Gets or Sets raceReminderEnum
     */
    public enum RaceReminderEnumEnum {
        /**
         * JSON texts are "Off", "Day", "Week" and "Month", matched exactly by Gson.
         */
        @SerializedName("Off")
        OFF("Off"),

        @SerializedName("Day")
        DAY("Day"),

        @SerializedName("Week")
        WEEK("Week"),

        @SerializedName("Month")
        MONTH("Month");

        private String value;

        RaceReminderEnumEnum(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @SerializedName("raceReminderEnum")
    private RaceReminderEnumEnum raceReminderEnum = null;

    /**
     * Gets or Sets shareToEnum
     */
    public enum ShareToEnumEnum {
        /**
         * The JSON texts "Me", "Friends" and "All" are the only spellings Gson accepts for this
         * field.
         */
        @SerializedName("Me")
        ME("Me"),

        @SerializedName("Friends")
        FRIENDS("Friends"),

        @SerializedName("All")
        ALL("All");

        private String value;

        ShareToEnumEnum(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @SerializedName("shareToEnum")
    private ShareToEnumEnum shareToEnum = null;

    /**
     * Gets or Sets sharedDataEnum
     */
    public enum SharedDataEnumEnum {
        /**
         * TIMEDISTANCE's JSON text is "TimeDistance", which is also what toString prints for it.
         */
        @SerializedName("Fact")
        FACT("Fact"),

        @SerializedName("TimeDistance")
        TIMEDISTANCE("TimeDistance"),

        @SerializedName("Detailed")
        DETAILED("Detailed");

        private String value;

        SharedDataEnumEnum(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @SerializedName("sharedDataEnum")
    private SharedDataEnumEnum sharedDataEnum = null;

    @SerializedName("soundsOff")
    private Boolean soundsOff = null;

    /**
     * The weekday and weekend reminder times are plain strings stored exactly as given. This class
     * does not parse them or enforce any time format.
     */
    @SerializedName("trainingReminderWeekdaysTime")
    private String trainingReminderWeekdaysTime = null;

    @SerializedName("trainingReminderWeekendsTime")
    private String trainingReminderWeekendsTime = null;

    @SerializedName("updatedContentPush")
    private Boolean updatedContentPush = null;

    @SerializedName("userId")
    private Long userId = null;

    @SerializedName("wifiOnlySync")
    private Boolean wifiOnlySync = null;


    /**
     * The getters and setters below read and write the fields directly, with no defaults or
     * validation. A setter given null clears the value back to unset.
     */
    public Boolean getAnnounceAverageSpeed() {
        return announceAverageSpeed;
    }


    public void setAnnounceAverageSpeed(Boolean announceAverageSpeed) {
        this.announceAverageSpeed = announceAverageSpeed;
    }


    public Boolean getAnnounceDistance() {
        return announceDistance;
    }


    public void setAnnounceDistance(Boolean announceDistance) {
        this.announceDistance = announceDistance;
    }


    public Boolean getAnnouncePaceChange() {
        return announcePaceChange;
    }


    public void setAnnouncePaceChange(Boolean announcePaceChange) {
        this.announcePaceChange = announcePaceChange;
    }


    public Boolean getAnnounceSpeed() {
        return announceSpeed;
    }


    public void setAnnounceSpeed(Boolean announceSpeed) {
        this.announceSpeed = announceSpeed;
    }


    public Boolean getAnnounceTime() {
        return announceTime;
    }


    public void setAnnounceTime(Boolean announceTime) {
        this.announceTime = announceTime;
    }


    /**
     * Gets or Sets announcementFrequencyKmsEnum
     * @return announcementFrequencyKmsEnum
     **/
    public AnnouncementFrequencyKmsEnumEnum getAnnouncementFrequencyKmsEnum() {
        return announcementFrequencyKmsEnum;
    }


    public void setAnnouncementFrequencyKmsEnum(AnnouncementFrequencyKmsEnumEnum announcementFrequencyKmsEnum) {
        this.announcementFrequencyKmsEnum = announcementFrequencyKmsEnum;
    }


    /**
     * Gets or Sets announcementFrequencyMinutesEnum
     * @return announcementFrequencyMinutesEnum
     **/
    public AnnouncementFrequencyMinutesEnumEnum getAnnouncementFrequencyMinutesEnum() {
        return announcementFrequencyMinutesEnum;
    }


    public void setAnnouncementFrequencyMinutesEnum(AnnouncementFrequencyMinutesEnumEnum announcementFrequencyMinutesEnum) {
        this.announcementFrequencyMinutesEnum = announcementFrequencyMinutesEnum;
    }


    /**
     * Returns the wrapper, which may be null if the volume was never set.
     */
    public Integer getAnnouncementVolume() {
        return announcementVolume;
    }


    public void setAnnouncementVolume(Integer announcementVolume) {
        this.announcementVolume = announcementVolume;
    }


    /**
     * Gets or Sets audioPlaybackWhenDuckingEnum
     * @return audioPlaybackWhenDuckingEnum
     **/
    public AudioPlaybackWhenDuckingEnumEnum getAudioPlaybackWhenDuckingEnum() {
        return audioPlaybackWhenDuckingEnum;
    }


    public void setAudioPlaybackWhenDuckingEnum(AudioPlaybackWhenDuckingEnumEnum audioPlaybackWhenDuckingEnum) {
        this.audioPlaybackWhenDuckingEnum = audioPlaybackWhenDuckingEnum;
    }


    /**
     * Gets or Sets countdownEnum
     * @return countdownEnum
     **/
    public CountdownEnumEnum getCountdownEnum() {
        return countdownEnum;
    }


    public void setCountdownEnum(CountdownEnumEnum countdownEnum) {
        this.countdownEnum = countdownEnum;
    }


    public Boolean getDelayBeforeTraining() {
        return delayBeforeTraining;
    }


    public void setDelayBeforeTraining(Boolean delayBeforeTraining) {
        this.delayBeforeTraining = delayBeforeTraining;
    }


    public Boolean getDisableMeasurementOnIdle() {
        return disableMeasurementOnIdle;
    }


    public void setDisableMeasurementOnIdle(Boolean disableMeasurementOnIdle) {
        this.disableMeasurementOnIdle = disableMeasurementOnIdle;
    }


    public Boolean getHideTips() {
        return hideTips;
    }


    public void setHideTips(Boolean hideTips) {
        this.hideTips = hideTips;
    }


    public Long getId() {
        return id;
    }


    public void setId(Long id) {
        this.id = id;
    }


    /**
     * Gets or Sets raceReminderEnum
     * @return raceReminderEnum
     **/
    public RaceReminderEnumEnum getRaceReminderEnum() {
        return raceReminderEnum;
    }


    public void setRaceReminderEnum(RaceReminderEnumEnum raceReminderEnum) {
        this.raceReminderEnum = raceReminderEnum;
    }


    /**
     * Gets or Sets shareToEnum
     * @return shareToEnum
     **/
    public ShareToEnumEnum getShareToEnum() {
        return shareToEnum;
    }


    public void setShareToEnum(ShareToEnumEnum shareToEnum) {
        this.shareToEnum = shareToEnum;
    }


    /**
     * Gets or Sets sharedDataEnum
     * @return sharedDataEnum
     **/
    public SharedDataEnumEnum getSharedDataEnum() {
        return sharedDataEnum;
    }


    public void setSharedDataEnum(SharedDataEnumEnum sharedDataEnum) {
        this.sharedDataEnum = sharedDataEnum;
    }


    public Boolean getSoundsOff() {
        return soundsOff;
    }


    public void setSoundsOff(Boolean soundsOff) {
        this.soundsOff = soundsOff;
    }


    public String getTrainingReminderWeekdaysTime() {
        return trainingReminderWeekdaysTime;
    }


    public void setTrainingReminderWeekdaysTime(String trainingReminderWeekdaysTime) {
        this.trainingReminderWeekdaysTime = trainingReminderWeekdaysTime;
    }


    public String getTrainingReminderWeekendsTime() {
        return trainingReminderWeekendsTime;
    }

    public void setTrainingReminderWeekendsTime(String trainingReminderWeekendsTime) {
        this.trainingReminderWeekendsTime = trainingReminderWeekendsTime;
    }


    public Boolean getUpdatedContentPush() {
        return updatedContentPush;
    }


    public void setUpdatedContentPush(Boolean updatedContentPush) {
        this.updatedContentPush = updatedContentPush;
    }


    public Long getUserId() {
        return userId;
    }


    public void setUserId(Long userId) {
        this.userId = userId;
    }


    public Boolean getWifiOnlySync() {
        return wifiOnlySync;
    }


    public void setWifiOnlySync(Boolean wifiOnlySync) {
        this.wifiOnlySync = wifiOnlySync;
    }


    /**
     * Uses getClass() rather than instanceof, so a subclass instance never equals a plain
     * Settings.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Settings settings = (Settings) o;
        // Objects.equals treats two nulls as equal and compares enum values by identity. Every one
        // of the twenty-three fields must therefore match, nulls included.
        return Objects.equals(this.announceAverageSpeed, settings.announceAverageSpeed) &&
                Objects.equals(this.announceDistance, settings.announceDistance) &&
                Objects.equals(this.announcePaceChange, settings.announcePaceChange) &&
                Objects.equals(this.announceSpeed, settings.announceSpeed) &&
                Objects.equals(this.announceTime, settings.announceTime) &&
                Objects.equals(this.announcementFrequencyKmsEnum, settings.announcementFrequencyKmsEnum) &&
                Objects.equals(this.announcementFrequencyMinutesEnum, settings.announcementFrequencyMinutesEnum) &&
                Objects.equals(this.announcementVolume, settings.announcementVolume) &&
                Objects.equals(this.audioPlaybackWhenDuckingEnum, settings.audioPlaybackWhenDuckingEnum) &&
                Objects.equals(this.countdownEnum, settings.countdownEnum) &&
                Objects.equals(this.delayBeforeTraining, settings.delayBeforeTraining) &&
                Objects.equals(this.disableMeasurementOnIdle, settings.disableMeasurementOnIdle) &&
                Objects.equals(this.hideTips, settings.hideTips) &&
                Objects.equals(this.id, settings.id) &&
                Objects.equals(this.raceReminderEnum, settings.raceReminderEnum) &&
                Objects.equals(this.shareToEnum, settings.shareToEnum) &&
                Objects.equals(this.sharedDataEnum, settings.sharedDataEnum) &&
                Objects.equals(this.soundsOff, settings.soundsOff) &&
                Objects.equals(this.trainingReminderWeekdaysTime, settings.trainingReminderWeekdaysTime) &&
                Objects.equals(this.trainingReminderWeekendsTime, settings.trainingReminderWeekendsTime) &&
                Objects.equals(this.updatedContentPush, settings.updatedContentPush) &&
                Objects.equals(this.userId, settings.userId) &&
                Objects.equals(this.wifiOnlySync, settings.wifiOnlySync);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields in the same order as equals, keeping equal objects' hashes equal.
        // Since all fields are mutable, a Settings used as a HashMap key or HashSet element must
        // not be changed while stored.
        return Objects.hash(announceAverageSpeed, announceDistance, announcePaceChange, announceSpeed, announceTime, announcementFrequencyKmsEnum, announcementFrequencyMinutesEnum, announcementVolume, audioPlaybackWhenDuckingEnum, countdownEnum, delayBeforeTraining, disableMeasurementOnIdle, hideTips, id, raceReminderEnum, shareToEnum, sharedDataEnum, soundsOff, trainingReminderWeekdaysTime, trainingReminderWeekendsTime, updatedContentPush, userId, wifiOnlySync);
    }


    @Override
    public String toString() {
        // Enum fields print through their own toString. countdownEnum set to S5 appears as the
        // line "    countdownEnum: S5", and an OFF value appears as "Off".
        return "class Settings {\n" +
                "    announceAverageSpeed: " + toIndentedString(announceAverageSpeed) + "\n" +
                "    announceDistance: " + toIndentedString(announceDistance) + "\n" +
                "    announcePaceChange: " + toIndentedString(announcePaceChange) + "\n" +
                "    announceSpeed: " + toIndentedString(announceSpeed) + "\n" +
                "    announceTime: " + toIndentedString(announceTime) + "\n" +
                "    announcementFrequencyKmsEnum: " + toIndentedString(announcementFrequencyKmsEnum) + "\n" +
                "    announcementFrequencyMinutesEnum: " + toIndentedString(announcementFrequencyMinutesEnum) + "\n" +
                "    announcementVolume: " + toIndentedString(announcementVolume) + "\n" +
                "    audioPlaybackWhenDuckingEnum: " + toIndentedString(audioPlaybackWhenDuckingEnum) + "\n" +
                "    countdownEnum: " + toIndentedString(countdownEnum) + "\n" +
                "    delayBeforeTraining: " + toIndentedString(delayBeforeTraining) + "\n" +
                "    disableMeasurementOnIdle: " + toIndentedString(disableMeasurementOnIdle) + "\n" +
                "    hideTips: " + toIndentedString(hideTips) + "\n" +
                "    id: " + toIndentedString(id) + "\n" +
                "    raceReminderEnum: " + toIndentedString(raceReminderEnum) + "\n" +
                "    shareToEnum: " + toIndentedString(shareToEnum) + "\n" +
                "    sharedDataEnum: " + toIndentedString(sharedDataEnum) + "\n" +
                "    soundsOff: " + toIndentedString(soundsOff) + "\n" +
                "    trainingReminderWeekdaysTime: " + toIndentedString(trainingReminderWeekdaysTime) + "\n" +
                "    trainingReminderWeekendsTime: " + toIndentedString(trainingReminderWeekendsTime) + "\n" +
                "    updatedContentPush: " + toIndentedString(updatedContentPush) + "\n" +
                "    userId: " + toIndentedString(userId) + "\n" +
                "    wifiOnlySync: " + toIndentedString(wifiOnlySync) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // A null field prints as the word null instead of throwing, since o.toString() would
        // otherwise be called on null.
        if (o == null) {
            return "null";
        }
        // Indents continuation lines by four spaces. A trainingReminderWeekdaysTime value
        // containing one line break is printed with its second line shifted four spaces under the
        // label.
        return o.toString().replace("\n", "\n    ");
    }

}
