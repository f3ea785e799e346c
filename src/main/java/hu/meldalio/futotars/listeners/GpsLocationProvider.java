/*
 * Wraps the Android GPS provider as a LocationListener. startGps registers this object with
 * LocationManager and stopGps removes it, both only when fine-location permission is granted and a
 * GPS provider exists. Each fix is kept as lastLocation, fed into GPSSignal, and reported to the
 * listener; provider enable, disable and status callbacks all go through updateGpsStatus, which
 * stores the flag and notifies. With no listener set, changes are recorded but not reported.
 */
package hu.meldalio.futotars.listeners;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import hu.meldalio.futotars.collection.model.workout.sensor.GPSSignal;
import hu.meldalio.futotars.collection.model.workout.sensor.SensorSettings;
import hu.meldalio.futotars.util.AppLogger;

public class GpsLocationProvider implements LocationListener {

    /**
     * Receives signal changes on each fix and enabled or disabled changes of the GPS provider.
     */
    public interface Listener {
        void onSignalChanged(GPSSignal signal);
        void onGpsStatusChanged(boolean enabled);
    }

    private LocationManager locationManager;

    private boolean gpsEnabled;
    private float sensorRate;

    private Location lastLocation;

    private GPSSignal gpsSignal;

    private Listener listener;

    /**
     * The accuracy setting read with argument 1 is passed, together with 3, to the GPSSignal; the
     * enabled flag starts from the system's current state.
     */
    public GpsLocationProvider(Context context) {

        sensorRate = SensorSettings.getAccuracy(context, 1);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        gpsEnabled = GPSSignal.isGpsEnabled(context);
        gpsSignal = new GPSSignal(sensorRate, 3);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The same GPSSignal instance made in the constructor is passed on every call.
        lastLocation = location;
        gpsSignal.updateLevel(location);
        if (listener != null ) {
            AppLogger.logInfo(new Object[] { "UILocation GPS signal change" });
            listener.onSignalChanged(gpsSignal);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        // Only GPS provider status counts: OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both count
        // as disabled, AVAILABLE as enabled, and any other status leaves the flag unchanged.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            switch(status) {
                case LocationProvider.OUT_OF_SERVICE :
                    updateGpsStatus(false);
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    updateGpsStatus(false);
                    break;
                case LocationProvider.AVAILABLE:
                    updateGpsStatus(true);
                    break;
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {

        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            updateGpsStatus(true);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            updateGpsStatus(false);
        }
    }

    public void startGps(Context context) {
        if (AppLogger.hasFineLocationPermission(context) && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            AppLogger.logInfo(new Object[] { "UILocation GPS start" });
            // Zero minimum time and distance ask for every fix the provider delivers; callbacks
            // are delivered on the calling thread's Looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    public void stopGps(Context context) {
        // Uses the same conditions as startGps, so removeUpdates runs in exactly the cases where
        // registration could have happened.
        if (AppLogger.hasFineLocationPermission(context) && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            AppLogger.logInfo(new Object[] { "UILocation GPS stop" });
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Stores the new flag even when no listener is set, then reports it.
     */
    private void updateGpsStatus(boolean enabled) {
        gpsEnabled = enabled;
        if (listener != null) {
            AppLogger.logInfo(new Object[] { "UILocation GPS status change" });
            listener.onGpsStatusChanged(gpsEnabled);
        }
    }

    /**
     * Null until the first fix arrives.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
