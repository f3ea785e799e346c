/*
 * Runs a countdown before a workout. bind sends a start broadcast to AudioReceiver with the sport
 * and session state, binds BackgroundService, and registers a receiver for countdown broadcasts
 * that passes the seconds left to the CountdownListener. Once the session is reported started, the
 * manager latches started, drops its binding and receiver, and later bind calls only log. The
 * connection, service, receiver and bound flag are guarded by one static lock shared by every
 * instance. tick asks the bound service to stop playback.
 */
package hu.meldalio.futotars.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import hu.meldalio.futotars.audio.AudioReceiver;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.util.AppLogger;

public class BackgroundServiceManager {
    /**
     * Static, so separate manager instances also serialize against each other.
     */
    private static final Object lock = new Object();
    private CountdownListener listener;

    private BroadcastReceiver receiver;
    private ServiceConnection connection;
    private BackgroundService service;
    /**
     * Never reset to false by this class: setStarted ignores calls once it is true, and bind
     * refuses to reconnect.
     */
    private boolean started = false;
    /**
     * Set only in onServiceConnected, so right after bindService there is a window where
     * connection is non-null but bound is still false.
     */
    private boolean bound = false;

    public BackgroundServiceManager(CountdownListener listener) {
        this.listener = listener;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Latching setter: only a call made while not yet started has any effect, and setting true
     * also releases the binding and receiver. A call with false while not started changes nothing.
     */
    public void setStarted(Context context, boolean started) {
        if (!this.started) {
            this.started = started;
            if (started) unbind(context);
        }
    }

    public void bind(final Context context, final SessionState state) {
        // An already started session skips the countdown: it latches started and tears down any
        // binding instead of connecting.
        if (state.isStarted()){
            setStarted(context, true);
        } else {
            synchronized (lock) {
                if (!bound && !started) {
                    // A leftover connection here belongs to an earlier bind whose callback has not
                    // arrived or whose service disconnected; unbinding first releases it and its
                    // receiver before the field is replaced.
                    if (connection != null) unbind(context);
                    connection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder boundService) {
                            synchronized (lock) {
                                // The cast requires the in-process BackgroundService binder; a
                                // binder of another type would throw ClassCastException.
                                BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) boundService;
                                service = binder.getService();
                                bound = true;
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            synchronized (lock) {
                                // Only the receiver, service and flag are cleared here; connection
                                // is kept, so a later bind or unbind still calls unbindService on
                                // it.
                                if (receiver != null) {
                                    context.unregisterReceiver(receiver);
                                    receiver = null;
                                }
                                service = null;
                                bound = false;
                            }
                        }
                    };

                    // The start broadcast is addressed explicitly to AudioReceiver and is sent
                    // before bindService, so it does not wait for the connection callback.
                    final Intent intentStart = new Intent(context, AudioReceiver.class);
                    intentStart.setAction("hu.meldalio.futotars.countdown.start");
                    intentStart.putExtra("sport", state.getSportId());
                    intentStart.putExtra("state", state);
                    // FLAG_RECEIVER_FOREGROUND exists only from API 16, so it is added
                    // conditionally.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        intentStart.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                    context.sendBroadcast(intentStart);

                    context.bindService(new Intent(context, BackgroundService.class), connection, Context.BIND_AUTO_CREATE);

                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // An intent with sec=3 gives onTick(3); an intent without the extra
                            // gives onTick(null).
                            if (intent.hasExtra("sec")) {
                                int secLeft = intent.getIntExtra("sec", 0);
                                listener.onTick(secLeft);
                            } else
                                listener.onTick(null);
                        }
                    };

                    final IntentFilter filter = new IntentFilter();
                    filter.addAction("hu.meldalio.futotars.countdown");

                    // Registered through the AppLogger helper, but unbind removes it with
                    // context.unregisterReceiver while a connection is held.
                    AppLogger.registerAppReceiver(context, receiver, filter);
                } else {
                    AppLogger.logInfo("BackgroundManager", "Attempting to connect whilst already connected");
                }
            }
        }
    }

    /**
     * The receiver is unregistered only while a connection is held. An IllegalArgumentException from unbinding is
     * logged, not thrown.
     */
    public void unbind(Context context) {
        synchronized (lock) {
            try {
                if (connection != null) {
                    context.unbindService(connection);
                    service = null;
                    connection = null;
                    bound = false;

                    if (receiver != null) {
                        context.unregisterReceiver(receiver);
                        receiver = null;
                    }
                }
            } catch (IllegalArgumentException iae) {
                AppLogger.logInfo("BackgroundManager", "Failed to unbind a service, prehaps the service disapearded?", iae);
            }
        }
    }

    public void tick() {
        synchronized (lock) {
            try {
                // bound and service are set and cleared together under the lock, so when bound is
                // true service is non-null; any exception from the service is logged instead of
                // propagated.
                if (bound) service.stopPlayback();
            } catch (Exception er) {
                AppLogger.logException(er);
            }
        }
    }

    /**
     * Receives each countdown tick on the thread that delivers the broadcast to the registered
     * receiver.
     */
    public interface CountdownListener {
        void onTick(Integer secLeft);
    }
}
