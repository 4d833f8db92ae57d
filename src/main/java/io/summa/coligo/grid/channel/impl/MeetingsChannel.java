/*
 * Joins the meeting conference channel with the join payload that getJoinPayload() supplies from
 * the base class, and reports the result to internal observers. It follows the same steps as the
 * other joins: get the socket, open the channel and store it in the inherited field, then register
 * the "ok" and "error" handlers. Unlike the other joins, a successful join passes the server's
 * reply envelope along with the JOINED event, so observers can read the data the join returned.
 */
package io.summa.coligo.grid.channel.impl;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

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
 * Implements {@link GridAuthChannel} for version 1.2 MeetingsChannel.
 *
 */
public class MeetingsChannel extends GridAuthChannel {

    public static final String CHANNEL_NAME = "Summa.Meeting.Api.Conference";

    @Override
    public void join() {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());

        final Socket socket = socketProvider.obtain();

        // Without a socket the join stops here with an ERROR built from "12200", and the channel
        // field stays as it was.
        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        // The opened channel replaces the field's previous value before the join message is sent.
        channel = socket.chan(getName(), getJoinPayload());

        try {
            channel.join()
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "join() ReachChannel onMessage() called with: envelope = [" + envelope.toString() + "]");
                            // The envelope is passed to observers together with JOINED, so
                            // whatever the join reply contains reaches them.
                            notifyInternalObservers(ChannelEvent.JOINED, envelope);
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            // An "error" reply is turned into a GridError by
                            // ErrorBuilder.transform and sent out as an ERROR event.
                            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            // An IOException or IllegalStateException thrown by join() is reported with the I/O
            // code "12201".
            Log.e(tag, "join exception: ", e);
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public void push(String eventName, JsonNode payload, PushCallback callback) throws IllegalStateException, IllegalArgumentException {

    }

    @Override
    protected String getIoErrorCode() {
        return "12201";
    }

    @Override
    protected String getErrorCode() {
        return "12200";
    }

    @Override
    public String getChannelApiVersion() {
        return "1.2";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }
}
