// Stand-in for Google Play services maps' Marker (not served here): a marker added to the GoogleMap stand-in.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    /** The icon it was added with (not in the maps API; lets a run read it back). */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }
}
