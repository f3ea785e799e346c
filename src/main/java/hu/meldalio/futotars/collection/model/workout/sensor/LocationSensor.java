/*
 * Receives fused location updates from Google Play services, filters each fix and records the
 * accepted ones as chained LocationPoint objects through the SessionTracker. The lifecycle calls
 * inherited from AbstractSensor set a state code and run onStateChanged, which connects the API
 * client, adds or removes updates, and then records start, pause, resume and stop event points
 * using the SessionState timestamps. onConnected runs onStateChanged again, so a request made
 * before the connection finished is issued once connected. previousLocation, lastPoint and
 * currentLocation are shared by event recording, the per-fix path and delayed recordings posted on
 * the main looper.
 */
package hu.meldalio.futotars.collection.model.workout.sensor;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import hu.meldalio.futotars.ZoneDefaults;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotars.util.AppLogger;

/**
 * A beerkezo location-okat szuri, es a sessionhoz rogziti a location pontokat.
 *
 * @see LocationListener
 */
public class LocationSensor extends AbstractSensor implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Built in buildApiClient during construction; every state change checks its connection before
     * requesting or removing updates.
     */
    private GoogleApiClient apiClient;

    private LocationRequest locationRequest;
    /**
     * Location behind the most recently recorded point; filterLocation measures new fixes against
     * it and locationAtTime prefers it.
     */
    private Location previousLocation;
    /**
     * Fallback set by ensureStartLocation and cleared by stopLocationUpdates, used only when
     * neither previousLocation nor currentLocation is known.
     */
    private Location lastLocation;
    /**
     * Latest raw fix from onLocationChanged before any filtering, or the fused last location
     * fetched by locationAtTime.
     */
    private Location currentLocation;
    /**
     * Most recent recorded point, passed as parent to the next point so distance and duration
     * chain; cleared when a pause happened after it.
     */
    private LocationPoint lastPoint;

    /**
     * startRecorded and stopRecorded make those events one-shot however often recordEvents runs,
     * while paused toggles so pause and resume points alternate.
     */
    private boolean startRecorded = false;
    private boolean stopRecorded = false;
    private boolean paused = false;

    private GPSSignal gpsSignal;

    /**
     * Per-sport limits from SensorSettings: the largest accepted accuracy radius, the largest
     * speed in m/s as computed by speedBetween, and the largest altitude jump between fixes.
     */
    float localAccuracy;
    float localSpeed;
    float localElevation;

    int interval ;
    /**
     * sensitivity scales the distance in the overlap check, biasFactor is the noise given to
     * KalmanLocationFilter, and biasEnabled decides whether that filter runs.
     */
    private float sensitivity;
    private float biasFactor;
    private boolean biasEnabled;

    private KalmanLocationFilter kalmanFilter;
    /**
     * Set by filterLocation once at least five fixes in a row passed the accuracy check; when a
     * later check rejects a fix, onLocationChanged records this one instead.
     */
    private Location pendingLocation;
    private int weakCount;

    /**
     * Static, so one lock guards handler and mScheduleTime for scheduleLocation and
     * cancelScheduled across all instances.
     */
    private static final Object LOCK = new Object();
    private Handler handler;
    private Looper looper;
    /**
     * Target time of the last posted delayed recording, already including the extra 200 ms; zero
     * after cancelScheduled.
     */
    private long mScheduleTime;


    public LocationSensor(Context context, SessionState sessionState, SessionTracker sessionRecorder,
                          GPSSignal gpsSignal) {
        super(context, sessionState, sessionRecorder);

        this.gpsSignal = gpsSignal;
        this.localAccuracy = SensorSettings.getAccuracy(context, sessionState.getSportId());
        this.localSpeed = SensorSettings.getSpeed(context, sessionState.getSportId());
        this.localElevation = SensorSettings.getElevation(context, sessionState.getSportId());
        this.interval = SensorSettings.getLocationInterval(context, sessionState.getSportId());
        this.sensitivity = SensorSettings.getDistanceSensitivity(context, sessionState.getSportId());
        this.biasFactor = SensorSettings.getKalmanSensitivity(context, sessionState.getSportId());
        this.biasEnabled = SensorSettings.isKalmanEnabled(context, sessionState.getSportId());
        // createLocationRequest reads interval and sessionState, so it must run after the settings
        // have been read.
        createLocationRequest();
        buildApiClient();
        this.kalmanFilter = new KalmanLocationFilter(biasFactor);

        AppLogger.logInfo("SensorLocation", " Session created. Accuracy: ", localAccuracy, ", Speed: ", localSpeed, ", Elevation: ", localElevation,
                " Interval:", interval, ", DistanceSensitivity:", sensitivity, ", KalmanEnabled:", biasEnabled, ", KalmanSensitivity:", biasFactor);
    }

    /**
     * Elinditja a szenzort, es beallit egy kezdo location-t, ha meg nincs.
     *
     * @param location An initial location object for the first UI draw.
     */
    public void ensureStartLocation(Location location) {
        // start() sets state 0 and runs onStateChanged, so connecting or requesting updates begins
        // before the fallback location is chosen.
        start();

        // An already known lastLocation is kept, so the argument or the default location is only
        // used when none exists.
        if (this.lastLocation == null) {
            // alapertelmezett ertek (Budapest), ha nincs kezdo location
            if (location == null) {
                location = new Location("warmup location");
                location.setTime(System.currentTimeMillis());
                location.setLatitude(47.4983592);
                location.setLongitude(19.0230182);
            }
            this.lastLocation = location;
        }
    }

    /**
     * Leallitja a location frissiteseket es bontja a kapcsolatot.
     */
    public void stopLocationUpdates() {
        // When the client is not connected nothing is removed or disconnected, but lastLocation is
        // still cleared so the next ensureStartLocation installs a fresh one.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
        lastLocation = null;
    }

    /**
     * Letrehozza a location kerest.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval((long) interval);
        // The fastest interval comes from a per-sport table indexed by sport id, so the id must
        // lie within that table.
        locationRequest.setFastestInterval((long) ZoneDefaults.releaseMillis[sessionState.getSportId()]);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Felepiti a Google API klienst a location szolgaltatashoz.
     */
    protected void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected synchronized void onStateChanged() {
        // State codes come from AbstractSensor: 0 start, 1 pause, 2 resume, 3 stop; the initial -1
        // matches no case. The method is synchronized because onConnected also calls it.
        switch (state) {
            case 0:
                // location frissitesek kerese
                if (apiClient.isConnected()) {
                    // Updates are requested only when AppLogger.hasFineLocationPermission returns
                    // true; otherwise the request is skipped without any notice.
                    if (AppLogger.hasFineLocationPermission(context))
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this, Looper.getMainLooper());
                } else if (!apiClient.isConnecting()) {

                    // onConnected will call onStateChanged again, which then issues the request
                    // for the current state.
                    apiClient.connect();
                }
                break;

            // Pause makes the same request as start and then records any event points that are
            // due.
            case 1:
                // location frissitesek kerese
                if (apiClient.isConnected()) {
                    if (AppLogger.hasFineLocationPermission(context))
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this, Looper.getMainLooper());
                } else if (!apiClient.isConnecting()) {
                    apiClient.connect();
                }
                recordEvents();
                break;

            // Resume removes updates when connected and then records the resume point.
            case 2:
                // location frissitesek leallitasa
                if (apiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                } else if (!apiClient.isConnecting()) {
                    apiClient.connect();
                }
                recordEvents();
                break;

            // recordEvents runs after disconnecting, so locationAtTime cannot fetch the fused last
            // location here and falls back to stored locations.
            case 3:
                // Cancel location updates
                if (apiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                    apiClient.disconnect();
                }
                recordEvents();
                break;
        }
    }

    /**
     * Az elozo rogzitett, az aktualis vagy a kezdo location masolata a megadott idoponttal.
     * @param timestamp A visszaadott location ideje.
     * @return A location masolata, vagy null, ha egyik sem ismert.
     */
    private Location locationAtTime(long timestamp) {
        // Preference order: previousLocation, then currentLocation (fetched from the fused
        // provider when unknown, connected and coarse permission holds), then lastLocation.
        Location location = previousLocation;
        if (location == null && currentLocation == null && apiClient.isConnected()
                && AppLogger.hasCoarseLocationPermission(context)) {
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }

        if (location == null) {
            location = currentLocation == null ? lastLocation : currentLocation;
        }

        if (location != null) {
            // The copy keeps setTime from changing the stored fix that other paths still compare
            // against.
            location = new Location(location);
            location.setTime(timestamp);
        }

        return location;
    }

    /**
     * Uj location pontot keszit es atadja a session rogzitonek.
     *
     * @param parentPoint  Az esemeny parent pontja. <br/>
     * @param location     A location, amely a point alapja.<br/>
     * @param event        Az esemeny tipusa.<br/>
     */
    private void recordPoint(LocationPoint parentPoint, Location location, String event) {
        // previousLocation follows every recorded point, even a null one, so speedBetween then
        // returns -1 until a real fix is recorded.
        previousLocation = location;
        lastPoint = new LocationPoint(parentPoint, location, event);
        sessionRecorder.addLocationPoint(lastPoint);
    }

    /**
     * Rogziti a session stop, start, pause es resume esemenyeihez tartozo pontokat.
     */
    public void recordEvents() {
        // Checks run in a fixed order; if a session is already both started and completed on the
        // first call, the stop point is recorded before the start point.
        if (sessionState.isCompleted() && !stopRecorded) {
            long stamp = sessionState.getCompletedOn();
            Location location = locationAtTime(stamp);
            stopRecorded = true;
            // Stop chains to the last point only when it was a run point, otherwise it gets no
            // parent.
            recordPoint(lastPoint != null && lastPoint.isType("run") ? lastPoint : null,
                    location, "stop");
        }

        if (sessionState.isStarted() && !startRecorded) {
            long stamp = sessionState.getCreatedOn();
            Location location = locationAtTime(stamp);
            startRecorded = true;
            // Start and resume points have no parent, so no distance is counted across their gap.
            recordPoint(null, location, "start");
        }

        if (sessionState.isPaused() && !paused) {
            long stamp = sessionState.getPausedOn();
            Location location = locationAtTime(stamp);
            paused = true;
            recordPoint(lastPoint, location, "pause");
        }

        if (sessionState.isRunning() && paused) {
            long stamp = sessionState.getResumedOn();
            Location location = locationAtTime(stamp);
            paused = false;
            recordPoint(null, location, "resume");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Reissues the request for the current state now that the client is connected.
        onStateChanged();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // a GPS szint frissitese.
        if (gpsSignal != null) {
            // The signal level follows every raw fix, including ones later rejected or arriving
            // outside a running session.
            gpsSignal.updateLevel(location);
        }

        currentLocation = location;

        // Fixes are recorded only between session start and completion; currentLocation is updated
        // either way.
        if (sessionState.isStarted() && !sessionState.isCompleted()) {
            // a szunet elotti utolso pont eldobasa
            if (lastPoint != null) {
                // If the session was paused after lastPoint, the next run point gets no parent, so
                // the gap across the pause adds no distance.
                if (sessionState.getPausedOn() > lastPoint.timestamp) {
                    lastPoint = null;
                }
            }

            location = filterLocation(location);
            if (location != null) {
                recordPoint(lastPoint, location, "run");
            } else {
                // ha sok gyenge location jott, a felretett location-t rogzitjuk
                if (pendingLocation != null) {
                    // Speed of the stored fix against previousLocation; above localSpeed,
                    // lastPoint's position is moved to the stored fix before chaining to it.
                    float speed = speedBetween(pendingLocation);
                    LocationPoint parentPoint = null;
                    if (previousLocation != null) {
                        if (speed > localSpeed) {
                            lastPoint.position = new LatLng(pendingLocation.getLatitude(), pendingLocation.getLongitude());
                            AppLogger.logInfo("SensorLocation", "Strange current location, high speed ", speed, " m/s");
                        }

                        // A parent is set only when previousLocation exists, so the first recorded
                        // point in a chain has none.
                        parentPoint = lastPoint;
                    }

                    location = pendingLocation;
                    pendingLocation = null;
                    // Resetting weakCount means another run of at least five accepted-accuracy
                    // fixes is needed before a fix is stored again.
                    weakCount = 0;
                    recordPoint(parentPoint, location, "run");
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.logInfo("SensorLocation", " Connection failed: ", connectionResult);
    }

    /**
     * Kiszuri a hibas vagy pontatlan location-okat, es javitja a sebesseg
     * es magassag ertekeket.
     *
     * @param location A vizsgalt location.  <br/>
     * @return A location, vagy null, ha ki lett szurve.  <br/>
     */

    private Location filterLocation(Location location) {
        // The fix time is replaced with the device clock, so pause and speed comparisons use
        // receive time rather than the fix's own time.
        location.setTime(System.currentTimeMillis());
        // a szunet idopontja elotti location kihagyasa
        if (location.getTime() < sessionState.getPausedOn()) {
            // Fixes received before the pause time are dropped before any other check.
            return null;
        }
        // Apply kalman filtering
        if (biasEnabled) location = kalmanFilter.filter(location);
        // 0/0 koordinatak kiszurese
        if (location != null && (location.getLatitude() == 0d || location.getLongitude() == 0d)) {
            // The fix is rejected when either coordinate is exactly zero, not only when both are.
            AppLogger.logInfo("SensorLocation", " Wrong location, 0.0 latitude and 0.0 longitude");
            location = null;
        }
        // Filter out inaccurate locations, log when a whole set of locations is inaccurate
        if (location != null && location.getAccuracy() > localAccuracy) {
            AppLogger.logInfo("SensorLocation", String.format(" Weak location, lots of inaccuracy (%f is more then max %f)",
                    location.getAccuracy(), localAccuracy));
            // A fix over the accuracy limit resets the count, so the fallback needs a fresh run of
            // accepted fixes.
            weakCount = 0;
            location = null;
        } else {
            // Track some weakly accurate locations in case entire track is inaccurate
            if (weakCount >= 5) {
                // weakCount starts at zero, so after a reset the first five passing fixes only
                // count and from the sixth on each one is stored.
                pendingLocation = location;
            }
            weakCount++;
        }
        // Filter out locations that actual location can be inside of previous
        if (location != null && previousLocation != null && location.getAccuracy() >= previousLocation.getAccuracy()) {
            // Runs only when the new fix is not more accurate than the previous one; with accuracy
            // 20 m, distance 10 m and sensitivity 1.5, 20 > 15 rejects it.
            if (location.getAccuracy() > previousLocation.distanceTo(location) * sensitivity) {
                AppLogger.logInfo("SensorLocation", String.format(" Weak location, not quite clear from the previous (%f, max %f)",
                        location.getAccuracy(), previousLocation.distanceTo(location) * sensitivity));
                location = null;
            }
        }
        // Filter out the sudden locations that are too far from the others
        float speed = speedBetween(location);
        // speedBetween returns -1 for a null fix, so a fix rejected earlier never reaches this
        // log.
        if (location != null && previousLocation != null && speed > localSpeed) {
            AppLogger.logInfo("SensorLocation", " Strange location, high speed ", speed, " m/s");
            location = null;
        }
        // Fix speed related or delete it!
        if (location != null && location.getSpeed() > localSpeed) {
            // speed is -1 when there is no previous fix or both fixes have the same time; then the
            // reported speed is removed instead of replaced.
            if (speed > -1) {
                AppLogger.logInfo("SensorLocation", " Speed changed, from ", location.getSpeed(), "m/s to ", speed, "m/s");
                location.setSpeed(speed);
            } else {
                AppLogger.logInfo("SensorLocation", " Insane speed removed: ", location.getSpeed(), " m/s");
                location.removeSpeed();
            }
        }

        // Fix insane elevation values!
        if (location != null && previousLocation != null && Math.abs(previousLocation.getAltitude() - location.getAltitude()) > localElevation) {
            // Only the altitude is removed; the fix itself is still accepted.
            AppLogger.logInfo("SensorLocation", " Insane altitude removed: " + location.getAltitude() + "m");
            location.removeAltitude();
        }

        if (location != null) {
            AppLogger.logInfo("SensorLocation", " Clear location: ", location, ",timestamp:", location.getTime(), ",currentTime", System.currentTimeMillis());
        }

        return location;
    }

    /**
     * Sebesseg szamitas az elozo rogzitett location-hoz kepest.
     * @param location A jelenlegi Location.
     * @return A sebesseg m/s-ban, vagy -1, ha nem szamolhato.
     */
    private float speedBetween(Location location) {
        if (location != null && previousLocation != null) {
            long currTime = location.getTime();
            long thenTime = previousLocation.getTime();
            // Fractional seconds: 30 m in 2500 ms gives 2.5 s and 12 m/s.
            float timeDiffSec = (currTime - thenTime) / 1000f; // time difference in seconds
            if (timeDiffSec == 0f) {
                // -1 lets callers tell an unknown speed apart, since any real speed is at least
                // zero.
                return -1;
            }
            return location.distanceTo(previousLocation) / timeDiffSec;
        }
        return -1;
    }

    /**
     * Kesleltetve rogzit egy "run" pontot; nem pozitiv kesleltetesnel
     * torli az utemezest es azonnal rogzit.
     * @param delayMilis A kesleltetes ms-ban. <br/>
     */
    public void scheduleLocation(final long delayMilis) {
        synchronized (LOCK) {
            // A new post happens only if the target is more than 150 ms past the last one; a delay
            // of 1000 at T gives T+1200, and the same call 100 ms later gives T+1300, only 100 ms
            // apart, so it is ignored.
            final long mCurrentTime = System.currentTimeMillis() + delayMilis+200L;
            if (delayMilis > 0) {
                long diffTime = mCurrentTime - mScheduleTime;
                if (diffTime > 150L) {
                    if (handler == null) {
                        handler = new Handler(Looper.getMainLooper());
                    } else {
                        handler.removeCallbacks(null);
                    }
                    AppLogger.logInfo("TIME location", mCurrentTime, ",mScheduleTime:", mScheduleTime,",delay:",delayMilis);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppLogger.logInfo("TIME location", "post Delayed");
                            // The check happens when the runnable fires, so a session paused or
                            // stopped meanwhile gets no point.
                            if (sessionState.isRunning()) {
                                AppLogger.logInfo("TIME location is running");
                                recordPoint(lastPoint, locationAtTime(System.currentTimeMillis()), "run");
                                AppLogger.logInfo("TIME location", lastPoint);
                            }
                        }
                    }, delayMilis);
                    // Updated only when a post was made, so ignored calls do not push the target
                    // forward.
                    mScheduleTime = mCurrentTime;
                }
            } else {
                // A zero or negative delay clears pending posts and records a run point straight
                // away.
                cancelScheduled();
                if (sessionState.isRunning()) {
                    AppLogger.logInfo("TIME location cancel is running");
                    recordPoint(lastPoint, locationAtTime(System.currentTimeMillis()), "run");
                    AppLogger.logInfo("TIME cancel location", lastPoint);
                }
            }
        }
    }

    public void cancelScheduled() {
        synchronized (LOCK) {
            if (handler != null) {
                // All pending runnables are dropped, and the handler is discarded so the next
                // schedule creates a new one.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            if (looper != null) {
                looper.quit();
                looper = null;
            }
            // Reset to zero so the next positive-delay call is always far enough from it to post.
            mScheduleTime = 0L;
        }
    }

    @Override
    public void stop() {
        // Besides the usual stop handling, cancels any delayed recording still queued.
        state = 3;
        onStateChanged();
        cancelScheduled();
    }

}
