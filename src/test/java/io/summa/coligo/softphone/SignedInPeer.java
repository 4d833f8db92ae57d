package io.summa.coligo.softphone;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import gridserver.GridServer;

/**
 * Another user's client on the stand-in server: a bare Phoenix socket that signs in (joins the
 * Authenticate topic) and signs out by closing, so that the app under test sees that user's
 * presence change as the other users' devices would make it.
 */
final class SignedInPeer {

    private final WebSocketClient socket;

    private SignedInPeer(WebSocketClient socket) {
        this.socket = socket;
    }

    static SignedInPeer signIn(GridServer server, String username, String password) throws Exception {
        final CountDownLatch joined = new CountDownLatch(1);
        URI uri = new URI("ws://localhost:" + server.port() + "/socket/websocket?domain=user&username=" + username
                + "&password=" + password + "&app_name=peer&app_ver=1&device_id=peer-" + username);
        WebSocketClient socket = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                send("{\"topic\":\"Summa.IAM.Api.Authenticate\",\"event\":\"phx_join\",\"payload\":{\"version\":\"2.0\"},"
                        + "\"ref\":\"1\",\"join_ref\":\"1\"}");
            }

            @Override
            public void onMessage(String message) {
                if (message.contains("\"phx_reply\"") && message.contains("\"ok\"")) {
                    joined.countDown();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        if (!socket.connectBlocking(10, TimeUnit.SECONDS) || !joined.await(10, TimeUnit.SECONDS)) {
            socket.close();
            throw new AssertionError(username + " could not sign in");
        }
        return new SignedInPeer(socket);
    }

    void signOut() throws InterruptedException {
        socket.closeBlocking();
    }
}
