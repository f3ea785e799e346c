package hu.meldalio.push.handler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import hu.meldalio.push.support.PushUtils;

public abstract class NotificationBuilder {
    final Context context;

    protected NotificationBuilder(Context pushContext) {

        this.context = pushContext;
    }

    protected PendingIntent createContentIntent(PushMessage message) {
        Intent startIntent;
        if (!message.getNotification().hasUrl()) {
            // If have no url, the app launcher instance will be the intent
            startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            // If url exists, the system try to load the url
            startIntent = new Intent(Intent.ACTION_VIEW);
            startIntent.setData(message.getNotification().getUri());
        }

        return PendingIntent.getActivity(context, PushUtils.randomInts(1)[0], startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Generate a notification identifier, should be unique as possible
     *
     * @return time based integer
     */
    public int generateId() {
        // Generates a unique message Id.
        String preString = String.valueOf(System.nanoTime());
        String postString1 = String.valueOf(System.currentTimeMillis());
        String postString2 = String.valueOf(System.currentTimeMillis() / 1000L);
        int messageID = Integer.parseInt((postString2.substring(postString2.length() - 6) + postString1.substring(postString1.length() - 1) + preString.substring(preString.length() - 2)));
        return messageID;
    }


    /**
     * Gets default icon resource from data or application icon
     *
     * @param message Push message

     * @return the icon resource id
     */
    int getIconResource(PushMessage message) {
        int icon = message.getNotification().getIconResId(context);

        // If have no icon, the app icon will be used
        if (icon <= 0) {
            icon = context.getApplicationInfo().icon;
        }

        return icon;
    }

    public abstract NotificationCompat.Builder build(PushMessage message);
}
