/*
 * Gson data holder for one measurement series tied to a training session by trainingSessionId.
 * Gson fills the private fields by reflection under their SerializedName keys, and the getters and
 * setters only read and write them, with no checks or conversion. Every field is boxed and null
 * until set, so a missing key stays null, and Gson's default settings leave a null field out when
 * serializing.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

/**
 * One measurement series of a session as CSV text: the track points (POI) or the laps (LAPTIME).
 */
public class TrainingSessionMeasurement {
    /**
     * Gets or Sets measurementTypeEnum
     */
    public enum MeasurementTypeEnumEnum {
        /**
         * Gson matches enum constants by the SerializedName text, so the JSON value must be
         * exactly "POI" or "LapTime"; any other spelling deserializes to null.
         */
        @SerializedName("POI")
        POI("POI"),

        @SerializedName("LapTime")
        LAPTIME("LapTime");

        private String value;

        MeasurementTypeEnumEnum(String value) {
            this.value = value;
        }

        /**
         * Returns the wire text, so concatenating LAPTIME yields "LapTime", not the constant name.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    @SerializedName("id")
    private Long id = null;

    @SerializedName("trainingSessionId")
    private Long trainingSessionId = null;

    @SerializedName("measurementTypeEnum")
    private MeasurementTypeEnumEnum measurementTypeEnum = null;

    @SerializedName("startDatetime")
    private Long startDatetime = null;

    @SerializedName("data")
    private String data = null;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTrainingSessionId() {
        return trainingSessionId;
    }

    public void setTrainingSessionId(Long trainingSessionId) {
        this.trainingSessionId = trainingSessionId;
    }

    public MeasurementTypeEnumEnum getMeasurementTypeEnum() {
        return measurementTypeEnum;
    }

    public void setMeasurementTypeEnum(MeasurementTypeEnumEnum measurementTypeEnum) {
        this.measurementTypeEnum = measurementTypeEnum;
    }

    public Long getStartDatetime() {
        return startDatetime;
    }

    public void setStartDatetime(Long startDatetime) {
        this.startDatetime = startDatetime;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
