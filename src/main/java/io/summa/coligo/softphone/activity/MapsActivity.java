/*
 * Lets the user pick a point on a map and return it to the caller. When the camera stops moving,
 * its centre becomes the chosen latitude and longitude, and a background Geocoder lookup shows the
 * street address for it. The send action puts the coordinates and the zoom into the result intent.
 * onCreate asks for the map asynchronously, and onMapReady hands control to
 * MapsActivityPermissionsDispatcher. That calls setUpMaps once location permission is held, or one
 * of the denial callbacks otherwise. setUpMaps starts fused-location updates, turns on the
 * my-location layer and centres the camera on the last known fix. The camera listeners are
 * attached only after that lookup finishes or permission is refused.
 */
package io.summa.coligo.softphone.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.softphone.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import permissions.dispatcher.PermissionRequest;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMyLocationButtonClickListener {

    /**
     * Extra keys for the result intent; the caller reads the chosen point back under these names.
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ZOOM = "zoom";
    public static final String TAG = MapsActivity.class.getSimpleName();

    /**
     * Zoom used when centring on the device, and returned as the zoom if the map never loaded.
     */
    private static final float DEFAULT_ZOOM = 15;

    private GoogleMap mMap;
    private FusedLocationProviderClient mFusedLocationClient;

    private RelativeLayout mLocationWrapper;
    private TextView mLocationAddress;
    private ProgressBar mProgressBarLocation;

    /**
     * The chosen point, set from the camera centre on idle or from a device fix; both start at
     * 0.0, so sending before either update returns 0,0.
     */
    private double latitude;
    private double longitude;
    /**
     * Newest fix from the periodic updates or from the last-location lookup; the my-location
     * button recentres on it.
     */
    Location mLastKnownLocation;

    /**
     * The current geocoding worker. It starts as an unstarted thread, so isAlive is false. It
     * becomes null when a lookup is cancelled or the activity is destroyed.
     */
    Thread addressThread = new Thread();

    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            List<Location> locationList = locationResult.getLocations();
            // Empty batches are skipped, so an earlier fix is kept rather than overwritten.
            if (locationList.size() > 0) {
                //The last location in the list is the newest
                Location location = locationList.get(locationList.size() - 1);
                if(location != null) {
                    Log.d(TAG, "onLocationResult() called with: location = [" + location.toString() + "]");
                }
                mLastKnownLocation = location;
            }
        }
    };

    @Override
    public boolean onMyLocationButtonClick() {
        // Warns the user when neither provider is on. Returning false in every branch lets the map
        // also run its own button behaviour.
        if (!isLocationEnabled()) {
            Toast.makeText(this, R.string.map_location_not_enabled, Toast.LENGTH_LONG).show();
            return false;
        }
        // Recentres through handleCurrentLocation, which also overwrites the chosen latitude and
        // longitude with the fix.
        if (mLastKnownLocation != null) {
            handleCurrentLocation(mLastKnownLocation);
        }
        return false;
    }

    /**
     * True if either the GPS or the network provider is on; a provider whose check throws, or a
     * missing LocationManager, counts as off.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        if (locationManager != null) {
            try {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                Log.e(TAG, "isLocationEnabled: ", ex);
            }

            try {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                Log.e(TAG, "isLocationEnabled: ", ex);
            }
        }

        return gpsEnabled || networkEnabled;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // init must come after setContentView because it looks up views in this layout.
        init();
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Without the map fragment the activity closes before any location client exists;
        // mFusedLocationClient then stays null, which onPause and onResume check for.
        if (mapFragment == null) {
            finish();
            return;
        }

        // Construct a FusedLocationProviderClient. This is the main class to interact with the
        // fused location provider. It is used to retrieve the device location.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // onMapReady is called later; until then mMap is null.
        mapFragment.getMapAsync(this);
    }

    private void init() {
        mLocationWrapper = (RelativeLayout) findViewById(R.id.rlLocationWrapper);
        mLocationAddress = (TextView) findViewById(R.id.tvLocation);
        mProgressBarLocation = (ProgressBar) findViewById(R.id.pbLocation);
        mProgressBarLocation.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        setUpActionBar();
    }

    private void setUpActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.map_send_location);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HeapInternal.capture_android_app_Activity_onOptionsItemSelected(this, item);
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Closing by the up arrow sets no result, so the caller receives RESULT_CANCELED.
            finish();
        } else if (id == R.id.action_send) {
            // Reuses the launching intent, so the caller's own extras come back alongside the
            // three added here.
            Intent resultIntent = getIntent();
            resultIntent.putExtra(LONGITUDE, longitude);
            resultIntent.putExtra(LATITUDE, latitude);
            // Falls back to DEFAULT_ZOOM if the map never became ready.
            float zoom = DEFAULT_ZOOM;
            if (mMap != null) {
                zoom = mMap.getCameraPosition().zoom;
            }
            resultIntent.putExtra(ZOOM, zoom);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop receiving location updates while the activity is paused.
        if (mFusedLocationClient != null) {
            // Stops updates while paused so no fixes arrive in the background.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start location updates again once the map is set up.
        if (mFusedLocationClient != null && mMap != null) {
            // Restarts only once the map exists; before onMapReady, setUpMaps starts the first
            // round itself after the permission check.
            startLocationUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts a running geocoder worker; nulling the field below also makes any result it
        // still posts fail its worker check.
        if (addressThread != null && addressThread.isAlive()) {
            addressThread.interrupt();
        }
        addressThread = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Location features wait on the permission check: setUpMaps runs at once if permission is
        // held, otherwise after the user answers the request.
        MapsActivityPermissionsDispatcher.setUpMapsWithPermissionCheck(this);
    }

    /**
     * Registers this activity for camera move, idle and my-location button events. This happens
     * only after the first location lookup completes or permission is refused, so no address
     * lookup starts before then.
     */
    private void setupMapListeners() {
        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnMyLocationButtonClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the dispatcher, which ignores request codes other than its own.
        MapsActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Called only once location permission is held. updateLocationUI throws SecurityException
     * without permission, and getDeviceLocation attaches the camera listeners when it completes.
     */
    public void setUpMaps() {
        startLocationUpdates();

        updateLocationUI();
        getDeviceLocation();
    }

    private void startLocationUpdates() {
        LocationRequest request = new LocationRequest();
        // Asks for a fix every 5 seconds at balanced power, and accepts none faster than that.
        request.setInterval(5000);
        request.setFastestInterval(5000);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Checked again here because onResume calls this directly, outside the dispatcher's
        // permission check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The callers run on the main thread, so myLooper is the main looper and
            // onLocationResult runs there.
            mFusedLocationClient.requestLocationUpdates(request, mLocationCallback, Looper.myLooper());
        }
    }

    /**
     * Enables the my-location layer and its button on the map.
     */
    private void updateLocationUI() throws SecurityException {
        // Throws SecurityException without location permission, which is why only setUpMaps
        // reaches this.
        mMap.setMyLocationEnabled(true);
        UiSettings settings = mMap.getUiSettings();
        settings.setMyLocationButtonEnabled(true);
    }

    /**
     * Gets the current location of the device, and positions the map's camera.
     */
    private void getDeviceLocation() throws SecurityException {
        // The last known fix can be null even when the task succeeds; then the camera stays where
        // it is.
        Task location = mFusedLocationClient.getLastLocation();
        location.addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                // Both success with a null result and failure leave the camera unmoved, and the
                // listeners are attached afterwards either way.
                if (task.isSuccessful()) {
                    // Set the map's camera position to the current location of the device.
                    Log.d(TAG, "onComplete() called with: task = [" + task + "]");
                    if (task.getResult() != null) {
                        handleCurrentLocation(task.getResult());
                    }
                } else {
                    Log.d(TAG, "Current location is null. Using defaults.");
                    Log.e(TAG, "Exception: %s", task.getException());
                }
                // Execute this only after location is set.
                setupMapListeners();
            }
        });
    }

    /**
     * Shown by the dispatcher when a rationale is due. Allow re-issues the request through
     * proceed, and Deny goes through cancel to showDeniedForRecordAudio.
     */
    void showRationaleForMaps(PermissionRequest request) {
        new AlertDialog.Builder(this).setMessage(R.string.permission_location_rationale)
                .setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which);
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which);
                        request.cancel();
                    }
                })
                .show();
    }

    /**
     * Even after a denial, the camera listeners are attached, so the user can still pan to pick a
     * point; only the device-location features stay off.
     */
    void showDeniedForRecordAudio() {
        Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
        setupMapListeners();
    }

    /**
     * Same as the denied case, but with the message for a permanent refusal.
     */
    void showNeverAskForRecordAudio() {
        Toast.makeText(this, getString(R.string.permission_never_ask_location), Toast.LENGTH_SHORT).show();
        setupMapListeners();
    }

    @Override
    public void onCameraMove() {
        // Hides the address panel and cancels any pending lookup while the map moves.
        handleInfoView(false);
    }

    @Override
    public void onCameraIdle() {
        Log.d(TAG, "onCameraIdle() called");
        // The camera centre, not the device position, is what gets returned; for example, panning
        // after centring on a fix replaces that fix's coordinates.
        LatLng latLng = mMap.getCameraPosition().target;
        latitude = latLng.latitude;
        longitude = latLng.longitude;
        // Starts a fresh geocode for the new centre.
        handleInfoView(true);
    }

    private void handleCurrentLocation(Location location) {
        Log.d(TAG, "handleCurrentLocation() called with: location = [" + location + "]");
        // A null location also clears mLastKnownLocation but leaves the chosen point unchanged.
        mLastKnownLocation = location;
        if (mLastKnownLocation != null) {
            longitude = mLastKnownLocation.getLongitude();
            latitude = mLastKnownLocation.getLatitude();
            moveMap();
        }
    }

    private void moveMap() {
        Log.d(TAG, "moveMap() called");
        // Does nothing before the map is ready.
        if (mMap != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude)) // Sets the center of the map to the location
                    .zoom(DEFAULT_ZOOM)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder
            mMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));
        }
    }

    private void handleInfoView(boolean visible) {
        if (visible) {
            mLocationWrapper.setVisibility(View.VISIBLE);
            // The spinner is hidden here and never shown again in this class, so it only covers
            // the wait before the first idle.
            if (mProgressBarLocation.getVisibility() == View.VISIBLE) {
                mProgressBarLocation.setVisibility(View.GONE);
            }
            // Results from a replaced worker never reach this callback, so the panel shows the
            // address of the latest centre.
            getCompleteAddress(latitude, longitude, new CurrentAddressCallback() {
                @Override
                public void onAddressReady(String address) {
                    Log.d(TAG, "onAddressReady() called with: address = [" + address + "]");
                    HeapInternal.suppress_android_widget_TextView_setText(mLocationAddress, address);
                }

                @Override
                public void onAddressEmpty() {
                    HeapInternal.suppress_android_widget_TextView_setText(mLocationAddress, R.string.map_no_address);
                }

                @Override
                public void onError() {
                    HeapInternal.suppress_android_widget_TextView_setText(mLocationAddress, R.string.error_occurred_message);
                }
            });
        } else {
            mLocationWrapper.setVisibility(View.INVISIBLE);
            // The interrupt alone is not relied on; with the field nulled, any result the old
            // worker still posts fails its identity check and is dropped.
            if (addressThread != null && addressThread.isAlive()) {
                addressThread.interrupt();
                addressThread = null;
            }
        }
    }

    private void getCompleteAddress(final double latitude, final double longitude, final CurrentAddressCallback callback) {
        Log.d(TAG, "getCompleteAddress() called with: latitude = [" + latitude + "], longitude = [" + longitude + "], callback = [" + callback + "]");
        // Only the newest camera position gets geocoded; the initial unstarted thread is not alive
        // and is simply replaced.
        if (addressThread != null && addressThread.isAlive()) {
            addressThread.interrupt();
            addressThread = null;
        }
        addressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Captured so each posted result can check whether this worker is still the
                // current one.
                final Thread worker = Thread.currentThread();
                Geocoder geocoder = new Geocoder(MapsActivity.this, Locale.getDefault());
                try {
                    // Asks for at most one match, and the first address line of that match is
                    // shown.
                    List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addressList != null && addressList.size() > 0) {
                        Address address = addressList.get(0);
                        final String addressLine = address.getAddressLine(0);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread, where addressThread is also written, so
                                // this check sees the latest worker; a result from a replaced
                                // worker is discarded.
                                if (addressThread == worker) {
                                    callback.onAddressReady(addressLine);
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (addressThread == worker) {
                                    callback.onAddressEmpty();
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // Geocoder I/O failures are reported through onError.
                    Log.e(TAG, "getCompleteAddress: ", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (addressThread == worker) {
                                callback.onError();
                            }
                        }
                    });
                }
            }
        });
        addressThread.start();
    }

    /**
     * The three outcomes of a lookup (an address, no match, or an I/O failure), each delivered on
     * the UI thread.
     */
    private interface CurrentAddressCallback {
        void onAddressReady(final String address);

        void onAddressEmpty();

        void onError();
    }

}
