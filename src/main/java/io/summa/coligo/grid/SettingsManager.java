/*
 * Applies settings diffs pushed by the server to the stored settings state, and sends presence and
 * job-title updates to the server. For a settings_diff message, it reads the current SettingsState
 * from SettingsStateProvider, parses the payload with Gson into a SettingsDiffOperation, applies
 * it through SettingsMapper and writes the state back. Only after a successful write are both
 * public and internal subscribers notified. setPresenceState and setJobTitle push settings_update
 * on the settings channel and report success or failure to public subscribers only. Dispatch to
 * listeners compares the codes returned by ChannelEvent.getEvent.
 */
package io.summa.coligo.grid;

import android.util.Log;

import com.google.gson.Gson;

import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelEvent;
import io.summa.coligo.grid.channel.SettingsEvent;
import io.summa.coligo.grid.channel.SettingsListener;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.settings.ISettingsManager;
import io.summa.coligo.grid.settings.SettingsDiffOperation;
import io.summa.coligo.grid.settings.SettingsMapper;
import io.summa.coligo.grid.settings.SettingsPresenceMapper;
import io.summa.coligo.grid.settings.SettingsState;
import io.summa.coligo.grid.settings.SettingsStateProvider;
import io.summa.coligo.grid.settings.SettingsStateProviderCallback;

import java.util.HashMap;
import java.util.Map;

public class SettingsManager extends GridConnectedManager<SettingsListener, ChannelEvent>
        implements ISettingsManager {

    /**
     * Log tag, which is the simple class name.
     */
    private String tag = SettingsManager.class.getSimpleName();

    /**
     * A single Gson instance, reused for every diff message.
     */
    private final Gson gson = new Gson();

    private IMessageCallback mSettingsDiff = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(tag, "ON_SETTINGS_DIFF called with: envelope = [" + envelope + "]");
            SettingsStateProviderCallback callback = new SettingsStateProviderCallback() {
                @Override
                public void onSuccess(SettingsState appSettings) {
                    // The payload's string form is parsed as JSON into the diff operation only
                    // after the current state has been read.
                    SettingsDiffOperation operation = gson.fromJson(
                            envelope.getPayload().toString(), SettingsDiffOperation.class);
                    // When the operation reports failure, nothing is stored and no listener is
                    // notified, so the state held by the provider stays as it was.
                    boolean success = SettingsMapper.MAP.performSettingsDiffOperation(operation, appSettings);
                    if (success) {
                        SettingsStateProvider.INSTANCE.updateSettings(
                                appSettings,
                                new SettingsStateProviderCallback() {
                                    @Override
                                    public void onSuccess(SettingsState appSettings) {
                                        // Both lists receive the state handed back by
                                        // updateSettings, in order: public subscribers first, then
                                        // internal ones.
                                        notifyObservers(SettingsEvent.SETTINGS_STATE, appSettings);
                                        notifyInternalObservers(SettingsEvent.SETTINGS_STATE, appSettings);
                                    }

                                    @Override
                                    public void onError() {
                                        // A failed write is raised as an IllegalStateException
                                        // instead of being logged like the other failures.
                                        throw new IllegalStateException("Failed to update settings state");
                                    }
                                }
                        );
                    } else {
                        Log.w(tag, "Diff operation unsuccessful");
                    }
                }

                @Override
                public void onError() {
                    // If the current state cannot be read, the diff is dropped and never retried.
                    Log.w(tag, "Failed to read settings state, settings diff not applied");
                }
            };
            SettingsStateProvider.INSTANCE.getSettings(callback);
        }
    };

    @Override
    public void setPresenceState(final boolean hidden) {
        // Maps the flag to one of the two SettingsState constants: true becomes PRESENCE_HIDDEN
        // and false becomes PRESENCE_SHOWN.
        String presenceState = hidden ? SettingsState.PRESENCE_HIDDEN : SettingsState.PRESENCE_SHOWN;
        grid.getSettingsChannelInternal().push("settings_update", SettingsPresenceMapper.mapPresenceState(presenceState), new PushCallback() {
            @Override
            public void onSuccess() {
                notifyObservers(SettingsEvent.PRESENCE_UPDATED, hidden);
            }

            @Override
            public void onError(GridError error) {
                Log.w(tag, "onError: " + error.toString());
                // On failure, listeners get the opposite of the requested flag. For example, a
                // failed hide (true) reports false.
                notifyObservers(SettingsEvent.PRESENCE_UPDATE_ERROR, !hidden);
            }
        });

    }

    @Override
    public void setJobTitle(final String jobTitle) {
        grid.getSettingsChannelInternal().push("settings_update", SettingsPresenceMapper.mapJobTitle(jobTitle), new PushCallback() {
            @Override
            public void onSuccess() {
                notifyObservers(SettingsEvent.JOB_TITLE_UPDATED, jobTitle);
            }

            @Override
            public void onError(GridError error) {
                Log.w(tag, "onError: " + error.toString());
                // Listeners get the error message text instead of the title that was requested.
                notifyObservers(SettingsEvent.JOB_TITLE_UPDATE_ERROR, error.getErrorMessage());
            }
        });
    }

    @Override
    protected void notifyObservers(final ChannelEvent event, final Object... data) {
        for (final SettingsListener listener : mSubscriberList) {
            // Each check is separate and compares codes with ==. data[0] must match the event:
            // Boolean for the presence events, SettingsState for SETTINGS_STATE and String for the
            // job-title events.
            if (event.getEvent() == SettingsEvent.PRESENCE_UPDATED.getEvent()) {
                listener.onPresenceUpdated((Boolean) data[0]);
            }
            if (event.getEvent() == SettingsEvent.PRESENCE_UPDATE_ERROR.getEvent()) {
                listener.onPresenceUpdateError((Boolean) data[0]);
            }
            if (event.getEvent() == SettingsEvent.SETTINGS_STATE.getEvent()) {
                listener.onSettingsReceived((SettingsState) data[0]);
            }
            if (event.getEvent() == SettingsEvent.JOB_TITLE_UPDATED.getEvent()) {
                listener.onJobTitleUpdated((String) data[0]);
            }
            if (event.getEvent() == SettingsEvent.JOB_TITLE_UPDATE_ERROR.getEvent()) {
                listener.onJobTitleUpdateError((String) data[0]);
            }
        }
    }

    @Override
    protected void notifyInternalObservers(final ChannelEvent event, final Object... data) {
        // Same checks for the internal list. In this class only the settings_diff path calls it.
        for (final SettingsListener listener : mSubscriberInternalList) {
            if (event.getEvent() == SettingsEvent.PRESENCE_UPDATED.getEvent()) {
                listener.onPresenceUpdated((Boolean) data[0]);
            }
            if (event.getEvent() == SettingsEvent.PRESENCE_UPDATE_ERROR.getEvent()) {
                listener.onPresenceUpdateError((Boolean) data[0]);
            }
            if (event.getEvent() == SettingsEvent.SETTINGS_STATE.getEvent()) {
                listener.onSettingsReceived((SettingsState) data[0]);
            }
            if (event.getEvent() == SettingsEvent.JOB_TITLE_UPDATED.getEvent()) {
                listener.onJobTitleUpdated((String) data[0]);
            }
            if (event.getEvent() == SettingsEvent.JOB_TITLE_UPDATE_ERROR.getEvent()) {
                listener.onJobTitleUpdateError((String) data[0]);
            }
        }
    }

    /**
     * Only settings_diff is handled. It maps to the single mSettingsDiff callback.
     */
    Map<String, IMessageCallback> getListenerMap() {
        Map<String, IMessageCallback> listenerMap = new HashMap<>();
        listenerMap.put("settings_diff", mSettingsDiff);
        return listenerMap;
    }
}
