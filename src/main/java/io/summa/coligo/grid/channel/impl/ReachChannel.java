/*
 * Joins the reach topic and sends requests over it, mapping Phoenix replies onto observer events
 * and push callbacks. join() obtains a socket, stores the new channel in the inherited channel
 * field with the inherited getJoinPayload() as payload, and reports the outcome to internal
 * observers. push() uses that channel and refuses early if it is missing or can't push. The two
 * error-code getters separate local channel failures from send failures.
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
 * Channel implementation for making reach requests.
 */
public class ReachChannel extends GridAuthChannel {

    /**
     * Topic name handed to socket.chan through getName().
     */
    private static final String CHANNEL_NAME = "Summa.Reach.Api";

    @Override
    public void join() {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());

        // No socket means no channel is created; observers receive ChannelEvent.ERROR with
        // getErrorCode().
        final Socket socket = socketProvider.obtain();

        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        channel = socket.chan(getName(), getJoinPayload());
        try {
            channel.join()
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "join() ReachChannel onMessage() called with: envelope = [" + envelope.toString() + "]");
                            // The join reply envelope goes along with JOINED as an event argument,
                            // so observers get what the server returned on join.
                            notifyInternalObservers(ChannelEvent.JOINED, envelope);
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            // A rejected join is converted by ErrorBuilder.transform and published
                            // as ChannelEvent.ERROR.
                            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            // Send failures and an IllegalStateException from the channel both become
            // ChannelEvent.ERROR with getIoErrorCode().
            Log.e(tag, "join exception: ", e);
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public void push(String command, JsonNode node, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        Log.v(tag, "We are about to channel [ PUSH ]: " + this.toString());
        // These checks fail the callback synchronously with getErrorCode(); nothing is sent when
        // join() has not set channel or channel.canPush() is false.
        if (channel == null) {
            Log.w(tag, "channel = [ null ]");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        if (!channel.canPush()) {
            Log.e(tag, "push() canPush = [" + channel.canPush() + "]");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        Log.d(tag, "push() called with: command = [" + command + "], node = [" + node + "], callback = [" + callback + "]");

        try {
            // A null node is accepted here: the log is skipped and null is handed to channel.push
            // as the payload.
            if (node != null) {
                Log.d(tag, "push() called with: = [" + node.toString() + "]");
            }
            channel.push(command, node)
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                            // An EnvelopeCallback gets the reply envelope itself on "ok" and
                            // "error"; other callbacks get onSuccess() without data or an error
                            // built by ErrorBuilder.transform.
                            if (callback instanceof EnvelopeCallback) {
                                EnvelopeCallback envCallback = (EnvelopeCallback) callback;
                                envCallback.onSuccess(envelope);
                            } else {
                                callback.onSuccess();
                            }
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                            if (callback instanceof EnvelopeCallback) {
                                EnvelopeCallback envCallback = (EnvelopeCallback) callback;
                                envCallback.onError(envelope);
                            } else {
                                callback.onError(ErrorBuilder.transform(envelope));
                            }
                        }
                    });
        } catch (IOException e) {
            // Reached only when sending fails; the error uses getIoErrorCode().
            Log.e(tag, "push() called with: call ioException", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public String getChannelApiVersion() {
        return "1.0";
    }

    @Override
    protected String getErrorCode() {
        return "11900";
    }

    @Override
    protected String getIoErrorCode() {
        return "11901";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }
}
