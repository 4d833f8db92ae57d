// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps, which needs Google Play services on the device).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it keeps its camera, markers and listeners. Camera changes report a move
 * and then, on the main thread, the camera settling; its MapView turns drags into pans.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;

    GoogleMap() {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.applyTo(camera));
        settle();
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once with no animation, unlike the real GoogleMap, which moves it
        // over time.
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This only stores the flag and draws no location layer or button; unlike the real map, it
        // needs no location permission.
        myLocationEnabled = enabled;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    /**
     * Pans by screen pixels as a finger drag does: the map follows the finger, so the camera goes
     * the other way. One pixel spans 360 / (256 * 2^zoom) degrees at density 1.
     */
    void panBy(float dxPixels, float dyPixels, float density) {
        double degreesPerPixel = 360.0 / (256.0 * density * Math.pow(2, camera.zoom));
        LatLng target = camera.target;
        setCamera(new CameraPosition.Builder()
                .target(new LatLng(target.latitude + dyPixels * degreesPerPixel, target.longitude - dxPixels * degreesPerPixel))
                .zoom(camera.zoom)
                .build());
    }

    void settle() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    void click(boolean longClick) {
        if (longClick && mapLongClickListener != null) {
            // Both kinds of click report the camera target rather than the touched point, which
            // the real map passes.
            mapLongClickListener.onMapLongClick(camera.target);
        } else if (!longClick && mapClickListener != null) {
            mapClickListener.onMapClick(camera.target);
        }
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }
}
