/*
 * Holds a single PowerManager wake lock that the constructor creates as a partial lock but does
 * not acquire. setHeld acquires or releases it according to its current state, release drops it,
 * and acquireWakeLock swaps in a new lock with other flags while keeping whether it was held. The
 * lock is not reference counted, so one release undoes any number of acquires.
 */
package hu.meldalio.futotars.util;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHolder {

    private PowerManager.WakeLock wakeLock;

    public WakeLockHolder(Context context) {
        acquireWakeLock(context, PowerManager.PARTIAL_WAKE_LOCK);
    }

    public void setHeld(boolean held) {
        applyHeldState(held);
    }

    public void release() {
        setHeld(false);
        // After this, setHeld does nothing until acquireWakeLock creates a new lock.
        wakeLock = null;
    }

    public void acquireWakeLock(Context context, int flags) {
        boolean held = false;
        if (wakeLock != null) {
            held = wakeLock.isHeld();
            if (held) {
                wakeLock.release();
            }
            wakeLock = null;
        }

        // ON_AFTER_RELEASE is added to whatever flags the caller passes.
        flags |= PowerManager.ON_AFTER_RELEASE;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(flags, WakeLockHolder.class.getName());
        // Without reference counting, acquire and release pair up by state rather than by count.
        wakeLock.setReferenceCounted(false);
        // A lock that was held before the swap is acquired again, so changing flags does not drop
        // the held state.
        if (held) {
            wakeLock.acquire();
        }
    }

    protected void applyHeldState(boolean held) {
        if (wakeLock != null) {
            // isHeld is checked first, so repeated calls with the same value have no effect.
            if (held && !wakeLock.isHeld()) {
                wakeLock.acquire();
            } else if (!held && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
