/*
 * Shows a shared location as a live map inside a chat bubble. The constructor creates the MapView
 * and requests its GoogleMap asynchronously, with this holder as the callback. bind stores the
 * provider and message and places the location data in the MapView's tag. setMapLocation runs from
 * both bind and onMapReady and draws only once the map and the tag both exist, so whichever
 * arrives second does the drawing. A map tap opens the location in Google Maps, and long presses
 * open the options dialog.
 */
package io.summa.coligo.softphone.adapter.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.grid.chat.ChatMessageData;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.chat.ChatAdapterProvider;

public class LocationChatMessageViewHolder extends ChatMessageViewHolder implements OnMapReadyCallback {

    public static final String TAG = "LocationChatMessageViewHolder";
    private ImageView mMedia;
    private ImageView mError;
    private RelativeLayout mViewContainer;
    private MapView mMapView;
    public GoogleMap mMap;
    private Context mContext;
    private View layout;
    private ChatMessage mMessage;
    private ChatAdapterProvider mProvider;

    public LocationChatMessageViewHolder(View layout) {
        super(layout);

        LayoutInflater.from(layout.getContext()).inflate(R.layout.chat_location, mChatContentHolder);
        this.layout = layout;
        mContext = layout.getContext();
        mMedia = (ImageView) layout.findViewById(R.id.ivMedia);
        mError = (ImageView) layout.findViewById(R.id.ivMediaError);
        mViewContainer = (RelativeLayout) layout.findViewById(R.id.rlChatLocationContainer);
        mMapView = (MapView) layout.findViewById(R.id.ivMapView);
        if (mMapView != null) {
            // Initialise the MapView
            mMapView.onCreate(null);
            // Set the map ready callback to receive the GoogleMap object
            mMapView.getMapAsync(this);
        }
    }

    @Override
    public void bind(final ChatAdapterProvider provider, int position) {
        super.bind(provider, position);
        // These are stored in fields because the long-click listeners are created once per holder
        // and read the current message at event time.
        mProvider = provider;

        mMessage = provider.getItem(position);

        if (mMessage.isDeleted()) {
            return;
        }
        mViewContainer.setOnLongClickListener(mLongClickListener);
        layout.setTag(this);
        // The tag carries the data to setMapLocation, which may run later, when onMapReady fires.
        mMapView.setTag(mMessage.getChatMessageData());
        setMapLocation();
    }

    private GoogleMap.OnMapLongClickListener mMapLongClickListener = new GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            onMapViewLongClick();
        }
    };

    private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            onMapViewLongClick();
            return true;
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Initializing here makes CameraUpdateFactory usable before setMapLocation calls it.
        MapsInitializer.initialize(mContext);
        mMap = googleMap;
        setMapLocation();
    }

    private void setMapLocation() {
        if (mMap == null){
            return;
        }

        final ChatMessageData data = (ChatMessageData) mMapView.getTag();

        if (data == null) {
            return;
        }

        mMapView.setVisibility(View.VISIBLE);
        mMap.setOnMapLongClickListener(mMapLongClickListener);
        // The click listener is replaced on each draw so that it captures the data currently in
        // the tag, not data from an earlier bind.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                startMaps(data);
            }
        });
        mMap.getUiSettings().setMapToolbarEnabled(false);
        // The map is cleared so the previous marker goes away; after the camera moves, exactly one
        // marker is added for this location.
        mMap.clear();
        LatLng location = new LatLng(data.getLatitude(), data.getLongitude());
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, data.getZoom()));
        mMap.addMarker(new MarkerOptions().position(location));
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

    }

    private void onMapViewLongClick() {
        mProvider.createChatMessageOptionDialog(mMessage);
    }

    private void startMaps(ChatMessageData data){
        // For example, latitude 45.5 and longitude -73.6 give geo:45.5,-73.6?q=45.5,-73.6. The q
        // part asks the app to drop a pin at that point instead of only centring there.
        Uri gmmIntentUri = Uri.parse("geo:" + data.getLatitude()
                + "," + data.getLongitude() + "?q=" + data.getLatitude()
                + "," + data.getLongitude());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // The intent is limited to the Google Maps package. If that app is missing,
        // resolveActivity returns null and the tap does nothing, rather than throwing
        // ActivityNotFoundException.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(mapIntent);
        }
    }

}
