// Stand-in for com.google.android.gms.maps.MapsInitializer (play-services-maps, which needs Google Play services on the device).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Nothing to load here; 0 is ConnectionResult.SUCCESS.
     */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
