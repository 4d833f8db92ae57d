/*
 * Checks that the main screen's connection bar follows the grid connection state. The server is
 * stopped to force a disconnect. A silent listening socket on the same port, together with a
 * connectivity broadcast, keeps a reconnect stuck in CONNECTING. Closing that socket makes the
 * reconnect fail. Each state is first read from the `ConnectionManager` and only then checked on
 * the bar.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.softphone.activity.MainActivity;

/**
 * The main screen's connection bar follows the connection: hidden while connected, "not
 * connected" when the server goes away, "connecting" while a reconnect waits for an answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionBarTest {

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
    public void theBarShowsConnectingAndNotConnected() throws Exception {
        MainActivity main = host.signIn("anna", "anna-pass");
        // The app's sign-in returning is not enough; the server must also list the session before
        // the bar is checked.
        AppHost.waitFor("anna's session", () -> host.server.isSignedIn("anna"));
        // Waits out the bar's delayed draw, so a hidden bar is a settled result and not just one
        // not yet drawn.
        AppHost.idleFor(1000);
        assertEquals(View.GONE, main.findViewById(R.id.llConnectionState).getVisibility());

        // The port is saved before stopping, so the silent socket can take the same address.
        int port = host.server.port();
        host.server.stop();
        AppHost.waitFor("the connection to drop", () -> state() == ConnectionManager.ConnState.DISCONNECTED);
        assertBar(main, R.string.connection_not_connected);

        // A server that takes the connection and never answers keeps the reconnect waiting.
        try (ServerSocket silent = new ServerSocket()) {
            // Address reuse lets the bind succeed right after the server's own socket on that port
            // has closed.
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("localhost", port));
            Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            network.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // The network-up broadcast is what prompts the reconnect that the next wait looks for.
            host.app.sendBroadcast(network);
            AppHost.waitFor("the reconnect", () -> state() == ConnectionManager.ConnState.CONNECTING);
            assertBar(main, R.string.connection_connecting);
        }
        // Leaving the try block closes the silent socket, which ends the waiting reconnect.
        AppHost.waitFor("the reconnect to fail", () -> state() == ConnectionManager.ConnState.DISCONNECTED);
        assertBar(main, R.string.connection_not_connected);
    }

    private ConnectionManager.ConnState state() {
        // Read from the same connection manager the app uses, so the test and the bar see one
        // state.
        return GridProvider.INSTANCE.obtain(host.app).getConnectionManager().getConnectionState();
    }

    /**
     * The bar is drawn a second after the change is heard.
     */
    private static void assertBar(MainActivity main, int text) {
        String expected = main.getString(text);
        // Idles a second on every check, so the delayed draw can happen between checks.
        AppHost.waitFor("the bar to show " + expected, () -> {
            AppHost.idleFor(1000);
            return main.findViewById(R.id.llConnectionState).getVisibility() == View.VISIBLE
                    && expected.contentEquals(((TextView) main.findViewById(R.id.tvConnectionState)).getText());
        });
    }
}
