// Stand-in for Google Play services' FusedLocationProviderApi (not served here): the fused provider can't run
// without Play services, so updates come from the platform LocationManager's GPS provider at the request's
// interval, delivered on the given looper; the app's own filters decide what counts.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * A concrete class in this stub, whereas in Play services FusedLocationProviderApi is an
 * interface.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        Context context = client.getContext();
        return context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        return manager == null ? null : manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * This stub returns nothing, whereas the Play services method returns a PendingResult<Status>.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    final LocationListener listener, Looper looper) {
        LocationManager manager = locationManager(client);
        // This stub silently drops the request when the client is not connected, whereas Play
        // services throws IllegalStateException.
        if (manager == null || !client.isConnected()) return;
        removeLocationUpdates(client, listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        listeners.put(listener, platformListener);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, platformListener, looper);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = listeners.remove(listener);
        LocationManager manager = locationManager(client);
        if (platformListener != null && manager != null) manager.removeUpdates(platformListener);
    }
}
