package io.summa.coligo.softphone;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The other party of a call in the tests: a plain Phoenix socket client signed in to the stand-in
 * server as another user, joining the topics as the protocol says and pushing what a softphone
 * would push. Every wait idles the main looper and is bounded.
 */
final class PhoenixClient extends WebSocketListener {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String SOPHO = "Summa.Switch.Api.Sopho";
    static final String ALERTER = "Summa.Switch.Api.Alerter";
    static final String PHONEBOOK = "Summa.Contact.Api.Phonebook";

    private final WebSocket socket;
    private final AtomicInteger refs = new AtomicInteger();
    private final Map<String, JsonNode> replies = new ConcurrentHashMap<>();
    private final List<JsonNode> pushes = new ArrayList<>();
    final String deviceId = UUID.randomUUID().toString();

    private PhoenixClient(int port, String username, String password) {
        Request request = new Request.Builder().url("ws://localhost:" + port + "/socket/websocket?domain=user&username="
                + username + "&password=" + password + "&app_name=test&app_ver=1&device_id=" + deviceId).build();
        socket = new OkHttpClient().newWebSocket(request, this);
    }

    /** Signs in: Authenticate, then Settings. */
    static PhoenixClient signedIn(int port, String username, String password) {
        PhoenixClient client = new PhoenixClient(port, username, password);
        client.join("Summa.IAM.Api.Authenticate", obj("version", "2.0"));
        client.join("Summa.User.Api.Settings", obj("refresh", true, "version", "1.0", "persist_cache", true));
        return client;
    }

    /**
     * Signs in and joins the softphone topics as the given extension.
     */
    static PhoenixClient softphone(int port, String username, String password, String number) {
        PhoenixClient client = signedIn(port, username, password);
        client.join(SOPHO, obj("domain", "pbx.localhost", "user", number, "version", "1.0", "persist_registration", true));
        client.join("Summa.Switch.Api.Mapping", obj("version", "1.0"));
        client.join(ALERTER, obj("version", "1.0"));
        return client;
    }

    /**
     * Signs in as the user and adds a private phonebook group with one contact of this name and
     * number, as the user could from another device; closes the socket again.
     */
    static void addPhonebookContact(int port, String username, String password, String firstName, String lastName, String number) {
        PhoenixClient client = signedIn(port, username, password);
        client.join(PHONEBOOK, obj("refresh", true, "version", "2.0", "persist_cache", true));
        String groupId = client.push(PHONEBOOK, "group_create_private", obj("name", "Colleagues")).path("group_id").asText();
        client.push(PHONEBOOK, "contact_create", obj("group_id", groupId, "data", obj("firstName", firstName,
                "lastName", lastName, "phoneNumber", number, "numbers", new Object[]{obj("number", number, "contactNumberType", "Office")})));
        client.close();
    }

    JsonNode join(String topic, ObjectNode payload) {
        return push(topic, "phx_join", payload);
    }

    /**
     * Pushes an event and returns the reply's response; an error reply fails the test.
     */
    JsonNode push(String topic, String event, ObjectNode payload) {
        JsonNode reply = request(topic, event, payload);
        if (!"ok".equals(reply.path("status").asText())) {
            throw new AssertionError(event + " on " + topic + " refused: " + reply);
        }
        return reply.path("response");
    }

    /**
     * Pushes an event and returns the whole reply payload {status, response}.
     */
    JsonNode request(String topic, String event, ObjectNode payload) {
        String ref = String.valueOf(refs.incrementAndGet());
        socket.send(obj("topic", topic, "event", event, "payload", payload, "ref", ref, "join_ref", null).toString());
        JsonNode[] reply = new JsonNode[1];
        AppHost.waitFor("the reply to " + event + " on " + topic, () -> (reply[0] = replies.remove(ref)) != null);
        return reply[0];
    }

    /**
     * Waits for the server's next push of this event on this topic and takes it.
     */
    JsonNode await(String topic, String event) {
        JsonNode[] found = new JsonNode[1];
        AppHost.waitFor(event + " on " + topic + " for the other party", () -> (found[0] = take(topic, event)) != null);
        return found[0];
    }

    /** Takes the server's push of this event on this topic if it came, else null. */
    synchronized JsonNode take(String topic, String event) {
        for (JsonNode frame : pushes) {
            if (topic.equals(frame.path("topic").asText()) && event.equals(frame.path("event").asText())) {
                pushes.remove(frame);
                return frame.get("payload");
            }
        }
        return null;
    }

    void close() {
        socket.close(1000, "done");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JsonNode frame = JSON.readTree(text);
            if ("phx_reply".equals(frame.path("event").asText())) {
                replies.put(frame.path("ref").asText(), frame.get("payload"));
            } else {
                synchronized (this) {
                    pushes.add(frame);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An SDP text of this party's own: one audio section with a host candidate; an offer leaves
     * the DTLS role open, an answer takes the active one.
     */
    static String sdp(boolean offer) {
        return "v=0\r\no=- 4611 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 40000 UDP/TLS/RTP/SAVPF 111 126\r\n"
                + "c=IN IP4 127.0.0.1\r\na=ice-ufrag:bEnX\r\na=ice-pwd:benbenbenbenbenbenbenben\r\n"
                + "a=fingerprint:sha-256 0A:0B:0C:0D:0E:0F:10:11:12:13:14:15:16:17:18:19:1A:1B:1C:1D:1E:1F:20:21:22:23:24:25:26:27:28:29\r\n"
                + "a=setup:" + (offer ? "actpass" : "active") + "\r\na=mid:audio\r\na=sendrecv\r\na=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=rtpmap:126 telephone-event/8000\r\na=candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host\r\n";
    }

    static ObjectNode obj(Object... pairs) {
        ObjectNode node = JSON.createObjectNode();
        for (int i = 0; i < pairs.length; i += 2) {
            node.set((String) pairs[i], JSON.valueToTree(pairs[i + 1]));
        }
        return node;
    }
}
