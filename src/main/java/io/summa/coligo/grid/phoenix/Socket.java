/*
 * Keeps one current WebSocket and treats every OkHttp callback from any other socket as stale, so
 * a connection replaced by connect() or already closed cannot change state or deliver frames.
 * Outbound frames are serialized by push() and either written at once or queued in sendBuffer
 * until the next open, where they are flushed before the open callbacks run. The connection state
 * (webSocket, connected, closedByClient, pendingHeartbeatRef, reconnectFuture, reconnectAttempts)
 * is read and written only under the monitor of this socket, while callbacks are invoked outside
 * it. A drop not asked for by the client schedules a reconnect on the shared timer thread with
 * stepped delays, and heartBeat() cancels a connection whose previous heartbeat was never
 * answered.
 */
package io.summa.coligo.grid.phoenix;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.configuration.Configuration;
import io.summa.coligo.grid.configuration.Endpoint;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Phoenix channels client over one OkHttp WebSocket. Frames are JSON objects (see Envelope), every
 * push gets a fresh ref, and inbound frames are handed to the channels of their topic and then to
 * the message callbacks.
 */
public class Socket {

    private static final String HEARTBEAT_TOPIC = "phoenix";
    private static final String HEARTBEAT_EVENT = "heartbeat";
    private static final String REPLY_EVENT_PREFIX = "chan_reply_";
    /**
     * The WebSocket close status code for a normal closure, used for every close this class
     * starts.
     */
    private static final int NORMAL_CLOSURE = 1000;
    // Reconnect delays in ms; the last one repeats.
    private static final long[] RECONNECT_DELAYS = {1000, 2000, 5000, 10000};

    private static final ObjectMapper objectMapper = new ObjectMapper();
    // Push timeouts and reconnects of all sockets share one daemon thread.
    private static final ScheduledThreadPoolExecutor scheduler = createScheduler();

    private final String tag = getClass().getSimpleName();

    private final OkHttpClientProvide clientProvider = OkHttpClientProvider.INSTANCE;
    /**
     * Refs start at "1" and are shared by heartbeats and channel pushes, so a heartbeat reply can
     * never match a push ref on the same socket.
     */
    private final AtomicLong refCounter = new AtomicLong();
    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    /**
     * Plain list guarded by this; frames keep their refs while queued, so a Push whose timeout
     * passes before the flush has already stopped listening for the reply.
     */
    private final List<String> sendBuffer = new ArrayList<>();

    private final List<ISocketOpenCallback> openCallbacks = new CopyOnWriteArrayList<>();
    private final List<ISocketClosingCallback> closingCallbacks = new CopyOnWriteArrayList<>();
    private final List<ISocketCloseCallback> closeCallbacks = new CopyOnWriteArrayList<>();
    private final List<IErrorCallback> errorCallbacks = new CopyOnWriteArrayList<>();
    private final List<IMessageCallback> messageCallbacks = new CopyOnWriteArrayList<>();

    private volatile String endpointUri;
    private volatile boolean reconnectOnFailure;

    // Guarded by this.
    private WebSocket webSocket;
    private boolean connected;
    private boolean closedByClient;
    /**
     * Ref of the last heartbeat still waiting for its reply; cleared by a matching "phoenix" frame
     * and reset by connect().
     */
    private String pendingHeartbeatRef;
    private ScheduledFuture<?> reconnectFuture;
    private int reconnectAttempts;

    public Socket() {
    }

    /**
     * For example ref "7" gives "chan_reply_7", the event Push binds on its channel to catch its
     * reply.
     */
    static String replyEventName(String ref) {
        return REPLY_EVENT_PREFIX + ref;
    }

    public void setEndpointUri(String endpointUri) {
        this.endpointUri = endpointUri;
    }

    public void reconectOnFailure(boolean reconnectOnFailure) {
        this.reconnectOnFailure = reconnectOnFailure;
    }

    public void onOpen(ISocketOpenCallback callback) {
        openCallbacks.add(callback);
    }

    public void onClosing(ISocketClosingCallback callback) {
        closingCallbacks.add(callback);
    }

    public void onClose(ISocketCloseCallback callback) {
        closeCallbacks.add(callback);
    }

    public void onError(IErrorCallback callback) {
        errorCallbacks.add(callback);
    }

    public void onMessage(IMessageCallback callback) {
        messageCallbacks.add(callback);
    }

    /**
     * Also cancels a pending reconnect: a socket nobody listens to has nobody to reconnect for.
     */
    public void clearCallbacks() {
        openCallbacks.clear();
        closingCallbacks.clear();
        closeCallbacks.clear();
        errorCallbacks.clear();
        messageCallbacks.clear();
        // The lock is needed because reconnectFuture is guarded by this, unlike the callback
        // lists.
        synchronized (this) {
            cancelReconnect();
        }
    }

    /**
     * Opens the WebSocket to the endpoint URI. The outcome arrives through the open or error
     * callbacks. A connection this socket still holds is closed first.
     */
    public void connect() throws IOException {
        // The volatile field is read once so a concurrent setEndpointUri cannot change the URI
        // between the null check and its use.
        final String uri = endpointUri;
        if (uri == null) {
            throw new IOException("No endpoint uri set");
        }

        final Request request;
        try {
            // OkHttp throws IllegalArgumentException for a URL it cannot parse; it is wrapped so
            // callers only handle IOException.
            request = new Request.Builder().url(uri).build();
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid endpoint uri", e);
        }
        final OkHttpClient client = clientProvider.obtain(endpointFor(uri));

        synchronized (this) {
            cancelReconnect();
            // The old socket's later callbacks queue on this lock and find webSocket already
            // replaced, so they are ignored.
            if (webSocket != null) {
                webSocket.close(NORMAL_CLOSURE, "Reconnecting");
            }
            // Reset so a drop on the new connection can schedule a reconnect again after an
            // earlier disconnect().
            closedByClient = false;
            connected = false;
            // Without this reset the first heartbeat on the new connection would find the old ref
            // pending and cancel the fresh socket.
            pendingHeartbeatRef = null;
            webSocket = client.newWebSocket(request, new Listener());
        }
    }

    /**
     * Closes the connection normally; no reconnect follows.
     */
    public void disconnect() {
        synchronized (this) {
            // webSocket is left set so onSocketClosed still accepts this socket's close; it then
            // finds closedByClient and schedules nothing.
            closedByClient = true;
            // From here on push() queues frames; they are sent only after a later connect() opens,
            // since the queue is not cleared.
            connected = false;
            cancelReconnect();
            if (webSocket != null) {
                webSocket.close(NORMAL_CLOSURE, "Disconnected by client");
            }
        }
    }

    public synchronized boolean isConnected() {
        return webSocket != null && connected;
    }

    /**
     * Sends a Phoenix heartbeat. Returns null when the socket is not connected, the frame cannot
     * be written, or the previous heartbeat got no reply; in that last case the connection is
     * dropped and reported through the error callbacks.
     */
    public Socket heartBeat() {
        final String ref;
        // ref is final and read after the block, so both branches must assign it.
        WebSocket deadSocket = null;
        synchronized (this) {
            if (!isConnected()) {
                Log.w(tag, "heartbeat: socket not connected");
                return null;
            }
            // The interval between heartBeat() calls is the reply deadline: heartbeat ref "5"
            // without a "phoenix" reply carrying "5" by the next call cancels the connection.
            if (pendingHeartbeatRef != null) {
                Log.w(tag, "heartbeat: no reply to heartbeat " + pendingHeartbeatRef);
                pendingHeartbeatRef = null;
                deadSocket = webSocket;
                ref = null;
            } else {
                ref = makeRef();
                pendingHeartbeatRef = ref;
            }
        }
        if (deadSocket != null) {
            // Cancelled after the lock is released; webSocket still points at this socket, so its
            // failure callback passes the check in onSocketFailure.
            deadSocket.cancel();
            return null;
        }

        try {
            push(new Envelope(HEARTBEAT_TOPIC, HEARTBEAT_EVENT, JsonNodeFactory.instance.objectNode(),
                    ref, null));
        } catch (IOException e) {
            Log.e(tag, "heartbeat: push failed", e);
            return null;
        }
        return this;
    }

    public Channel chan(String topic, JsonNode payload) {
        Channel channel = new Channel(topic, payload, this);
        channels.add(channel);
        return channel;
    }

    public void remove(Channel channel) {
        channels.remove(channel);
    }

    public void removeAllChannels() {
        channels.clear();
    }

    /**
     * Topic to whether its channel is joined, in join order; a later channel of the same topic
     * overwrites an earlier one.
     */
    public Map<String, Boolean> getChannels() {
        // LinkedHashMap keeps a topic at its first position when a later channel overwrites it,
        // e.g. channels "a" (joined) then "a" (not joined) give {"a": false}.
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Channel channel : channels) {
            result.put(channel.getTopic(), channel.canPush());
        }
        return result;
    }

    String makeRef() {
        return String.valueOf(refCounter.incrementAndGet());
    }

    /**
     * All sockets share one timer thread, so tasks run one at a time and a slow task delays every
     * other timeout and reconnect.
     */
    ScheduledFuture<?> schedule(Runnable task, long delayMs) {
        return scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Writes the frame, or keeps it until the connection opens when it is not open yet.
     */
    void push(Envelope envelope) throws IOException {
        // Serialization runs outside the lock; a Jackson failure surfaces as the IOException of
        // this method.
        final String json = objectMapper.writeValueAsString(envelope);
        Log.v(tag, String.format("push: topic: %s, event: %s, ref: %s", envelope.getTopic(),
                envelope.getEvent(), envelope.getRef()));
        synchronized (this) {
            if (isConnected()) {
                if (!webSocket.send(json)) {
                    throw new IOException("WebSocket refused the frame (closing or full)");
                }
            } else {
                sendBuffer.add(json);
            }
        }
    }

    private void onSocketOpen(WebSocket ws) {
        synchronized (this) {
            // Events of a socket that connect() replaced or that already closed are dropped.
            if (ws != webSocket) {
                return;
            }
            connected = true;
            reconnectAttempts = 0;
            // The queued frames go out in their push order and before the open callbacks, so a
            // callback's own pushes follow them.
            for (String json : sendBuffer) {
                ws.send(json);
            }
            sendBuffer.clear();
        }
        Log.i(tag, "socket open");
        for (ISocketOpenCallback callback : openCallbacks) {
            callback.onOpen();
        }
    }

    private void onSocketMessage(WebSocket ws, String text) {
        synchronized (this) {
            if (ws != webSocket) {
                return;
            }
        }

        final Envelope envelope;
        try {
            // Unknown keys are ignored by Envelope, so only malformed JSON ends up here.
            envelope = objectMapper.readValue(text, Envelope.class);
        } catch (IOException e) {
            Log.e(tag, "unreadable frame: " + text, e);
            return;
        }

        if (HEARTBEAT_TOPIC.equals(envelope.getTopic())) {
            synchronized (this) {
                // Only a reply with the pending ref clears it; a late reply to an older heartbeat
                // leaves the current one pending.
                if (envelope.getRef() != null && envelope.getRef().equals(pendingHeartbeatRef)) {
                    pendingHeartbeatRef = null;
                }
            }
        }

        // Heartbeat frames are dispatched too, but reach only channels whose topic is "phoenix".
        dispatch(envelope);

        for (IMessageCallback callback : messageCallbacks) {
            callback.onMessage(envelope);
        }
    }

    /**
     * A frame whose join ref belongs to an older join of the topic is dropped. A plain message
     * without a join ref goes to the newest channel of its topic only, so a topic joined twice
     * does not deliver it twice; lifecycle events go to every channel of the topic.
     */
    private void dispatch(Envelope envelope) {
        final String event = envelope.getEvent();
        final String joinRef = envelope.getJoinRef();
        final boolean lifecycle = ChannelConnectionEvent.getEvent(event) != null;
        Channel newest = null;

        // Example: topic "room:1" has channels A (join ref "3") then B (join ref "9"); a frame
        // with join ref "3" reaches A only, a message without join ref reaches B only, and a
        // phx_error without join ref reaches both.
        for (Channel channel : channels) {
            if (!channel.isMember(envelope)) {
                continue;
            }
            if (joinRef != null) {
                if (!joinRef.equals(channel.joinRef())) {
                    Log.i(tag, String.format("dropping outdated message topic: %s, event: %s, " +
                            "joinRef: %s", envelope.getTopic(), event, joinRef));
                    continue;
                }
            } else if (!lifecycle) {
                // Channels are appended by chan(), so the last matching one in the list wins.
                newest = channel;
                continue;
            }
            channel.trigger(event, envelope);
        }

        if (newest != null) {
            newest.trigger(event, envelope);
        }
    }

    private void onSocketClosing(WebSocket ws, int code, String reason) {
        synchronized (this) {
            if (ws != webSocket) {
                return;
            }
            // webSocket is kept so the following onClosed of this socket still passes the check;
            // pushes meanwhile are queued.
            connected = false;
        }
        Log.i(tag, String.format("socket closing: %d %s", code, reason));
        // Answers the server's close so the closing handshake completes and onClosed follows.
        ws.close(NORMAL_CLOSURE, null);
        for (ISocketClosingCallback callback : closingCallbacks) {
            callback.onClosing();
        }
    }

    private void onSocketClosed(WebSocket ws, int code, String reason) {
        synchronized (this) {
            if (ws != webSocket) {
                return;
            }
            connected = false;
            // Cleared so isConnected() is false and any later callback of this socket is ignored
            // until connect() sets a new one.
            webSocket = null;
        }
        Log.i(tag, String.format("socket closed: %d %s", code, reason));
        // Each channel gets a phx_error carrying its own join ref and the close reason, before the
        // close callbacks run.
        triggerChannelError(reason);
        for (ISocketCloseCallback callback : closeCallbacks) {
            callback.onClose();
        }
        // Scheduled after the callbacks, so a callback that calls disconnect() or clearCallbacks()
        // here stops the reconnect.
        scheduleReconnect();
    }

    private void onSocketFailure(WebSocket ws, Throwable t) {
        synchronized (this) {
            if (ws != webSocket) {
                return;
            }
            connected = false;
            webSocket = null;
        }
        // Some throwables carry no message, so their toString() serves as the reason.
        String reason = t.getMessage() != null ? t.getMessage() : t.toString();
        Log.e(tag, "socket failure: " + reason);
        triggerChannelError(reason);
        for (IErrorCallback callback : errorCallbacks) {
            callback.onError(reason);
        }
        scheduleReconnect();
    }

    private void triggerChannelError(String reason) {
        for (Channel channel : channels) {
            ObjectNode payload = JsonNodeFactory.instance.objectNode();
            payload.put("reason", reason);
            channel.trigger(ChannelConnectionEvent.ERROR.getPhxEvent(), new Envelope(
                    channel.getTopic(), ChannelConnectionEvent.ERROR.getPhxEvent(), payload, null,
                    channel.joinRef()));
        }
    }

    /**
     * Only after a drop the client did not ask for, with reconnecting on and someone still
     * listening.
     */
    private synchronized void scheduleReconnect() {
        // A pending reconnectFuture means one is already queued, so a close and a failure of the
        // same drop schedule only one attempt.
        if (!reconnectOnFailure || closedByClient || reconnectFuture != null || !hasCallbacks()) {
            return;
        }
        // reconnectAttempts 0, 1, 2, 3 give 1000, 2000, 5000, 10000 ms, and every later attempt
        // waits 10000 ms until onSocketOpen resets the count.
        long delay = RECONNECT_DELAYS[Math.min(reconnectAttempts, RECONNECT_DELAYS.length - 1)];
        reconnectAttempts++;
        Log.i(tag, String.format("reconnect in %d ms (attempt %d)", delay, reconnectAttempts));
        reconnectFuture = schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (Socket.this) {
                    // Cleared before connect() so a drop of the new connection, or the retry
                    // below, can schedule another attempt.
                    reconnectFuture = null;
                }
                try {
                    connect();
                } catch (IOException e) {
                    Log.e(tag, "reconnect failed", e);
                    // A connect() that throws, e.g. for a missing or unparsable URI, is retried
                    // with the next delay instead of ending the reconnects.
                    scheduleReconnect();
                }
            }
        }, delay);
    }

    private void cancelReconnect() {
        if (reconnectFuture != null) {
            reconnectFuture.cancel(false);
            reconnectFuture = null;
        }
    }

    private boolean hasCallbacks() {
        // True when at least one callback of any kind is registered.
        return !(openCallbacks.isEmpty() && closingCallbacks.isEmpty() && closeCallbacks.isEmpty()
                && errorCallbacks.isEmpty() && messageCallbacks.isEmpty());
    }

    /**
     * The configured main endpoint when the URI points at it, so its certificate pin applies;
     * otherwise an endpoint made from the URI's authority.
     */
    private Endpoint endpointFor(String uri) {
        URI parsed = URI.create(uri);
        // The raw authority, such as "host:4000", is compared as text with the main endpoint's
        // URL, so only an exact match uses the configured endpoint.
        String authority = parsed.getRawAuthority();
        Configuration configuration = GridProvider.INSTANCE.getConfiguration();
        if (configuration != null && configuration.getMainEndpoint() != null
                && authority != null && authority.equals(configuration.getMainEndpoint().getUrl())) {
            return configuration.getMainEndpoint();
        }
        // The last argument is true only for the "wss" scheme, matched without regard to case.
        return new Endpoint(authority, authority, "wss".equalsIgnoreCase(parsed.getScheme()));
    }

    private static ScheduledThreadPoolExecutor createScheduler() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "phoenix-socket-timer");
                // A daemon thread does not keep the process alive when only timers remain.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Cancelled push timeouts and reconnects are taken off the queue at once instead of
        // staying until their delay runs out.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * Forwards each OkHttp callback together with the WebSocket it belongs to, which the handlers
     * compare with the current socket.
     */
    private class Listener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            onSocketOpen(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            onSocketMessage(webSocket, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            onSocketClosing(webSocket, code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            onSocketClosed(webSocket, code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            onSocketFailure(webSocket, t);
        }
    }
}
