package com.fendavan.sdk.tools;

import android.app.ActivityManager;
import android.content.Context;

import com.fendavan.sdk.RokoMobi;

import java.util.List;

public final class RokoTools {

    private RokoTools() {
    }

    public static String currentTimeISO() {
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
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && context.getPackageName().equals(process.processName)) {
                return true;
            }
        }
        return false;
    }
}
