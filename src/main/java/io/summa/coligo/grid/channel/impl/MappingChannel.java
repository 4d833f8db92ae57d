/*
 * Mapping channel whose push() sends only the leave event. It keeps the inherited join and adds an
 * onError hook. After the base handling has run, an error with code "11802" makes it push
 * "phx_leave" on its own channel. push() throws for any other event name, so ordinary commands
 * cannot be sent here. For the leave it runs the same checks and reply handling as the other
 * channels: getErrorCode() when the channel is missing or cannot push, and getIoErrorCode() on I/O
 * failure.
 */
package io.summa.coligo.grid.channel.impl;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.GridChannel;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;

import java.io.IOException;
import java.util.Objects;

/**
 * Implements {@link GridChannel} for version 1.0 MappingChannel.
 */
public class MappingChannel extends GridChannel {

    public static final String CHANNEL_NAME = "Summa.Switch.Api.Mapping";

    @Override
    public void onError(GridError error) {
        // The base class handles the error first. The leave is an extra step taken for a single
        // code.
        super.onError(error);

        // Only the exact code string "11802" triggers the leave. Any other code gets the base
        // handling alone.
        if (error.getErrorCode().equals("11802")) {
            leave();
        }
    }

    /**
     * Sends a leave message on this channel.
     */
    private void leave() {
        // The leave event carries no payload, which is why push() accepts a null node. The outcome
        // is only logged, and nothing else reacts to it.
        push("phx_leave", null, new PushCallback() {
            @Override
            public void onSuccess() {
                Log.d(tag, "onSuccess: leave Mapping");
            }

            @Override
            public void onError(GridError error) {
                Log.e(tag, "leave mapping onError: " + error.getErrorMessage());
            }
        });
    }

    @Override
    public void push(String eventName, JsonNode payload, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        // Because Objects.equals is used, a null eventName also fails this check and throws here.
        if (!Objects.equals(eventName, "phx_leave")) {
            throw new IllegalStateException("Push not supported, except for leave.");
        }

        Log.v(tag, "We are about to channel [ PUSH ]: " + this);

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

        Log.d(tag, "push() called with: command = [" + eventName + "], node = [" + payload + "], callback = [" + callback + "]");

        try {
            // This guard exists because leave() passes a null payload, and calling toString() on
            // it would throw.
            if (payload != null) {
                Log.d(tag, "push() called with: = [" + payload.toString() + "]");
            }
            // As in the other channels, "ok" becomes onSuccess() and "error" becomes onError with
            // the transformed reply.
            channel.push(eventName, payload)
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                            callback.onSuccess();
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                            callback.onError(ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException io) {
            // I/O failures while pushing use "10101", while a missing or unpushable channel uses
            // "10100".
            Log.e(tag, "push() called with: call ioException", io);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public String getChannelApiVersion() {
        return "1.0";
    }

    @Override
    protected String getErrorCode() {
        return "10100";
    }

    @Override
    protected String getIoErrorCode() {
        return "10101";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }
}
