/*
 * Turns activity start and stop events into app foreground and background notifications for a
 * static list of RokoLifecycle callbacks. The listener list is static and shared, while the
 * counter belongs to each instance. If two instances were registered with the Application, every
 * transition would therefore reach the listeners twice.
 */
package com.fendavan.sdk.rokomobi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts started activities: appForeground on the first start, appBackground when the last one
 * stops. Activities started before registration are not counted, so no appBackground comes
 * without an appForeground before it.
 */
public class AppLifecycle implements Application.ActivityLifecycleCallbacks {

    /**
     * Copy-on-write, so listeners can be added or removed from any thread, or from inside a
     * callback, without disturbing an iteration already in progress.
     */
    private static final List<RokoLifecycle.Callback> listeners = new CopyOnWriteArrayList<>();
    private int started;

    public static void addListener(RokoLifecycle.Callback callback) {
        listeners.add(callback);
    }

    public static void removeListener(RokoLifecycle.Callback callback) {
        listeners.remove(callback);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old value, so only the step from 0 to 1 fires appForeground.
        if (started++ == 0) {
            for (RokoLifecycle.Callback listener : listeners) {
                listener.appForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard stops the count from going negative when an activity started before
        // registration stops: with started at 0, nothing fires and the count stays 0.
        if (started > 0 && --started == 0) {
            for (RokoLifecycle.Callback listener : listeners) {
                listener.appBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
