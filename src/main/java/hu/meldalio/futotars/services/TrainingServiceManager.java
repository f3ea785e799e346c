/*
 * Client handle for TrainingService. Its constructor starts the service with a WARMUP intent
 * carrying the session state, so the session is prepared before any binding. connect binds the
 * service and, once connected, stores the remote interface and runs a one-time callback. start,
 * pause and stop forward to the stub's start, stop and reset, and getSessionInfo and getState
 * query it. Each of these checks bound under a static lock and logs instead of calling when
 * unbound. disconnect releases the binding.
 */
package hu.meldalio.futotars.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import hu.meldalio.futotars.TrainingInterface;
import hu.meldalio.futotars.collection.model.workout.session.SessionInfo;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.util.AppLogger;

public class TrainingServiceManager {
    /**
     * Static, so all manager instances share one lock.
     */
    private static final Object lock = new Object();

    private ServiceConnection connection;
    private TrainingInterface remote;
    /**
     * One-shot: cleared after it runs, so a reconnect of the same connection does not run it
     * again.
     */
    private Runnable onConnected;
    private boolean bound = false;

    /**
     * Because the service is started and not only bound, it keeps running after disconnect until
     * it calls stopSelf.
     */
    public TrainingServiceManager(Context context, SessionState state) {
        Intent prepareService = new Intent(context, TrainingService.class);
        prepareService.setAction("WARMUP");
        prepareService.putExtra("state", state);
        context.startService(prepareService);
    }

    public void connect(Context context, Runnable callback) {
        synchronized (lock) {
            // Each manager holds at most one connection; a second connect only logs, and its
            // callback is never run.
            if (connection == null) {
                onConnected = callback;
                connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        synchronized (lock) {
                            remote = TrainingInterface.TrainingStub.asInterface(service);
                            bound = true;
                        }
                        // The callback runs after the lock is released, on the thread that
                        // delivers onServiceConnected.
                        if (onConnected != null) {
                            onConnected.run();
                            onConnected = null;
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        synchronized (lock) {
                            // connection and remote are kept; calls only log until Android
                            // reconnects and onServiceConnected sets bound again.
                            bound = false;
                        }
                    }
                };

                context.bindService(new Intent(context, TrainingService.class), connection, Context.BIND_AUTO_CREATE);
            } else {
                AppLogger.logInfo("TrainingServiceManager", "Attempting to connect whilst already connected");
            }
        }
    }

    /**
     * Unbinds whenever a binding is held. An IllegalArgumentException is logged, not thrown.
     */
    public void disconnect(Context context) {
        synchronized (lock) {
            try {
                if (connection != null) {
                    context.unbindService(connection);
                    remote = null;
                    connection = null;
                    bound = false;
                }
            } catch (IllegalArgumentException iae) {
                AppLogger.logInfo("TrainingServiceManager", "Failed to unbind a service, prehaps the service disapearded?", iae);
            }
        }
    }

    public void start() {
        synchronized (lock) {
            try {
                if (bound) {
                    remote.start();
                } else {
                    AppLogger.logInfo("TrainingServiceManager", "Remote interface to logging service not found. Started: ");
                }
            } catch (RemoteException er) {
                AppLogger.logException(er);
            }
        }
    }

    public void pause() {
        synchronized (lock) {
            try {
                if (bound) {
                    // The stub's stop pauses the session rather than ending it.
                    remote.stop();
                } else {
                    AppLogger.logInfo("TrainingServiceManager", "Remote interface to logging service not found.");
                }
            } catch (RemoteException er) {
                AppLogger.logError("Could getForNumber lastWaypoint GPSLoggerService.");
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            try {
                if (bound) {
                    // reset is the stub call that finishes and saves the session.
                    remote.reset();
                } else {
                    AppLogger.logInfo("TrainingServiceManager", "Remote interface to logging service not found.");
                }
            } catch (RemoteException er) {
                AppLogger.logError("Could getForNumber lastWaypoint GPSLoggerService.");
            }
        }
    }

    public SessionInfo getSessionInfo(long lastModification) {
        synchronized (lock) {
            try {
                if (bound) {
                    // Can still be null when the service has no session yet or its snapshot
                    // failed.
                    return remote.getSessionInfo(lastModification);
                } else {
                    AppLogger.logInfo("TrainingServiceManager", "Remote interface to logging service not found. Started: ");
                    return null;
                }
            } catch (RemoteException er) {
                AppLogger.logException(er);
                er.printStackTrace();
                AppLogger.logError("getSummaryInfo");
                return null;
            }
        }
    }

    public int getState() {
        synchronized (lock) {
            try {
                if (bound) {
                    // Returns the service codes 0 to 3; -1 here means unbound or a failed remote
                    // call.
                    return remote.getStatus();
                } else {
                    AppLogger.logInfo("TrainingServiceManager", "Remote interface to logging service not found. Started: ");
                    return -1;
                }
            } catch (RemoteException er) {
                AppLogger.logException(er);
                er.printStackTrace();
                AppLogger.logError("getState");
                return -1;
            }
        }
    }
}
