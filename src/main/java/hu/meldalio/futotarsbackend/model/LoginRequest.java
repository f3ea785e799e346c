/*
 * The body of both login calls; Gson writes each field under its annotated name, and with a plain
 * new Gson(), as JSON creates, a field left null is left out of the body.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    /**
     * Gets or Sets PlatformEnum
     */
    public enum PlatformEnum {
        /**
         * Gson writes and reads this constant as the annotation text Android; any other platform
         * text in the JSON reads as null instead of failing.
         */
        @SerializedName("Android")
        ANDROID("Android");

        private String value;

        PlatformEnum(String value) {
            this.value = value;
        }

        /**
         * Gives the same text as the annotation, so string building and the JSON agree.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    @SerializedName("email")
    private String email = null;

    @SerializedName("password")
    private String password = null;

    @SerializedName("deviceId")
    private String deviceId = null;

    @SerializedName("platform")
    private PlatformEnum platform = null;


    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public PlatformEnum getPlatform() {
        return platform;
    }

    public void setPlatform(PlatformEnum platform) {
        this.platform = platform;
    }
}
