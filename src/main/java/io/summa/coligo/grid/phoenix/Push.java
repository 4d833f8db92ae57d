package io.summa.coligo.grid.phoenix;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * One event sent on a channel. The phx_reply carrying its ref is routed back to it, and the hooks
 * registered with receive() for the reply's status ("ok", "error") are called. Without a reply
 * within the timeout the "timeout" hooks are called instead.
 */
public class Push {

    private static final long DEFAULT_TIMEOUT = 10000;

    private final String tag = getClass().getSimpleName();

    private final Channel channel;
    private final String event;
    private final JsonNode payload;
    private final long timeout;
    private final List<Hook> hooks = new ArrayList<>();

    private volatile String ref;
    private Envelope receivedEnvelope;
    private ScheduledFuture<?> timeoutFuture;

    Push(Channel channel, String event, JsonNode payload) {
        this(channel, event, payload, DEFAULT_TIMEOUT);
    }

    Push(Channel channel, String event, JsonNode payload, long timeout) {
        this.channel = channel;
        this.event = event;
        this.payload = payload;
        this.timeout = timeout;
    }

    /**
     * Null until the push is sent.
     */
    public String getRef() {
        return ref;
    }

    /**
     * Hooks for the same status are called in the order they were added. A hook added after the
     * reply came in is called at once with that reply.
     */
    public Push receive(String status, IMessageCallback callback) {
        Envelope received;
        synchronized (this) {
            hooks.add(new Hook(status, callback));
            received = receivedEnvelope;
        }
        if (received != null && status.equals(received.getResponseStatus())) {
            callback.onMessage(received);
        }
        return this;
    }

    /**
     * Takes a new ref, binds the reply event for it on the channel and starts the timeout before
     * the frame is written, so a fast reply cannot be missed.
     */
    void send() throws IOException {
        final Socket socket = channel.getSocket();
        final String refEvent;
        synchronized (this) {
            cancelTimeout();
            if (ref != null) {
                channel.off(Socket.replyEventName(ref));
            }
            receivedEnvelope = null;
            ref = socket.makeRef();
            refEvent = Socket.replyEventName(ref);
        }
        final String sentRef = ref;

        channel.on(refEvent, new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                synchronized (Push.this) {
                    if (!sentRef.equals(ref) || timeoutFuture == null) {
                        return;
                    }
                    cancelTimeout();
                }
                channel.off(refEvent);
                matchReceive(envelope);
            }
        });

        synchronized (this) {
            timeoutFuture = socket.schedule(new Runnable() {
                @Override
                public void run() {
                    onTimeout(sentRef, refEvent);
                }
            }, timeout);
        }

        socket.push(new Envelope(channel.getTopic(), event, payload, sentRef, channel.joinRef()));
    }

    private void onTimeout(String sentRef, String refEvent) {
        synchronized (this) {
            if (!sentRef.equals(ref) || receivedEnvelope != null || timeoutFuture == null) {
                return;
            }
            timeoutFuture = null;
        }
        Log.w(tag, String.format("Push timeout topic: %s, event: %s, ref: %s", channel.getTopic(),
                event, sentRef));
        channel.off(refEvent);

        ObjectNode timeoutPayload = JsonNodeFactory.instance.objectNode();
        timeoutPayload.put("status", "timeout");
        timeoutPayload.putObject("response");
        matchReceive(new Envelope(channel.getTopic(), ChannelConnectionEvent.REPLY.getPhxEvent(),
                timeoutPayload, sentRef, channel.joinRef()));
    }

    private void matchReceive(Envelope envelope) {
        List<Hook> current;
        synchronized (this) {
            receivedEnvelope = envelope;
            current = new ArrayList<>(hooks);
        }
        String status = envelope.getResponseStatus();
        for (Hook hook : current) {
            if (hook.status.equals(status)) {
                hook.callback.onMessage(envelope);
            }
        }
    }

    private void cancelTimeout() {
        if (timeoutFuture != null) {
            timeoutFuture.cancel(false);
            timeoutFuture = null;
        }
    }

    @Override
    public String toString() {
        return "Push{"
                + "event='" + event + '\''
                + ", ref='" + ref + '\''
                + ", payload=" + payload
                + '}';
    }

    private static class Hook {
        private final String status;
        private final IMessageCallback callback;

        Hook(String status, IMessageCallback callback) {
            this.status = status;
            this.callback = callback;
        }
    }
}
