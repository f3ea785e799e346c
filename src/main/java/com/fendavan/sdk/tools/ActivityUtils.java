package com.fendavan.sdk.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * Starts the activity; false when nothing handles the intent. A context that is not an
     * Activity starts it in a new task.
     */
    public static boolean safeStartActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("ActivityUtils", "no activity for " + intent);
            return false;
        }
    }
}
