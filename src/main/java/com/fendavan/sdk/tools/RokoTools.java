/*
 * Stateless static helpers for the SDK. They provide the current time as an ISO string, the device
 * id, a foreground check, a contacts-permission check and scaled image thumbnails. Each helper
 * reads what it needs from the context it is passed.
 */
package com.fendavan.sdk.tools;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.fendavan.sdk.RokoMobi;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class RokoTools {

    private RokoTools() {
    }

    public static String currentTimeISO() {
        // Formats the current time in UTC through RokoTimeTools.toTZ, with milliseconds and a
        // literal Z.
        return RokoTimeTools.toTZ(System.currentTimeMillis());
    }

    /**
     * The SDK's persisted device id (Settings.getDeviceId).
     */
    public static String getDeviceId(Context context) {
        return RokoMobi.getInstance(context).settings.getDeviceId();
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The service can be missing and getRunningAppProcesses can return null; both cases give
        // false.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Matches the process name against the package name, so only the app's default process
            // counts. A component running in a separately named process does not match.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && context.getPackageName().equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasReadContactsPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The image at the uri, scaled down to fit width x height; null when it can't be read.
     */
    public static Bitmap createImageThumb(Uri uri, int width, int height, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            // Scale is capped at 1, so small images are never enlarged. A 4000x3000 image fitted
            // into 400x400 uses min(0.1, 0.133)=0.1 and becomes 400x300.
            float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
            // max(1, ...) keeps a very thin side from rounding to 0, which createScaledBitmap
            // rejects.
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
