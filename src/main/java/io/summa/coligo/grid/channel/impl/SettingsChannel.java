/*
 * Keeps the locally stored user settings in step with the settings topic and publishes them to
 * internal observers. join() obtains a socket, creates the channel, binds handlers for the
 * "settings_list" and "no_diff" server events, then sends the join, whose "ok" reply only logs. A
 * settings list replaces stored settings by a delete followed by an insert, while a no-diff
 * message reads what is stored. Both then call the private notifyInternalObservers(), which may
 * publish JOINED and always publishes SETTINGS_STATE with the stored settings. Join, store and
 * routed errors go out as SettingsEvent.ERROR, while a missing socket gives ChannelEvent.ERROR.
 */
package io.summa.coligo.grid.channel.impl;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.base.CommonJoinParams;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelEvent;
import io.summa.coligo.grid.channel.ChannelListener;
import io.summa.coligo.grid.channel.GridChannel;
import io.summa.coligo.grid.channel.SettingsEvent;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.mapper.CommonJoinParamsMapper;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.phoenix.Socket;
import io.summa.coligo.grid.settings.SettingsMapper;
import io.summa.coligo.grid.settings.SettingsState;
import io.summa.coligo.grid.settings.SettingsStateProvider;
import io.summa.coligo.grid.settings.SettingsStateProviderCallback;

import java.io.IOException;

/**
 * The Settings Channel is used for retrieving a list of current settings of the user.
 */
public class SettingsChannel extends GridChannel {

    /**
     * Topic name returned by getName() and passed to socket.chan.
     */
    public static final String CHANNEL_NAME = "Summa.User.Api.Settings";

    /**
     * Event names used with channel.on; registerStateApi binds ON_SETTINGS_LIST and
     * ON_SETTINGS_NO_DIFF.
     */
    public static final String ON_SETTINGS_STATE = "settings_state";
    public static final String ON_SETTINGS_LIST = "settings_list";
    public static final String ON_SETTINGS_DIFF = "settings_diff";
    public static final String ON_SETTINGS_NO_DIFF = "no_diff";

    @Override
    public void onError(GridError error) {
        // Errors routed to this method are republished to internal observers as
        // SettingsEvent.ERROR carrying the same GridError.
        Log.d(tag, "onError() called with: error = [" + error + "]");
        notifyInternalObservers(SettingsEvent.ERROR, error);
    }

    @Override
    public void join() {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());

        final Socket socket = socketProvider.obtain();

        if (socket == null) {
            // Without a socket nothing is created or bound, and the error goes out as
            // ChannelEvent.ERROR rather than SettingsEvent.ERROR.
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        final CommonJoinParams params = new CommonJoinParams(getChannelApiVersion());

        try {
            // socket.chan sits inside the try, so an IllegalStateException from creating the
            // channel or binding handlers is also reported, with getIoErrorCode().
            channel = socket.chan(getName(), CommonJoinParamsMapper.MAP.toJson(params));

            // Handlers are bound before the join is sent, so a settings list or no-diff message
            // arriving right after the join reply already has a receiver.
            registerStateApi();

            channel.join()
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            // Success is only logged; JOINED is published later by
                            // notifyInternalObservers() once settings have been stored or read.
                            Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            notifyInternalObservers(SettingsEvent.ERROR, ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            Log.e(tag, "join exception: ", e);
            notifyInternalObservers(SettingsEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    private void registerStateApi() {

        channel.on(ON_SETTINGS_LIST, new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                Log.d(tag, "ON_SETTINGS_LIST called with: envelope = [" + envelope + "]");
                // The payload is mapped to a SettingsState before the delete starts, and the
                // insert callback uses that same object.
                final SettingsState state = SettingsMapper.MAP.fromJson(envelope.getPayload());

                // Replace the stored settings with the received list
                SettingsStateProvider.INSTANCE.deleteSettings(new SettingsStateProviderCallback() {
                    @Override
                    public void onSuccess(SettingsState result) {
                        // Insert runs only after the delete succeeds. If the delete fails, nothing
                        // is inserted and SettingsEvent.ERROR is published.
                        SettingsStateProvider.INSTANCE.insertSettings(state, new SettingsStateProviderCallback() {
                            @Override
                            public void onSuccess(SettingsState result) {
                                notifyInternalObservers();
                            }

                            @Override
                            public void onError() {
                                // An insert failure is thrown as IllegalStateException from the
                                // provider callback rather than published to observers.
                                throw new IllegalStateException("Failed to insert settings state");
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        Log.e(tag, "onError: failed to delete settings on settings list");
                        notifyInternalObservers(SettingsEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
                    }
                });
            }
        });

        channel.on(ON_SETTINGS_NO_DIFF, new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                // No new data arrives in this case; the stored settings are read and, on success,
                // published as they are.
                Log.d(tag, "ON_SETTINGS_NO_DIFF called with: envelope = [" + envelope + "]");
                SettingsStateProvider.INSTANCE.getSettings(new SettingsStateProviderCallback() {
                    @Override
                    public void onSuccess(SettingsState result) {
                        notifyInternalObservers();
                    }

                    @Override
                    public void onError() {
                        // A failed read is only logged, so observers get neither JOINED nor
                        // SETTINGS_STATE for this message.
                        Log.e(tag, "onError: failed to fetch settings on no diff");
                    }
                });
            }
        });
    }

    public SettingsState getSettingsState() {
        // Returns whatever SettingsStateProvider currently holds; the channel keeps no copy of its
        // own.
        return SettingsStateProvider.INSTANCE.getSettings();
    }

    /**
     * Handles a channel event by delegating to the base implementation.
     *
     * @param event    event type
     * @param listener registered listener instance
     * @param args     event arguments
     */
    @Override
    protected void handleEvent(ChannelEvent event, ChannelListener listener, Object[] args) {
        super.handleEvent(event, listener, args);
    }


    @Override
    public void push(String command, JsonNode node, final PushCallback callback) {
        // A missing channel or canPush() false fails the callback synchronously with
        // getErrorCode(), and nothing is sent.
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
            // node must be non-null: toString() here throws NullPointerException, which is not
            // caught.
            Log.d(tag, "push() called with: = [" + node.toString() + "]");
            channel.push(command, node)
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                            // The reply envelope is not passed on; success is reported with
                            // onSuccess() only.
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
        } catch (IOException e) {
            // Only a send failure reaches here, and it is reported with getIoErrorCode().
            Log.e(tag, "push() called with: call ioException", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    private void notifyInternalObservers() {
        // The dependency is looked up by class and cast. Example: any non-null state other than
        // CONNECTED gives JOINED then SETTINGS_STATE, while CONNECTED or null gives SETTINGS_STATE
        // alone.
        ConnectionManager.ConnState targetState = (ConnectionManager.ConnState) getDependency(ConnectionManager.ConnState.class);
        if (targetState != null && targetState != ConnectionManager.ConnState.CONNECTED) {
            notifyInternalObservers(SettingsEvent.JOINED);
        }
        // Published on every call, carrying getSettingsState() read after the store step has
        // finished.
        notifyInternalObservers(SettingsEvent.SETTINGS_STATE, getSettingsState());
    }


    @Override
    public String getChannelApiVersion() {
        return "1.0";
    }

    @Override
    protected String getErrorCode() {
        return "10200";
    }

    @Override
    protected String getIoErrorCode() {
        return "10201";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }
}
