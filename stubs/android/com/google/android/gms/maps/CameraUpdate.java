// Stand-in for Google Play services maps' CameraUpdate (not served here): the target and zoom of a camera move
// (a move to bounds targets their centre).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
