/*
 * Tracks one topic's membership on a socket. join sends a single join push and moves the state
 * through JOINING to JOINED, ERRORED or CLOSED as reply, close and error events arrive. Incoming
 * envelopes are filtered by isMember and dispatched by trigger to the callbacks registered with
 * on, matched by event name. Replies are dispatched again under a per-ref event name from
 * Socket.replyEventName. push sends only while the socket is connected and the channel is joined.
 */
package io.summa.coligo.grid.phoenix;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of the Phoenix Channel abstraction
 */

public class Channel {

    private final String tag = getClass().getSimpleName();

    private final Socket socket;
    private final String topic;
    private final JsonNode payload;
    /**
     * Set once by join. It rejects a second join and lets push refuse to run before join.
     */
    private final AtomicBoolean joined = new AtomicBoolean();
    /**
     * Copy-on-write, so the loop in trigger walks a snapshot even if bindings change during
     * dispatch.
     */
    private final List<Binding> bindings = new CopyOnWriteArrayList<>();
    /**
     * The single join push. Its ref is the join ref used to match replies and to filter outdated
     * messages.
     */
    private final Push joinPush;


    private ChannelState state = ChannelState.CLOSED;

    /**
     * Registers the built-in bindings before anyone can join. An ok reply with the join push's ref
     * sets JOINED, and an ok with any other ref sets ERRORED. A close for the join ref sets CLOSED
     * and removes the channel from the socket, any error sets ERRORED, and every reply is
     * triggered again under its per-ref event name.
     */
    Channel(String topic, JsonNode payload, Socket socket) {
        this.topic = topic;
        this.payload = payload;
        this.socket = socket;
        joinPush = new Push(this, ChannelConnectionEvent.JOIN.getPhxEvent(), payload);

        joinPush.receive("ok", new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                if (joinPush.getRef().equals(envelope.getRef())) {
                    state = ChannelState.JOINED;
                } else {
                    state = ChannelState.ERRORED;
                }
            }
        });

        onClose(new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                if (joinPush.getRef().equals(envelope.getRef())) {
                    state = ChannelState.CLOSED;
                    socket.remove(Channel.this);
                }
            }
        });

        onError(new IErrorCallback() {
            @Override
            public void onError(String reason) {
                state = ChannelState.ERRORED;
            }
        });

        on(ChannelConnectionEvent.REPLY.getPhxEvent(), new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                trigger(Socket.replyEventName(envelope.getRef()), envelope);
            }
        });
    }

    /**
     * Logs the connection flag, the joined flag and the state before returning false.
     */
    public boolean canPush() {
        boolean connected = socket.isConnected();
        boolean joined = state == ChannelState.JOINED;
        if (!(connected && joined)) {
            Boolean connectionState = Boolean.valueOf(connected);
            Boolean channelState = Boolean.valueOf(joined);
            Log.e(tag, String.format("Can push [ %b ][ %b ][ %s ]", connectionState, channelState,
                    state));
            return false;
        }
        return true;
    }

    public Socket getSocket() {
        return socket;
    }

    String getTopic() {
        return topic;
    }

    /**
     * Accepts an envelope only for this topic. A lifecycle event carrying a join ref from an
     * earlier join is dropped. An envelope with no join ref or a non-lifecycle event passes on the
     * topic check alone.
     */
    boolean isMember(Envelope envelope) {
        String topic = envelope.getTopic();
        String event = envelope.getEvent();
        String joinRef = envelope.getJoinRef();

        if (!this.topic.equals(topic)) {
            return false;
        }

        boolean isLifecycleEvent = ChannelConnectionEvent.getEvent(event) != null;

        if (joinRef != null && isLifecycleEvent && !joinRef.equals(joinRef())) {
                Log.i(tag, String.format("dropping outdated message topic: %s, event: %s, joinRef:" +
                                " %s", topic, event, joinRef));
            return false;
        }

        return true;
    }

    /**
     * Callable once. A second call throws even if the first send threw IOException, because the
     * flag is set before sendJoin.
     */
    public Push join() throws IllegalStateException, IOException {
        if (joined.get()) {
            throw new IllegalStateException("Tried to join multiple times. 'join' " +
                    "can only be invoked once per channel");
        }
        joined.set(true);
        sendJoin();
        return joinPush;
    }

    /**
     * Marks the channel closed locally and removes it from the socket; this channel sends no push
     * itself.
     */
    public void close() {
        state = ChannelState.CLOSED;
        socket.remove(this);
    }

    /**
     * Removes every binding for the event, including the built-in ones if their event name
     * matches.
     */
    synchronized void off(String event) {
        List<Binding> oldBindings = new LinkedList<>();
        for (Binding binding : this.bindings) {
            if (binding.getEvent().equals(event)) {
                oldBindings.add(binding);
            }
        }

        this.bindings.removeAll(oldBindings);
    }

    public Channel on(String event, IMessageCallback callback) {
        synchronized (bindings) {
            bindings.add(new Binding(event, callback));
        }
        return this;
    }

    /**
     * Throws before join. After join the push is built and returned even when canPush is false, in
     * which case it is not sent.
     */
    public Push push(String event, JsonNode payload) throws IOException, IllegalStateException {
        if (!joined.get()) {
            throw new IllegalStateException("Unable to push event before channel has been joined");
        }
        Push pushEvent = new Push(this, event, payload);

        if (canPush()) {
            pushEvent.send();
        }

        return pushEvent;
    }

    @Override
    public String toString() {
        return "Channel{"
                + "topic='" + topic + '\''
                + ", message=" + payload
                + ", bindings(" + bindings.size() + ")=" + bindings
                + '}';
    }

    String joinRef() {
        return joinPush.getRef();
    }

    /**
     * Every binding registered for the event is called, in the order they were registered.
     */
    void trigger(String triggerEvent, Envelope message) {
        synchronized (bindings) {
            for (Binding binding : bindings) {
                if (binding.getEvent().equals(triggerEvent)) {
                    binding.getCallback().onMessage(message);
                }
            }
        }
    }

    private void onClose(final IMessageCallback callback) {
        on(ChannelConnectionEvent.CLOSE.getPhxEvent(), callback);
    }

    /**
     * Wraps an error callback as a message binding, passing the envelope's reason, or null when
     * the envelope is null.
     */
    private void onError(final IErrorCallback callback) {
        on(ChannelConnectionEvent.ERROR.getPhxEvent(), new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                String reason = (envelope != null) ? envelope.getReason() : null;
                callback.onError(reason);
            }
        });
    }

    /**
     * Sets JOINING first; the ok, close and error bindings move the state on when the replies
     * arrive.
     */
    private void sendJoin() throws IOException {
        state = ChannelState.JOINING;
        joinPush.send();
    }


}
