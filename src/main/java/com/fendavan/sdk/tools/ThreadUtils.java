/*
 * Two shared dispatch points. A main-looper Handler runs UI work, at once or after a delay. A
 * cached thread pool runs background work, creating threads as needed and reusing idle ones.
 */
package com.fendavan.sdk.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtils {

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService background = Executors.newCachedThreadPool();

    private ThreadUtils() {
    }

    public static void runOnUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public static void runOnUiThreadWithDelay(Runnable runnable, long delayMillis) {
        uiHandler.postDelayed(runnable, delayMillis);
    }

    public static void runOnBackground(Runnable runnable) {
        background.execute(runnable);
    }
}
