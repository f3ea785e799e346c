/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging, not served
 * on this machine): the message that FirebaseMessagingService reads from the intent FCM delivers. Its fields
 * come from the intent's extras as FCM sends them: "from", "collapse_key", "message_type",
 * "google.sent_time", "gcm.notification.*" and every other string extra as a data entry.
 */
package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage implements Parcelable {

    private final Bundle extras;
    private Map<String, String> data;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    /** The data entries; a mutable map, kept for the message's life. */
    public Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("collapse_key") && !key.equals("message_type")) {
                    data.put(key, (String) value);
                }
            }
        }
        return data;
    }

    public String getCollapseKey() {
        return extras.getString("collapse_key");
    }

    public String getMessageType() {
        return extras.getString("message_type");
    }

    public long getSentTime() {
        Object sent = extras.get("google.sent_time");
        return sent instanceof Long ? (Long) sent : sent instanceof String ? Long.parseLong((String) sent) : 0L;
    }

    /** The notification part ("gcm.notification.title" / "gcm.notification.body"), or null when absent. */
    public Notification getNotification() {
        String title = extras.getString("gcm.notification.title");
        String body = extras.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        @Override
        public String toString() {
            return "{title=" + title + ", body=" + body + "}";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(extras);
    }

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel in) {
            return new RemoteMessage(in.readBundle(RemoteMessage.class.getClassLoader()));
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };
}
