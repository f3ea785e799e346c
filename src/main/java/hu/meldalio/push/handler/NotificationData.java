package hu.meldalio.push.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import hu.meldalio.push.support.PushUtils;

public class NotificationData implements Serializable {
    private final String title;
    private final String message;
    private final String url;
    private Integer badge;
    private final String icon;
    private final String largeIcon;
    private final String sound;
    private final String led;
    private Long[] vibration;

    private Integer priority;
    private Integer visibility;

    private NotificationData(String title, String message, String url, Object badge, String icon, String largeIcon, String sound, Object vibration, String led, Object priority, Object visibility) {
        this.title = title;
        this.message = message;
        this.url = url;
        this.setBadge(badge);
        this.icon = icon;
        this.largeIcon = largeIcon;
        this.sound = sound;
        this.setVibration(vibration);
        this.led = led;
        this.setPriority(priority);
        this.setVisibility(visibility);
    }

    public NotificationData(RemoteMessage remoteMessage) {
        this(
                remoteMessage.getData().get("title"),
                remoteMessage.getData().get("message"),
                remoteMessage.getData().get("url"),
                remoteMessage.getData().get("badge"),
                remoteMessage.getData().get("icon"),
                remoteMessage.getData().get("largeIcon"),
                remoteMessage.getData().get("sound"),
                remoteMessage.getData().get("vibration"),
                remoteMessage.getData().get("led"),
                remoteMessage.getData().get("priority"),
                remoteMessage.getData().get("visibility")
        );
    }

    @SuppressWarnings("unchecked")
    public NotificationData(Map json) {
        this(
                (String) json.get("title"),
                (String) json.get("message"),
                (String) json.get("url"),
                json.get("badge"),
                (String) json.get("icon"),
                (String) json.get("largeIcon"),
                (String) json.get("sound"),
                json.get("vibration"),
                (String) json.get("led"),
                json.get("priority"),
                json.get("visibility")
        );
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the text
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return "true" if url exists, "false" otherwise
     */
    public boolean hasUrl() {
        return url != null && !url.isEmpty();
    }

    /**
     * @return the URI
     */
    public Uri getUri() {
        return Uri.parse(url);
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the badge
     */
    public Integer getBadge() {
        return badge;
    }

    /**
     * @param badge the badge to set
     */
    private void setBadge(Object badge) {
        this.badge = PushUtils.toInteger(badge, 0);
    }

    /**
     * Check icon exists
     *
     * @return "true" if icon exists, "false" otherwise
     */
    private boolean hasIcon() {
        return icon != null && !icon.isEmpty();
    }

    /**
     * Gets resource id from text parameter
     *
     * @param context the Application Context instance
     * @return int or 0 if error
     */
    public int getIconResId(Context context) {
        return hasIcon() ? context.getResources().getIdentifier(icon, null, context.getPackageName()) : 0;
    }

    /**
     * Gets the icon string parameter
     *
     * @return the icon
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Checks large icon
     *
     * @return "true" if large icon exists, "false" otherwise
     */
    public boolean hasLargeIcon() {
        return largeIcon != null && !largeIcon.isEmpty();
    }

    /**
     * Gets the large icon bitmap from the online resource
     *
     * @return bitmap or null
     */
    public Bitmap getLargeIconBitmap() {
        Bitmap bitmap = null;
        if (hasLargeIcon()) {
            try {
                URL url = new URL(largeIcon);
                InputStream is = url.openStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                bitmap = null;
                PushUtils.logException(e);
            }
        }

        return bitmap;
    }

    /**
     * Gets the large icon string parameter
     *
     * @return the icon url
     */
    public String getLargeIcon() {
        return largeIcon;
    }

    /**
     * @return "true" if sound exists, "false" otherwise
     */
    public boolean hasSound() {
        return sound != null && !sound.isEmpty();
    }

    public Uri getSoundUri(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + context.getResources().getIdentifier(sound, null, context.getPackageName()));
    }

    /**
     * @return the sound
     */
    public String getSound() {
        return sound;
    }

    /**
     * @return "true" if vibration exists, "false" otherwise
     */
    public boolean hasVibration() {
        return vibration != null && vibration.length > 0;
    }

    /**
     * Gets the vibration array
     *
     * @return array or empty array
     */
    public Long[] getVibration() {
        return vibration == null ? new Long[0] : Arrays.copyOf(vibration, vibration.length);
    }

    /**
     * Sets the vibration
     *
     * @param vibration the Object instance
     */
    @SuppressWarnings("ConstantConditions")
    private void setVibration(Object vibration) {

        if (vibration instanceof Object[]) {
            Object[] ready = (Object[]) vibration;
            this.vibration = new Long[ready.length];

            for (int i = 0; i < ready.length; i++) {
                try {
                    this.vibration[i] = Long.parseLong(ready[i].toString());
                } catch (NumberFormatException nfe) {
                    PushUtils.logException(nfe);
                }
            }
        } else if (vibration instanceof List) {
            List ready = (List) vibration;
            this.vibration = new Long[ready.size()];

            for (int i = 0; i < ready.size(); i++) {
                try {
                    this.vibration[i] = Long.parseLong(ready.get(i).toString());
                } catch (NumberFormatException nfe) {
                    PushUtils.logException(nfe);
                }
            }
        } else if (vibration != null) {
            String push = vibration.toString();
            if (!TextUtils.isEmpty(push)) {
                String[] ready = push.split(",");
                this.vibration = new Long[ready.length];
                for (int i = 0; i < ready.length; i++) {
                    try {
                        this.vibration[i] = Long.parseLong(ready[i]);
                    } catch (NumberFormatException nfe) {
                        this.vibration[i] = (long) 0;
                        PushUtils.logException(nfe);
                    }
                }
            }
        }
    }

    /**
     * Checks led
     * @return "true" if led exists, "false" otherwise
     */
    public boolean hasLed() {
        return led != null && !led.isEmpty();
    }

    /**
     * Gets color value from a custom string
     *
     * @return color in ARGB format
     */
    public int getLedColor() {
        return (int) Long.parseLong(led, 16);
    }

    /**
     * Gets the led parameter from push message
     *
     * @return the led
     */
    public String getLed() {
        return led;
    }

    /**
     * @return the priority
     */
    public Integer getPriority() {
        return priority;
    }

    /**
     * @param priority the priority to set
     */
    private void setPriority(Object priority) {
        this.priority = PushUtils.toInteger(priority, 0);
    }

    /**
     * @return the visibility
     */
    public Integer getVisibility() {
        return visibility;
    }

    /**
     * @param visibility the visibility to set
     */
    private void setVisibility(Object visibility) {
        this.visibility = PushUtils.toInteger(visibility, 0);
    }

    /**
     * Converts this instance values into a hashmap
     *
     * @return Map instance
     */
    public Map toMap() {
        Map<String, Object> result = new android.support.v4.util.ArrayMap<>();
        result.put("title", getTitle());
        result.put("message", getMessage());
        result.put("url", getUrl());
        result.put("badge", getBadge());
        result.put("icon", getIcon());
        result.put("largeIcon", getLargeIcon());
        result.put("sound", getSound());
        result.put("vibration", getVibration());
        result.put("led", getLed());
        result.put("priority", getPriority());
        result.put("visibility", getVisibility());

        return result;
    }
}
