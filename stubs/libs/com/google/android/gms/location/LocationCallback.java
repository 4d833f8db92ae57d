// Stand-in for com.google.android.gms.location.LocationCallback (play-services-location, which needs Google Play services on the device).
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
