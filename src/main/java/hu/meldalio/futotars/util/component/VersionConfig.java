/*
 * Holds the remote settings document that Gson parses in VersionChecker; each field is filled from
 * the JSON key named in its annotation. Boxed types stay null when a key is missing, so callers
 * get null rather than a default. VersionStatus reads the three version codes to classify updates.
 */
package hu.meldalio.futotars.util.component;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VersionConfig {
  /**
   * Latest app version code; apps below it get an update prompt.
   */
  @SerializedName("current_version_code")
  private Integer currentVersionCode;

  /**
   * App versions below this code are forced to update.
   */
  @SerializedName("force_version_code")
  private Integer forceVersionCode;

  /**
   * Minimum OS version code at which any update prompt is shown.
   */
  @SerializedName("force_min_os")
  private Integer forceMinOs;

  @SerializedName("force_message")
  private String forceMessage;

  @SerializedName("update_message")
  private String updateMessage;

  @SerializedName("store_url")
  private String storeUrl;

  @SerializedName("privacy_message")
  private String privacyMessage;

  @SerializedName("privacy_changed_message")
  private String privacyChangedMessage;

  @SerializedName("roko_components")
  private List<String> rokoComponents;

  @SerializedName("analytics")
  private Boolean analytics;

  @SerializedName("analytics_session_timeout")
  private Integer analyticsSessionTimeout;

  @SerializedName("push")
  private Boolean push;

  public Integer getCurrentVersionCode() {
    return currentVersionCode;
  }

  public Integer getForceVersionCode() {
    return forceVersionCode;
  }

  public Integer getForceMinOs() {
    return forceMinOs;
  }

  public String getForceMessage() {
    return forceMessage;
  }

  public String getUpdateMessage() {
    return updateMessage;
  }

  public String getStoreUrl() {
    return storeUrl;
  }

  public String getPrivacyMessage() {
    return privacyMessage;
  }

  public String getPrivacyChangedMessage() {
    return privacyChangedMessage;
  }

  public List<String> getRokoComponents() {
    return rokoComponents;
  }

  public Boolean getAnalytics() {
    return analytics;
  }

  public Integer getAnalyticsSessionTimeout() {
    return analyticsSessionTimeout;
  }

  public Boolean getPush() {
    return push;
  }
}
