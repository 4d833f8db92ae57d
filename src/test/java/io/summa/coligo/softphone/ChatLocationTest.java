/*
 * Checks that a location picked on the map screen reaches the chat. The shadow LocationManager
 * gets a GPS fix, anna opens her chat with ben, and Location is chosen in the media dialog. The
 * map request the chat starts is captured and its activity built by hand. The test drags the map
 * east and sends from the menu, then hands the result back to the chat screen. ben's socket must
 * then receive a location message with the picked coordinates and zoom 15. The chat's newest
 * bubble must show a map centred on that point.
 */
package io.summa.coligo.softphone;

import static io.summa.coligo.softphone.ChatScreens.ANNA_BEN_CHAT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.activity.MapsActivity;
import io.summa.coligo.softphone.adapter.chat.adapter.LocationChatMessageViewHolder;

/**
 * A location picked on the map screen is sent into the chat and shown there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatLocationTest {

    private AppHost host;
    /**
     * ben signs in before each test and is closed in tearDown, so every test has a peer in the
     * room.
     */
    private ChatPeer ben;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        ben = ChatPeer.signIn(host.server.port(), "ben", "ben-pass");
    }

    @After
    public void tearDown() {
        ben.close();
        host.stop();
    }

    @Test
    public void sendsALocationPickedOnTheMap() throws Exception {
        // Grants both location permissions up front so the app never stops at a permission prompt.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The device's own fix, as the platform reports it.
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider so that the simulated fix can be reported.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.3769);
        here.setLongitude(8.5417);
        // A current timestamp makes the fix read as fresh.
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);

        MainActivity main = host.signIn("anna", "anna-pass");
        // ben opens the room before the chat screen starts, so he is listening when the location
        // goes out.
        ben.openRoom(ANNA_BEN_CHAT);
        ChatActivity chat = ChatScreens.openFromRoster(main, "Ben Keller");
        // The last history message being shown means the chat has loaded.
        ChatScreens.await(chat, "the chat", () -> ChatScreens.shows(chat, "Thursday morning."));
        chat.findViewById(R.id.btnMediaSendButton).performClick();
        ChatScreens.pickInDialog("Location");
        // A one-element array, because the lambda may not assign a local variable; each poll
        // stores the started request there.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Only a request with a non-negative requestCode counts as started for a result, which the
        // chat needs to get the map's answer back.
        ChatScreens.await(chat, "the map screen", () -> (started[0] = shadowOf(chat).getNextStartedActivityForResult()) != null
                && started[0].requestCode >= 0);
        ShadowActivity.IntentForResult request = started[0];
        assertEquals(MapsActivity.class.getName(), request.intent.getComponent().getClassName());

        // The map opens on the device's fix; the user drags it a little to the east and sends.
        ActivityController<MapsActivity> mapScreen = Robolectric.buildActivity(MapsActivity.class, request.intent).setup();
        MapsActivity maps = mapScreen.get();
        // The address panel appearing is taken as the map being ready at the device's fix.
        ChatScreens.await(maps, "the address panel", () -> maps.findViewById(R.id.rlLocationWrapper).getVisibility() == View.VISIBLE);
        View map = maps.findViewById(R.id.map);
        // All three events share this down time and are 100 ms apart.
        long down = android.os.SystemClock.uptimeMillis();
        // The finger moves from x=200 to x=100 at the same y=300. The map content therefore moves
        // left, its centre shifts east, and latitude stays unchanged.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 100, 300, 0));
        AppHost.idle();
        shadowOf(maps).clickMenuItem(R.id.action_send);
        // Sending from the menu must close the map screen with its result set.
        assertTrue(maps.isFinishing());
        Intent picked = shadowOf(maps).getResultIntent();
        // The 0 default would make the latitude check fail if the extra were missing.
        double latitude = picked.getDoubleExtra(MapsActivity.LATITUDE, 0);
        double longitude = picked.getDoubleExtra(MapsActivity.LONGITUDE, 0);
        assertEquals(47.3769, latitude, 1e-9);
        // Longitude must exceed the fix at 8.5417 yet stay below 8.56, as a short drag allows.
        assertTrue("dragged east of the fix: " + longitude, longitude > 8.5417 && longitude < 8.56);
        // Runs the map screen through the rest of its lifecycle before the chat takes the result.
        mapScreen.pause().stop().destroy();

        // Delivers the picked point to the chat as the map's OK result for the original request.
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, picked);
        // Skips any other chat messages and waits for one whose message_type is location.
        JsonNode sent = ben.awaitEvent(ChatPeer.ROOM, "chat:message", m -> "location".equals(m.at("/content/data/message_type").asText()));
        JsonNode data = sent.at("/content/data/message_data");
        // Coordinates travel as text in message_data, so they are parsed before being compared.
        assertEquals(latitude, Double.parseDouble(data.get("latitude").asText()), 1e-9);
        assertEquals(longitude, Double.parseDouble(data.get("longitude").asText()), 1e-9);
        assertEquals(15, data.get("zoom").asInt());

        // The bubble shows a map centred on the sent point.
        RecyclerView list = chat.findViewById(R.id.rvChat);
        ChatScreens.await(chat, "the map bubble", () -> {
            // The last adapter position is the newest message; findViewByPosition gives null until
            // that row is laid out.
            View bubble = list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1);
            return bubble != null && bubble.findViewById(R.id.ivMapView) != null
                    && bubble.findViewById(R.id.ivMapView).getVisibility() == View.VISIBLE;
        });
        // The cast requires the newest row to be a location bubble; its map camera target must
        // equal the sent coordinates.
        LocationChatMessageViewHolder holder = (LocationChatMessageViewHolder) list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        assertEquals(latitude, holder.mMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(longitude, holder.mMap.getCameraPosition().target.longitude, 1e-9);
    }
}
