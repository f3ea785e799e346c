// Stand-in for Google Play services' LocationServices (not served here): the fused location API is
// FusedLocationProviderApi, which hands on to the platform LocationManager's GPS provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api<Object> API = new Api<>();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
