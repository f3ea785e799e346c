/*
 * Builds notifications that are tied to one notification channel, and creates that channel when
 * the object is constructed on Android O or later. build copies the title, text, icon, intent and
 * priority from a message's NotificationData onto a NotificationCompat.Builder. Where the message
 * gives no LED color, sound or vibration, it fills in default values. The caller has to post the
 * returned builder itself. Fetching the large icon runs a blocking URL download inside build.
 */
package hu.meldalio.push.handler;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import hu.meldalio.push.support.PushConfig;
import hu.meldalio.push.support.PushUtils;

public class ChannelNotificationBuilder extends NotificationBuilder {
    private final String channelId;

    public ChannelNotificationBuilder(Context context, String channelId, String channelName) {
        super(context);

        this.channelId = channelId;

        // Channels exist only from API 26 on; on older devices the channel id given to the builder
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public String getChannelId() {
        return channelId;
    }

    @Override
    public NotificationCompat.Builder build(PushMessage message) {
        NotificationData notificationData = message.getNotification();
        // getLargeIconBitmap opens the URL and reads it right away, and returns null when it
        // fails, so the large icon is simply left unset.
        Bitmap largeIcon = notificationData.getLargeIconBitmap();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(getIconResource(message));
        builder.setContentTitle((CharSequence) notificationData.getTitle());
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationData.getMessage()));
        builder.setContentText((CharSequence) notificationData.getMessage());
        builder.setPriority(notificationData.getPriority());
        builder.setVisibility(notificationData.getVisibility());
        builder.setAutoCancel(true);
        builder.setContentIntent(createContentIntent(message));

        // Uses the same id that the constructor registered, so the notification lands in that
        // channel.
        builder.setChannelId(getChannelId());

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        if (notificationData.hasLed()) {
            // The LED blinks on for 300 ms and off for 300 ms. getLedColor reads the led string as
            // hex.
            builder.setLights(notificationData.getLedColor(), 300, 300);
        } else {
            builder.setLights(0xffFF00FF, 300, 300);
        }

        if (notificationData.hasSound()) {
            builder.setSound(notificationData.getSoundUri(context));
        } else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        // Vibration is set only when the app holds the vibrate permission; otherwise the builder
        // gets no pattern at all.
        if (PushUtils.hasPermission(context, PushConfig.getVibratePermission())) {
            long[] vibration;
            if (notificationData.hasVibration()) {
                Long[] vibrationLong = notificationData.getVibration();
                int vol = vibrationLong.length;
                vibration = new long[vol];
                for (int i = 0; i < vol; i++) {
                    vibration[i] = vibrationLong[i];
                }
            } else {
                // In an Android vibration pattern, the first value is a wait and the second is how
                // long it vibrates: here a 1000 ms pause, then 1000 ms of vibration.
                vibration = new long[]{1000, 1000};
            }

            builder.setVibrate(vibration);
        }

        // The badge defaults to 0 when it is missing or can't be parsed, and then no number is
        // shown.
        if (notificationData.getBadge() > 0) {
            builder.setNumber(notificationData.getBadge());
        }

        return builder;
    }
}
