/*
 * Registers a Callback with AppLifecycle as soon as add is called, and keeps it so that
 * delCallback can later remove the same listener.
 */
package com.fendavan.sdk.rokomobi;

public class RokoLifecycle {
    private static final String TAG = "RokoLifecycle";
    private Callback cb;

    private RokoLifecycle(Callback cb) {
        this.cb = cb;
        AppLifecycle.addListener(this.cb);
    }

    public static RokoLifecycle add(Callback cb) {
        return new RokoLifecycle(cb);
    }

    public void delCallback() {
        AppLifecycle.removeListener(cb);
    }

    public interface Callback {
        void appForeground();

        void appBackground();
    }
}
