/*
 * The login answer read by Gson: a session id plus nested User and Settings objects built by the
 * same Gson. Any of the three absent from the JSON stays null.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    @SerializedName("sessionId")
    private String sessionId = null;

    @SerializedName("user")
    private User user = null;

    @SerializedName("settings")
    private Settings settings = null;


    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }
}
