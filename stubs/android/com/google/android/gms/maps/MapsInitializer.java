// Stand-in for Google Play services maps' MapsInitializer (not served here): nothing to load.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
