package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import io.summa.coligo.grid.GridService;

/**
 * The background session. The app's services are started and joined as the code does it,
 * the boot receiver brings the session back after a restart, and the network receivers drop it and
 * bring it back with the network.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSessionTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void theServicesKeepTheSessionThroughABootAndANetworkLoss() throws Exception {
        host.signIn("anna", "anna-pass");
        assertEquals(Arrays.asList(InitializationService.class, GridService.class, AppService.class, ShutdownHookService.class),
                host.runStartedServices(InitializationService.class));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("the running notification", shadowOf(notifications).getNotification(10001));

        // The device restarts: the boot receiver starts the chain again and it signs in by itself.
        LoginTest.endProcess();
        AppHost.waitFor("the old session to end", () -> !host.server.isSignedIn("anna"));
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        assertEquals(Arrays.asList(InitializationService.class, GridService.class, AppService.class, ShutdownHookService.class),
                host.runStartedServices(InitializationService.class));
        AppHost.waitFor("the session after the boot", () -> host.server.isSignedIn("anna"));

        network(NetworkInfo.State.CONNECTED);
        network(NetworkInfo.State.DISCONNECTED);
        AppHost.waitFor("the session to drop with the network", () -> !host.server.isSignedIn("anna"));
        network(NetworkInfo.State.CONNECTED);
        AppHost.waitFor("the session to come back with the network", () -> host.server.isSignedIn("anna"));
    }

    /**
     * The system's connectivity broadcast, with the connectivity service telling the same.
     */
    private void network(NetworkInfo.State state) {
        boolean connected = state == NetworkInfo.State.CONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(connected ? info : null);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        host.app.sendBroadcast(intent);
        AppHost.idle();
    }
}
