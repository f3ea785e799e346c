package hu.meldalio.push.handler;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.w;
import android.support.v7.app.n;

import hu.meldalio.push.support.PushConfig;
import hu.meldalio.push.support.PushUtils;

public class ChannelNotificationBuilder extends NotificationBuilder {
    private final String channelId;

    public ChannelNotificationBuilder(Context context, String channelId, String channelName) {
        super(context);

        this.channelId = channelId;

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
    public n.a_2 build(PushMessage message) {
        NotificationData notificationData = message.getNotification();
        Bitmap largeIcon = notificationData.getLargeIconBitmap();

        n.a_2 builder = new n.a_2(context);
        builder.a(getIconResource(message));
        builder.a((CharSequence) notificationData.getTitle());
        builder.a(new w.b_2().a(notificationData.getMessage()));
        builder.b((CharSequence) notificationData.getMessage());
        builder.c(notificationData.getPriority());
        builder.e(notificationData.getVisibility());
        builder.b(true);
        builder.a(createContentIntent(message));

        builder.b(getChannelId());

        if (largeIcon != null) {
            builder.a(largeIcon);
        }

        if (notificationData.hasLed()) {
            builder.a(notificationData.getLedColor(), 300, 300);
        } else {
            builder.a(0xffFF00FF, 300, 300);
        }

        if (notificationData.hasSound()) {
            builder.a(notificationData.getSoundUri(context));
        } else {
            builder.a(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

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
                vibration = new long[]{1000, 1000};
            }

            builder.a(vibration);
        }

        if (notificationData.getBadge() > 0) {
            builder.b(notificationData.getBadge());
        }

        return builder;
    }
}
