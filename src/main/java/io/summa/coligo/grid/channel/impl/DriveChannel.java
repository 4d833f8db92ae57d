/*
 * Connects to the drive channel and sends events on it, using a socket from the inherited
 * socketProvider. join() builds join parameters that carry the API version "2.0" and opens the
 * underlying channel. It stores that channel in the inherited channel field and reports the
 * outcome to internal observers as JOINED or ERROR. push() works through that stored channel, so
 * it has to come after join(); before then it fails through its callback. Failures found before
 * sending use getErrorCode(), and exceptions thrown while sending use getIoErrorCode(). Server
 * replies marked "error" are converted by ErrorBuilder.transform.
 */
package io.summa.coligo.grid.channel.impl;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelEvent;
import io.summa.coligo.grid.channel.GridAuthChannel;
import io.summa.coligo.grid.drive.DriveJoinParams;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.mapper.CommonJoinParamsMapper;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.phoenix.Socket;

import java.io.IOException;

/**
 * Implements {@link GridAuthChannel} for version 2.0 DriveChannel.
 */
public class DriveChannel extends GridAuthChannel {

    public static final String CHANNEL_NAME = "Summa.User.Api.Drive";

    @Override
    public void join() {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());

        // With no socket nothing can be opened, so observers get an ERROR built from
        // getErrorCode() and the channel field keeps whatever it held before.
        final Socket socket = socketProvider.obtain();

        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        // The join payload is the version from getChannelApiVersion(), turned into JSON by
        // CommonJoinParamsMapper. The new channel replaces the one held in the field.
        final DriveJoinParams driveJoinParams = new DriveJoinParams(getChannelApiVersion());
        channel = socket.chan(getName(), CommonJoinParamsMapper.MAP.toJson(driveJoinParams));

        try {
            // The chained receive calls register reply handlers. An "ok" reply becomes a JOINED
            // event without the envelope, and an "error" reply becomes an ERROR that carries the
            // server's reply as a GridError.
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
        } catch (IOException | IllegalStateException io) {
            // An IOException or IllegalStateException from join() is reported with the I/O code
            // "12001" rather than the general "12000".
            Log.e(tag, "join: ", io);
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public void push(String eventName, JsonNode payload, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        Log.v(tag, "We are about to channel [ PUSH ]: " + this);

        // A null channel means join() has not assigned one yet. The failure goes to the callback
        // and nothing is thrown.
        if (channel == null) {
            Log.w(tag, "channel = [ null ]");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        // A channel that exists but reports that it cannot push is refused the same way, with the
        // general error code.
        if (!channel.canPush()) {
            Log.e(tag, "push() canPush = [" + channel.canPush() + "]");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        Log.d(tag, "push() called with: command = [" + eventName + "], node = [" + payload + "], callback = [" + callback + "]");
        try {
            Log.d(tag, "push() called with: = [" + payload.toString() + "]");
            // Replies arrive later through these handlers. "ok" calls onSuccess() without the
            // envelope, and "error" hands the transformed reply to onError.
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
            Log.e(tag, "push() called with: call ioException", io);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    protected String getIoErrorCode() {
        return "12001";
    }

    @Override
    protected String getErrorCode() {
        return "12000";
    }

    @Override
    public String getChannelApiVersion() {
        return "2.0";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }
}
