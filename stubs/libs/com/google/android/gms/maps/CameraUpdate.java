// Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps, which needs Google Play services on the device).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: a new target, and a new zoom when one is given.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition position) {
        return new CameraPosition.Builder()
                .target(target != null ? target : position.target)
                .zoom(zoom != null ? zoom : position.zoom)
                .build();
    }
}
