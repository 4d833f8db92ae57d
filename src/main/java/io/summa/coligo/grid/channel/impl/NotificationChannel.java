/*
 * Joins the user notification channel with the base class's join payload and pushes events on it.
 * push() lets the caller choose how replies come back. A callback that is an EnvelopeCallback gets
 * the raw Envelope for both success and error. Any other PushCallback gets onSuccess() with no
 * data, or a GridError transformed from the reply. An I/O exception during a push always goes to
 * onError(GridError), whatever the callback type. push() uses the channel stored by join(), and
 * until then it reports a channel error.
 */
package io.summa.coligo.grid.channel.impl;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.base.EnvelopeCallback;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelEvent;
import io.summa.coligo.grid.channel.GridAuthChannel;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.phoenix.Socket;

import java.io.IOException;

/**
 * Implements {@link GridAuthChannel} for version 1.0 NotificationChannel.
 */
public class NotificationChannel extends GridAuthChannel {

    /**
     * Used only by the log in join's exception handler; every other log line uses the inherited
     * tag.
     */
    public static final String TAG = "NotificationChannel";
    public static final String CHANNEL_NAME = "Summa.User.Api.Notification";


    public NotificationChannel() {
    }

    @Override
    public void join() {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());

        final Socket socket = socketProvider.obtain();

        // Without a socket, observers get an ERROR built from "11700" and no channel is opened.
        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        // The new channel replaces the stored one, and later pushes go through it.
        channel = socket.chan(getName(), getJoinPayload());

        try {
            // An "ok" reply to the join is reported as JOINED without the envelope. An "error"
            // reply is transformed into a GridError.
            channel.join()
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
                            notifyInternalObservers(ChannelEvent.JOINED);
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            // Join exceptions use the I/O code "11701", unlike the general "11700" used for a
            // missing socket.
            Log.e(TAG, "join: ", e);
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public void push(String eventName, JsonNode payload, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        Log.v(tag, "We are about to channel [ PUSH ]: " + this);

        // Until join() has stored a channel, every push fails through the callback with "11700".
        if (channel == null) {
            Log.w(tag, "channel = [ null ]");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        // The same general code covers a channel that exists but reports it cannot push.
        if (!channel.canPush()) {
            Log.e(tag, "push() canPush = [" + channel.canPush() + "]");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        Log.d(tag, "push() called with: command = [" + eventName + "], node = [" + payload + "], callback = [" + callback + "]");
        try {
            // The payload is dereferenced here, so a push from this class needs a non-null node.
            Log.d(tag, "push() called with: = [" + payload.toString() + "]");
            channel.push(eventName, payload)
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                            // An EnvelopeCallback gets the whole reply envelope, so it can read
                            // the data the server returned. A plain callback only learns that the
                            // push succeeded.
                            if (callback instanceof EnvelopeCallback) {
                                ((EnvelopeCallback) callback).onSuccess(envelope);
                            } else
                                callback.onSuccess();
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                            // Error replies are split the same way. An EnvelopeCallback gets the
                            // raw envelope, and any other callback gets
                            // ErrorBuilder.transform(envelope).
                            if (callback instanceof EnvelopeCallback) {
                                ((EnvelopeCallback) callback).onError(envelope);
                            } else
                                callback.onError(ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException io) {
            // This path has no envelope, so even an EnvelopeCallback is told through
            // onError(GridError), using code "11701".
            Log.e(tag, "push() called with: call ioException", io);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    protected String getIoErrorCode() {
        return "11701";
    }

    @Override
    protected String getErrorCode() {
        return "11700";
    }

    @Override
    public String getChannelApiVersion() {
        return "1.0";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }
}
