/*
 * Opens and uses the channel on topic Summa.Meeting.Api.Manage. Its join parameters come from
 * ChatManagementJoinParams with API version 3.1, serialized by ChatManagementJoinParamsMapper.
 * push() reads the channel field that join() sets, so a join has to create the channel before
 * anything can be sent. Unlike SophoChannel, push runs on the caller's thread, and a successful
 * reply can hand its envelope to an EnvelopeCallback.
 */
package io.summa.coligo.grid.channel.impl.chat;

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

public class ChatManagementChannel extends GridAuthChannel {

    private static final String CHANNEL_NAME = "Summa.Meeting.Api.Manage";
    /**
     * Computed per instance from the runtime class, so a subclass logs under its own simple name.
     */
    private final String tag = getClass().getSimpleName();

    @Override
    public void join() {
        // No settings are consulted here; only a missing socket stops the join, reported as
        // CHANNEL_ERROR with 11307.
        final Socket socket = socketProvider.obtain();
        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        ChatManagementJoinParams params = new ChatManagementJoinParams(getChannelApiVersion());
        channel = socket.chan(getName(), ChatManagementJoinParamsMapper.MAP.toJson(params));

        try {
            // On ok, the reply envelope is passed along with JOINED so observers can read the join
            // response. On error, the server envelope is dropped and SERVER_ERROR with 11307 is
            // reported instead.
            channel.join().receive("ok", new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
                    notifyInternalObservers(ChannelEvent.JOINED, envelope);

                }
            }).receive("error", new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.SERVER_ERROR, getErrorCode()));
                }
            });
        } catch (IOException | IllegalStateException e) {
            // Send failures, I/O or illegal state, are reported as CHANNEL_ERROR with 11309.
            Log.e(tag, "join exception: ", e);
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    /**
     * Checks and sends on the caller's thread. A null or non-pushable channel gives onError with
     * 11307 and nothing is sent; an IOException gives 11309.
     */
    @Override
    public void push(final String command, final JsonNode payload, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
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

        Log.d(tag, "push() called with: command = [" + command + "], node = [" + payload + "], callback = [" + callback + "]");
        try {
            if (payload != null) {
                Log.d(tag, "push() called with: = [" + payload.toString() + "]");
            }
            channel.push(command, payload).receive("ok", new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                    // An EnvelopeCallback receives the raw reply envelope on success. The error
                    // handler below always passes a transformed GridError, whatever the callback
                    // type.
                    if (callback instanceof EnvelopeCallback) {
                        ((EnvelopeCallback) callback).onSuccess(envelope);
                    } else {
                        callback.onSuccess();
                    }
                }
            }).receive("error", new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                    callback.onError(ErrorBuilder.transform(envelope));
                }
            });
        } catch (IOException e) {
            Log.e(tag, "push() called with: call ioException", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public String getChannelApiVersion() {
        // Passed to the ChatManagementJoinParams constructor in join().
        return "3.1";
    }

    @Override
    protected String getErrorCode() {
        return "11307";
    }

    @Override
    protected String getIoErrorCode() {
        return "11309";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }
}
