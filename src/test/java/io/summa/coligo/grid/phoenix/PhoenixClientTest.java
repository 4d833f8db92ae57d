/*
 * Runs the client's Socket, Channel and Push against an in-process WebSocket server on a free
 * localhost port, checking that phx_reply frames are routed by the ref they carry and that topic
 * frames are routed by join_ref. setUp waits first for the server to listen and then for the
 * socket to open, so every test starts connected. The server queues each frame the client sends,
 * the test thread reads them in send order with next, and it answers with reply or send. Every
 * channel is joined through joined, which answers the join frame itself.
 */
package io.summa.coligo.grid.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Phoenix client against a tiny localhost server that answers as the test tells it: replies
 * find their own push by ref, and frames of an earlier join of a topic do not reach the later one.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoenixClientTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String TOPIC = "Summa.Meeting.Api.Room";

    private TinyServer server;
    private Socket socket;

    @Before
    public void setUp() throws Exception {
        server = new TinyServer();
        server.start();
        // The latch is counted down in onStart; waiting for it makes sure the server is listening
        // before the socket dials the port that getPort reports.
        assertTrue(server.started.await(10, TimeUnit.SECONDS));
        CountDownLatch open = new CountDownLatch(1);
        socket = new Socket();
        socket.setEndpointUri("ws://localhost:" + server.getPort() + "/socket/websocket");
        socket.onOpen(open::countDown);
        socket.connect();
        assertTrue(open.await(10, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() throws Exception {
        socket.clearCallbacks();
        socket.disconnect();
        server.stop(1000);
    }

    @Test
    public void eachReplyReachesItsOwnPushWhateverTheOrder() throws Exception {
        Channel channel = joined(socket.chan(TOPIC, JsonNodeFactory.instance.objectNode()));
        List<String> heard = new CopyOnWriteArrayList<>();
        Push first = channel.push("first", JsonNodeFactory.instance.objectNode());
        Push second = channel.push("second", JsonNodeFactory.instance.objectNode());
        first.receive("ok", e -> heard.add("first ok " + e.getPayload().get("response").get("n").asInt()));
        first.receive("error", e -> heard.add("first error"));
        second.receive("ok", e -> heard.add("second ok"));
        second.receive("error", e -> heard.add("second error " + e.getPayload().get("response").get("code").asText()));

        // Both pushes were sent before any reply, so the queue holds them in send order and next
        // gives first, then second, as the assertion checks.
        JsonNode sentFirst = server.next();
        JsonNode sentSecond = server.next();
        assertEquals("first", sentFirst.get("event").asText());
        // Replies go out in reverse order, each carrying the ref of the frame it answers, so only
        // ref matching yields [second error 10603, first ok 1].
        server.reply(sentSecond, "error", JsonNodeFactory.instance.objectNode().put("code", "10603"));
        server.reply(sentFirst, "ok", JsonNodeFactory.instance.objectNode().put("n", 1));

        waitFor(() -> heard.size() == 2);
        assertEquals("[second error 10603, first ok 1]", heard.toString());
        // A hook added once the reply is in is answered at once.
        first.receive("ok", e -> heard.add("late first ok"));
        // The list is read straight after receive with no wait, so the late hook must run
        // synchronously inside that call.
        assertEquals("late first ok", heard.get(2));
    }

    @Test
    public void framesOfAnEarlierJoinDoNotReachTheLaterOne() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        Channel earlier = joined(socket.chan(TOPIC, JsonNodeFactory.instance.objectNode()));
        earlier.on("new_msg", e -> heard.add("earlier " + e.getPayload().get("n").asInt()));
        Channel later = joined(socket.chan(TOPIC, JsonNodeFactory.instance.objectNode()));
        later.on("new_msg", e -> heard.add("later " + e.getPayload().get("n").asInt()));
        // earlier is closed only after later has joined the same topic, so both joins exist when
        // the frames below arrive.
        earlier.close();

        server.send(TOPIC, "new_msg", earlier.joinRef(), 1);
        server.send(TOPIC, "new_msg", later.joinRef(), 2);
        // Frames arrive in send order, so a wrongly delivered n=1 would be the first entry and
        // fail the assertion.
        waitFor(() -> heard.size() == 1);
        assertEquals("[later 2]", heard.toString());

        // While both joins stand, each hears its own, and a message without a join ref goes to the
        // newest only.
        Channel newest = joined(socket.chan(TOPIC, JsonNodeFactory.instance.objectNode()));
        newest.on("new_msg", e -> heard.add("newest " + e.getPayload().get("n").asInt()));
        server.send(TOPIC, "new_msg", later.joinRef(), 3);
        // A null join ref is written into the frame as JSON null.
        server.send(TOPIC, "new_msg", null, 4);
        server.send(TOPIC, "new_msg", newest.joinRef(), 5);
        waitFor(() -> heard.size() == 4);
        assertEquals("[later 2, later 3, newest 4, newest 5]", heard.toString());
    }

    /**
     * Sends the channel's join, answers the recorded join frame with an ok reply to its own ref
     * and waits for the ok hook; canPush then confirms the join took. The join frame must be the
     * next unread frame, since next takes whatever is at the head of the queue.
     */
    private Channel joined(Channel channel) throws Exception {
        CountDownLatch ok = new CountDownLatch(1);
        channel.join().receive("ok", e -> ok.countDown());
        server.reply(server.next(), "ok", JsonNodeFactory.instance.objectNode());
        assertTrue("joined", ok.await(10, TimeUnit.SECONDS));
        assertTrue(channel.canPush());
        return channel;
    }

    /**
     * Polls every 10 ms for up to 10 seconds; the condition is checked before the deadline, so one
     * that already holds returns at once.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * One client at a time; records its frames and sends what the test asks.
     */
    private static final class TinyServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Filled on the server's thread in onMessage and drained by the test thread in next; the
         * queue hands frames between the two threads in arrival order.
         */
        final BlockingQueue<JsonNode> frames = new LinkedBlockingQueue<>();
        /**
         * Written on the server's thread in onOpen and read by the test thread in write; a new
         * connection replaces the previous one.
         */
        volatile WebSocket client;

        TinyServer() {
            // Port 0 lets the system choose a free port, which setUp reads back through getPort.
            super(new InetSocketAddress("localhost", 0));
            setReuseAddr(true);
        }

        JsonNode next() throws InterruptedException {
            // Waits at most 10 seconds for a frame, then fails the test.
            JsonNode frame = frames.poll(10, TimeUnit.SECONDS);
            if (frame == null) {
                throw new AssertionError("no frame from the client");
            }
            return frame;
        }

        void reply(JsonNode to, String status, JsonNode response) throws Exception {
            ObjectNode payload = JsonNodeFactory.instance.objectNode().put("status", status);
            payload.set("response", response);
            // The reply copies topic, ref and join_ref from the frame it answers; for example
            // reply(sentSecond, "error", {code: "10603"}) sends the payload {status: "error",
            // response: {code: "10603"}}.
            write(to.get("topic").asText(), "phx_reply", to.get("ref").asText(), to.get("join_ref").asText(), payload);
        }

        void send(String topic, String event, String joinRef, int n) throws Exception {
            // Server-initiated frames carry no ref, only the topic, event, join ref and a payload
            // of {n}.
            write(topic, event, null, joinRef, JsonNodeFactory.instance.objectNode().put("n", n));
        }

        private void write(String topic, String event, String ref, String joinRef, JsonNode payload) throws Exception {
            ObjectNode frame = JsonNodeFactory.instance.objectNode().put("topic", topic).put("event", event)
                    .put("ref", ref).put("join_ref", joinRef);
            frame.set("payload", payload);
            // Needs a connected client: setUp waits for the socket to open, by which time onOpen
            // has stored the connection.
            client.send(JSON.writeValueAsString(frame));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            client = conn;
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                frames.add(JSON.readTree(message));
            } catch (java.io.IOException e) {
                // A frame that is not JSON raises an AssertionError on the server's thread instead
                // of being queued.
                throw new AssertionError(e);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
