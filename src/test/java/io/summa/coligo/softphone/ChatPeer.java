/*
 * Plays a second chat member over a Phoenix socket to a local server, so tests can drive the other
 * side of a conversation. `signIn` opens the socket with credentials in the query string, then
 * joins Authenticate and Manage in that order and keeps the user id from the Manage reply. Each
 * push gets a fresh numeric ref and blocks until the listener files a reply under that ref. Pushes
 * that are not replies go to an event list that `event` and `awaitEvent` search. Uploads and
 * downloads go over HTTP to links that Room replies hand out.
 */
package io.summa.coligo.softphone;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The other member of a chat: a second signed-in session, played by a plain Phoenix socket
 * client that joins the Manage and Room topics as the protocol says.
 */
final class ChatPeer {

    /**
     * Topic names used both for joins and for matching incoming frames in `event`.
     */
    static final String AUTH = "Summa.IAM.Api.Authenticate";
    static final String MANAGE = "Summa.Meeting.Api.Manage";
    static final String ROOM = "Summa.Meeting.Api.Room";
    /**
     * Shared by every peer to build outgoing frames and parse incoming ones.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A read timeout of 0 turns it off, so an idle socket is not dropped while a test waits.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    /**
     * Source of the ref for each join and push; refs start at 1 and never repeat within one peer.
     */
    private final AtomicInteger refs = new AtomicInteger();
    /**
     * Reply payloads keyed by ref, filled by the socket thread and taken out by the waiting
     * sender, so each reply is consumed once.
     */
    private final Map<String, JsonNode> replies = new HashMap<>();
    /**
     * Ref of the latest join per topic, sent as join_ref on later frames of that topic; a rejoin
     * replaces it.
     */
    private final Map<String, String> joinRefs = new HashMap<>();
    /**
     * Every non-reply frame in arrival order; it is never cleared, so old pushes stay searchable
     * for the peer's whole life.
     */
    private final List<JsonNode> events = new ArrayList<>();
    private WebSocket socket;
    /**
     * Set by `signIn` from the Manage reply; null until then.
     */
    String userId;

    /** Opens the socket as the user and joins Authenticate and Manage; keeps the user id. */
    static ChatPeer signIn(int port, String username, String password) {
        ChatPeer peer = new ChatPeer();
        // The device id is random, so each sign-in looks like a separate device, even for the same
        // user.
        peer.socket = peer.client.newWebSocket(new Request.Builder()
                .url("ws://localhost:" + port + "/socket/websocket?domain=user&username=" + username
                        + "&password=" + password + "&app_name=peer&app_ver=1&device_id=" + UUID.randomUUID())
                .build(), peer.listener);
        peer.ok(peer.join(AUTH, obj("version", "2.0")));
        // Manage is joined after Authenticate; its ok response carries the user_id that is kept.
        peer.userId = peer.ok(peer.join(MANAGE, obj("refresh", true, "version", "3.1", "persist_cache", true)))
                .get("user_id").asText();
        return peer;
    }

    /** Opens a chat as the app does: Room join, chat:start, file:start. */
    void openRoom(String meetingId) {
        ok(join(ROOM, obj("meeting_id", meetingId, "version", "3.0")));
        ok(push(ROOM, "chat:start", null));
        ok(push(ROOM, "file:start", obj()));
    }

    JsonNode join(String topic, JsonNode payload) {
        // The ref is recorded before sending so that this join frame carries its own ref as
        // join_ref too.
        String ref = String.valueOf(refs.incrementAndGet());
        synchronized (this) {
            joinRefs.put(topic, ref);
        }
        return send(topic, "phx_join", payload, ref);
    }

    /** Pushes an event and returns the whole reply payload ({status, response}). */
    JsonNode push(String topic, String event, JsonNode payload) {
        return send(topic, event, payload, String.valueOf(refs.incrementAndGet()));
    }

    /** The response of an ok reply; fails on an error reply. */
    JsonNode ok(JsonNode reply) {
        // A missing status reads as empty text and so counts as an error.
        if (!"ok".equals(reply.path("status").asText())) {
            throw new AssertionError("error reply: " + reply);
        }
        return reply.get("response");
    }

    /** The newest server push of the event on the topic that matches, or null. */
    synchronized JsonNode event(String topic, String event, Predicate<JsonNode> match) {
        // Walks from the end, so when several frames match, the most recent one wins.
        for (int i = events.size() - 1; i >= 0; i--) {
            JsonNode frame = events.get(i);
            if (topic.equals(frame.path("topic").asText()) && event.equals(frame.path("event").asText())
                    && match.test(frame.get("payload"))) {
                return frame.get("payload");
            }
        }
        return null;
    }

    JsonNode awaitEvent(String topic, String event, Predicate<JsonNode> match) {
        // One-slot array lets the lambda hand the found payload back out.
        JsonNode[] found = new JsonNode[1];
        AppHost.waitFor(event + " on " + topic + " for the peer",
                () -> (found[0] = event(topic, event, match)) != null);
        return found[0];
    }

    void close() {
        if (socket != null) {
            socket.close(1000, "bye");
        }
        // Stops OkHttp's dispatcher threads; the peer cannot make calls after this.
        client.dispatcher().executorService().shutdown();
    }

    private JsonNode send(String topic, String event, JsonNode payload, String ref) {
        ObjectNode frame = JSON.createObjectNode();
        frame.put("topic", topic);
        frame.put("event", event);
        // A null payload, as `openRoom` gives for chat:start, is stored as a JSON null.
        frame.set("payload", payload);
        frame.put("ref", ref);
        synchronized (this) {
            // For a topic never joined, the map gives null and join_ref goes out empty.
            frame.put("join_ref", joinRefs.get(topic));
        }
        socket.send(frame.toString());
        JsonNode[] reply = new JsonNode[1];
        // The lambda runs on this thread while replies arrive on the socket thread, so the map is
        // read under the same lock the listener holds.
        AppHost.waitFor("the reply to " + event + " on " + topic, () -> {
            synchronized (this) {
                return (reply[0] = replies.remove(ref)) != null;
            }
        });
        return reply[0];
    }

    /**
     * Runs on OkHttp's socket thread; it only sorts frames under the peer's lock and never answers
     * them.
     */
    private final WebSocketListener listener = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonNode frame;
            try {
                frame = JSON.readTree(text);
            } catch (IOException e) {
                // Text that is not JSON is dropped without a trace.
                return;
            }
            synchronized (ChatPeer.this) {
                // A phx_reply without a ref has no sender waiting on it, so it is kept as an
                // event.
                if ("phx_reply".equals(frame.path("event").asText()) && frame.hasNonNull("ref")) {
                    replies.put(frame.get("ref").asText(), frame.get("payload"));
                } else {
                    events.add(frame);
                }
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Failures are only printed; waiting sends then run until their wait gives up.
            System.out.println("ChatPeer: socket failure " + t);
        }
    };

    /** A link of a file:get_*_link reply, put together as the protocol says (no separators). */
    static String link(JsonNode reply) {
        JsonNode link = reply.get("link");
        // Fields are joined in this fixed order: protocol, address, port, path, token.
        return link.get("protocol").asText() + link.get("address").asText() + link.get("port").asText()
                + link.get("path").asText() + link.get("token").asText();
    }

    /** Uploads a file into the open room as the app does; returns its file service id. */
    String upload(String name, String mime, byte[] data) throws IOException {
        // The reply gives both the upload link and the id under which the file becomes known.
        JsonNode reply = ok(push(ROOM, "file:get_upload_link", obj()));
        okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", name, okhttp3.RequestBody.create(okhttp3.MediaType.parse(mime), data)).build();
        // The file goes as a multipart form field named "file"; anything but 200 fails the test.
        try (Response response = client.newCall(new Request.Builder().url(link(reply)).post(body).build()).execute()) {
            if (response.code() != 200) {
                throw new AssertionError("upload answered " + response.code());
            }
        }
        String id = reply.get("id").asText();
        // Only after file:add is the uploaded file announced in the room.
        ok(push(ROOM, "file:add", obj("id", id)));
        return id;
    }

    /** Downloads a file of the open room; returns its bytes and its Content-Disposition. */
    Object[] download(String fileId) throws IOException {
        JsonNode reply = ok(push(ROOM, "file:get_download_link", obj("id", fileId)));
        try (Response response = client.newCall(new Request.Builder().url(link(reply)).build()).execute()) {
            // The header is null when the response has none.
            return new Object[]{response.body().bytes(), response.header("Content-Disposition")};
        }
    }

    /** A chat:send payload of a text message with a new local id. */
    static ObjectNode textMessage(String text) {
        return obj("to", "*", "history", true, "content", obj("type", "message", "data",
                obj("local_id", UUID.randomUUID().toString(), "message_type", "text", "message_data", obj("text", text))));
    }

    static ObjectNode obj(Object... keysAndValues) {
        ObjectNode node = JSON.createObjectNode();
        // Pairs are read two at a time; an odd last argument is ignored, and a key that is not a
        // String throws ClassCastException.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            node.set((String) keysAndValues[i], JSON.valueToTree(keysAndValues[i + 1]));
        }
        return node;
    }
}
