/*
 * Supplies the call history topic name and the join API version 1.0 to the GridAuthChannel base
 * class.
 */
package io.summa.coligo.grid.channel.impl;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.GridAuthChannel;

public class CallHistoryChannel extends GridAuthChannel {

    /**
     * Topic returned by getName for this channel.
     */
    private static final String CHANNEL_NAME = "Summa.Pbx.Api.CallHistory";

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelApiVersion() {
        return "1.0";
    }

    @Override
    protected String getErrorCode() {
        return null;
    }

    @Override
    protected String getIoErrorCode() {
        return null;
    }

    @Override
    public void push(String command, JsonNode node, PushCallback callback)
            throws IllegalStateException, IllegalArgumentException {
    }
}
