/*
 * Declares the user presence topic with its API version and error codes for the inherited channel
 * behaviour; it adds no join logic of its own and rejects every push.
 */
package io.summa.coligo.grid.channel.impl;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.GridAuthChannel;

/**
 * Object representing Grid Phoenix Channel for retrieval of Presence of roster entries.
 *
 * @see GridAuthChannel
 */
public class RosterPresenceChannel extends GridAuthChannel {

    private static final String CHANNEL_NAME = "Summa.User.Api.Presence";

    @Override
    public void push(String command, JsonNode node, PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        // Any push attempt throws IllegalStateException instead of reporting through the callback.
        throw new IllegalStateException("Push not supported.");
    }

    @Override
    public String getChannelApiVersion() {
        return "1.0";
    }

    @Override
    protected String getErrorCode() {
        return "11102";
    }

    @Override
    protected String getIoErrorCode() {
        return "11103";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }
}
