/*
 * Manages the channel on topic Summa.Switch.Api.Sopho. It joins when the current settings have a
 * softphone endpoint and a Sopho account, and leaves when Sopho is disabled. The enable and
 * disable callbacks drive join() and leave(). join() builds its parameters from the
 * SettingsStateProvider settings, opens the channel on the socket from socketProvider, and reports
 * JOINED or ERROR to internal observers. push() and leave() later read the channel field that
 * join() sets. push() hands each command to the executor, so the channel checks and the send run
 * off the caller's thread and results come back only through the PushCallback.
 */
package io.summa.coligo.grid.channel.impl;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.AnalyticsHelper;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.call.SophoEnableListener;
import io.summa.coligo.grid.channel.ChannelEvent;
import io.summa.coligo.grid.channel.GridChannel;
import io.summa.coligo.grid.channel.SettingsListener;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.mapper.SophoJoinParamsMapper;
import io.summa.coligo.grid.model.SophoJoinParams;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.phoenix.Socket;
import io.summa.coligo.grid.settings.SettingsState;
import io.summa.coligo.grid.settings.SettingsStateProvider;

import java.io.IOException;

public class SophoChannel extends GridChannel implements SettingsListener, SophoEnableListener {

    /**
     * Topic name passed to socket.chan through getName() when the channel is opened.
     */
    public static final String CHANNEL_NAME = "Summa.Switch.Api.Sopho";

    @Override
    public void onSettingsReceived(SettingsState settingsState) {
        // Only logs here: a settings change does not join or leave by itself; that happens through
        // onSophoEnable, onSophoDisable or an explicit join().
        Log.d(tag,"onSettingsReceived() called with: settingsState = [" + settingsState + "]");
    }

    @Override
    public String getChannelApiVersion() {
        // Passed to SophoJoinParamsMapper together with the settings, both in join and in
        // getSophoJoinParams.
        return "1.0";
    }

    @Override
    protected String getErrorCode() {
        // Reported when no socket is available, or when a push finds the channel missing or unable
        // to push; I/O failures use 10301 instead.
        return "10300";
    }

    @Override
    protected String getIoErrorCode() {
        return "10301";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    public SophoJoinParams getSophoJoinParams() {
        // Reads the settings again on each call and maps them with this channel's API version. It
        // does none of the checks that join() does, so null settings go straight to the mapper.
        return SophoJoinParamsMapper.mapSettingsToParams(SettingsStateProvider.INSTANCE.getSettings(), getChannelApiVersion());
    }

    @Override
    public void join() {
        SettingsState settings = SettingsStateProvider.INSTANCE.getSettings();
        // All three must hold to join: the settings are present, the softphone endpoint value is
        // non-empty, and there is an account with Sopho. Otherwise observers get CHANNEL_ERROR
        // with code 11801 and no socket is obtained.
        if (settings != null && settings.getValue(SettingsState.SOFTPHONE_ENDPOINT) != null && !TextUtils.isEmpty(settings.getValue(SettingsState.SOFTPHONE_ENDPOINT)) && settings.hasAccountWithSopho()) {
            join(settings);
        } else {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, "11801"));
        }
    }

    private void join(SettingsState settings) {

        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());

        // Parameters are mapped before the socket check, from the same settings object that join()
        // has just validated.
        final SophoJoinParams params = SophoJoinParamsMapper.mapSettingsToParams(settings, getChannelApiVersion());

        final Socket socket = socketProvider.obtain();
        // Without a socket no channel is created, so the channel field keeps whatever it held
        // before.
        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        // Replaces any earlier channel reference; push and leave use this new channel from here
        // on.
        channel = socket.chan(getName(), SophoJoinParamsMapper.mapParamsToJsonNode(params));

        try {
            // The ok and error handlers are attached to the result of channel.join(). On ok,
            // JOINED is reported and then the reply envelope goes to AnalyticsHelper. On error,
            // the server envelope becomes a GridError through ErrorBuilder.transform.
            channel.join().receive("ok", new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {

                    Log.d(tag, "onMessage() called with: envelope = [" + envelope.toString() + "]");
                    notifyInternalObservers(ChannelEvent.JOINED);

                    AnalyticsHelper.performCallMetricOnSophoJoin(envelope);
                }
            }).receive("error", new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    Log.d(tag, "onMessage: join error " + envelope.toString());
                    notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                }
            });
        } catch (IOException | IllegalStateException ioException) {
            // A failure while sending the join, whether I/O or an illegal channel state, is
            // reported as CHANNEL_ERROR with the I/O code 10301 instead of a server reply.
            Log.d(tag, "register: join io exception", ioException);
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    /**
     * Sends phx_leave only if a channel exists and can push. Either way, observers then always get
     * an ERROR event: code 11802 when settings are missing or still hold a Sopho account, 11801
     * otherwise. push() only queues work on the executor, so this notification goes out without
     * waiting for the leave reply.
     */
    private void leave() {
        if (channel != null && channel.canPush()) {
            push("phx_leave", null, new PushCallback() {
                @Override
                public void onSuccess() {
                    Log.d(tag, "onSuccess: [ LEAVE ]");
                }

                @Override
                public void onError(GridError gridError) {
                    Log.e(tag, "onError: [ LEAVE ] " + gridError.getErrorMessage());
                }
            });
        }

        SettingsState settings = SettingsStateProvider.INSTANCE.getSettings();
        if (settings == null || settings.hasAccountWithSopho()) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, "11802"));
        } else {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, "11801"));
        }
    }

    /**
     * Returns at once; the queued runnable does the null and canPush checks when it runs, so the
     * channel may have changed since the call. A missing or non-pushable channel gives onError
     * with 10300, an IOException gives 10301, and the server's ok or error reply maps to onSuccess
     * or to a transformed GridError.
     */
    @Override
    public void push(final String s, final JsonNode node, final PushCallback callback) {
        Log.v(tag, "We are about to channel [ PUSH ]: " + this);
        executor.execute(new Runnable() {
            @Override
            public void run() {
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

                Log.d(tag, "push() called with: command = [" + s + "], node = [" + node + "], callback = [" + callback + "]");
                try {
                    // The payload may be null, as with the phx_leave sent from leave(), so it is
                    // logged only when present.
                    if (node != null) {
                        Log.d(tag, "push() called with: = [" + node.toString() + "]");
                    }
                    channel.push(s, node).receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                            callback.onSuccess();
                        }
                    }).receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                            callback.onError(ErrorBuilder.transform(envelope));
                        }
                    });
                } catch (IOException ioException) {
                    Log.e(tag, "push() called with: call ioException", ioException);
                    callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
                }
            }
        });
    }

    /**
     * Enabling runs the full join() with its settings checks, so enabling without an endpoint ends
     * in error 11801.
     */
    @Override
    public void onSophoEnable() {
        join();
    }

    /**
     * Disabling goes through leave(), which always ends with an ERROR event to observers.
     */
    @Override
    public void onSophoDisable() {
        leave();
    }

    /**
     * The job title and presence callbacks are not used by this channel and do nothing.
     */
    @Override
    public void onJobTitleUpdated(String newJobTitle) {
        // empty
    }

    @Override
    public void onJobTitleUpdateError(String newJobTitle) {
        // empty
    }

    @Override
    public void onPresenceUpdated(boolean hidden) {
        // empty
    }

    @Override
    public void onPresenceUpdateError(boolean shown) {
        // empty
    }
}
