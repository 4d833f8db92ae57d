// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps, which needs Google Play services on the device).
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}
