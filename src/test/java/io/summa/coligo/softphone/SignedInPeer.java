package io.summa.coligo.softphone;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import gridserver.GridServer;

/**
 * Another user's client on the stand-in server: a bare Phoenix socket that signs in (joins the
 * Authenticate topic), may join further topics and push on them, and signs out by closing, so
 * that the app under test sees what that user's own device would make happen.
 */
final class SignedInPeer {

    private final WebSocketClient socket;
    private final BlockingQueue<String> frames;
    private final Map<String, String> joinRefs = new HashMap<>();
    private int ref;

    private SignedInPeer(WebSocketClient socket, BlockingQueue<String> frames) {
        this.socket = socket;
        this.frames = frames;
    }

    static SignedInPeer signIn(GridServer server, String username, String password) throws Exception {
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        URI uri = new URI("ws://localhost:" + server.port() + "/socket/websocket?domain=user&username=" + username
                + "&password=" + password + "&app_name=peer&app_ver=1&device_id=peer-" + username);
        WebSocketClient socket = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                frames.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        if (!socket.connectBlocking(10, TimeUnit.SECONDS)) {
            throw new AssertionError(username + " could not connect");
        }
        SignedInPeer peer = new SignedInPeer(socket, frames);
        peer.send("Summa.IAM.Api.Authenticate", "phx_join", "{\"version\":\"2.0\"}");
        return peer;
    }

    /** Sends a frame and returns the server's reply to it; fails unless the reply is ok. */
    String send(String topic, String event, String payload) throws InterruptedException {
        String id = String.valueOf(++ref);
        if ("phx_join".equals(event)) {
            joinRefs.put(topic, id);
        }
        socket.send("{\"topic\":\"" + topic + "\",\"event\":\"" + event + "\",\"payload\":" + payload
                + ",\"ref\":\"" + id + "\",\"join_ref\":\"" + joinRefs.get(topic) + "\"}");
        long end = System.currentTimeMillis() + 10000;
        String frame;
        while ((frame = frames.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (frame.contains("\"phx_reply\"") && frame.contains("\"ref\":\"" + id + "\"")) {
                if (!frame.contains("\"status\":\"ok\"")) {
                    throw new AssertionError(event + " on " + topic + " refused: " + frame);
                }
                return frame;
            }
        }
        throw new AssertionError("no reply to " + event + " on " + topic);
    }

    void signOut() throws InterruptedException {
        socket.closeBlocking();
    }
}
