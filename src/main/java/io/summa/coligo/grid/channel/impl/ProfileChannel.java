/*
 * Joins the contact profile topic over a Phoenix socket and pushes commands on it, turning replies
 * into observer events or callback calls. join() obtains a socket from socketProvider, stores the
 * new channel in the inherited channel field with a versioned CommonJoinParams payload, and
 * reports JOINED or an error to internal observers. push() needs that field set by an earlier
 * join() and a channel that can push; otherwise it fails the callback at once. The two error-code
 * getters feed every locally built CHANNEL_ERROR, the I/O one only where an exception was caught.
 */
package io.summa.coligo.grid.channel.impl;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.base.CommonJoinParams;
import io.summa.coligo.grid.base.EnvelopeCallback;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelEvent;
import io.summa.coligo.grid.channel.GridAuthChannel;
import io.summa.coligo.grid.channel.ProfileEvent;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.mapper.CommonJoinParamsMapper;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.phoenix.Socket;

import java.io.IOException;

/**
 * Object representing Grid Phoenix channel for Contact Profile
 *
 * @see GridAuthChannel
 */
public class ProfileChannel extends GridAuthChannel {

    /**
     * Public topic name; getName() returns it, so join() passes it to socket.chan.
     */
    public static final String CHANNEL_NAME = "Summa.Contact.Api.Roster.Profile";

    @Override
    public void join() {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());

        // With no socket, channel is left as it was and nothing is sent; observers get
        // ChannelEvent.ERROR carrying getErrorCode().
        final Socket socket = socketProvider.obtain();

        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        // The payload carries getChannelApiVersion(), here "2.0", serialised to JSON by
        // CommonJoinParamsMapper.
        final CommonJoinParams params = new CommonJoinParams(getChannelApiVersion());

        channel = socket.chan(getName(), CommonJoinParamsMapper.MAP.toJson(params));
        try {
            // On the join reply, "ok" yields ChannelEvent.JOINED with no arguments, while "error"
            // yields ProfileEvent.ERROR with the reply converted by ErrorBuilder.transform.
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
                            Log.d(tag, "onMessage: " + envelope);
                            notifyInternalObservers(ProfileEvent.ERROR, ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            // A failure to send the join, or an IllegalStateException from the channel, is
            // published as ProfileEvent.ERROR with the I/O error code.
            Log.e(tag, "join exception: ", e);
            notifyInternalObservers(ProfileEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public void push(String command, JsonNode node, final PushCallback callback) {
        Log.v(tag, "We are about to channel [ PUSH ]: " + this.toString());
        // Both guards report synchronously through callback.onError with getErrorCode(), so a push
        // before join() or on a channel that can't push never reaches the socket.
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
            // node must not be null: toString() here throws NullPointerException, which the
            // IOException catch does not handle.
            Log.d(tag, "push() called with: = [" + node.toString() + "]");
            channel.push(command, node)
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                            // An EnvelopeCallback gets the raw reply envelope on both success and
                            // error; a plain PushCallback gets onSuccess() with no data, or an
                            // error converted by ErrorBuilder.transform.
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
            // Only a send failure lands here, and the error carries getIoErrorCode() rather than
            // getErrorCode().
            Log.e(tag, "push() called with: call ioException", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public String getChannelApiVersion() {
        return "2.0";
    }

    @Override
    protected String getErrorCode() {
        return "11600";
    }

    @Override
    protected String getIoErrorCode() {
        return "11601";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

}
