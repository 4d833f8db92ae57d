package io.summa.coligo.grid;

import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.auth.TokenCallback;
import io.summa.coligo.grid.channel.ChannelStackListener;
import io.summa.coligo.grid.configuration.Endpoint;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.meetings.GetMeetingUrlCallback;
import io.summa.coligo.grid.meetings.IMeetingsManager;
import io.summa.coligo.grid.meetings.MeetingsListener;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.settings.SettingsState;

/**
 * Builds meeting URLs from one Endpoint. The notify methods are empty and MeetingsEvent has no
 * constants, so listeners are never called from here.
 */
public class MeetingsManager extends GridConnectedManager<MeetingsListener, MeetingsManager.MeetingsEvent> implements IMeetingsManager, ChannelStackListener {

    private final String TAG = MeetingsManager.class.getSimpleName();
    private final String SUFFIX_TOKEN_HOLDER = "?token=%s";
    private final Endpoint endpoint;
    /**
     * Null until onJoin finds a conference code.
     */
    private String meetingId;

    MeetingsManager(final Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    //region ChannelStackListener implementation
    @Override
    public void onError(GridError error) {
        Log.e(TAG, "onError: ");
    }

    @Override
    public void onJoin(Envelope envelope) {
        Log.d(TAG, "onJoin() called with: envelope = [" + envelope + "]");
        // The expected shape is payload.response.conference_list[0].code. If any part is missing,
        // meetingId keeps its previous value.
        JsonNode payload = envelope.getPayload();
        String key = "response";
        JsonNode response = payload.get(key);
        if (response != null) {
            key = "conference_list";
            JsonNode conference = response.get(key);
            if (conference != null && conference.size() > 0) {
                JsonNode code = conference.get(0).get("code");
                if (code != null) {
                    // Only the first conference in the list is used.
                    meetingId = code.asText();
                }
            }
        }
    }

    //endregion

    //region IMeetingsManager implementation
    @Override
    public String getJoinMeetingUrl(final String roomURL) {
        // The room URL is returned unchanged when there is no connection manager, no settings or
        // no display name. Otherwise the encoded name is appended as a userName query parameter,
        // after '&' if the URL already has a query, so room U with name Ann gives U?userName=Ann.
        String userNameReplacement = roomURL;
        final IConnectionManager connectionManager = grid.getConnectionManager();
        SettingsState settingsStates = null;
        if (connectionManager != null) {
            settingsStates = connectionManager.getUserSettings();
            if (settingsStates != null) {
                String userName = settingsStates.getValue(SettingsState.DISPLAY_NAME);
                if (userName != null) {
                    userNameReplacement = userNameReplacement.concat(String.format("%suserName=%s",
                            userNameReplacement.contains("?") ? "&" : "?", Uri.encode(userName)));
                }
            }
        }
        return userNameReplacement;
    }

    @Override
    public void getHostMeetingUrl(final GetMeetingUrlCallback callback) {
        final IConnectionManager connectionManager = grid.getConnectionManager();

        connectionManager.generateExternalToken(new TokenCallback() {
            @Override
            public void onSuccess(String token) {
                Log.d(TAG, "onSuccess token received");
                // With endpoint URL U and token T, the result is U?token=T.
                final String tokenReplacement = String.format(SUFFIX_TOKEN_HOLDER, token);

                final String roomUrl = endpoint.getUrl().concat(tokenReplacement);
                callback.onGetMeetingURLSuccess(roomUrl);
            }

            @Override
            public void onError(String error) {
                // The error text is discarded, and the callback always receives null.
                callback.onError(null);
            }
        });
    }

    /**
     * Contact url exclude external token.
     */
    @Override
    public String getInviteMeetingUrl() {
        // Before any join sets meetingId, String.format renders it as "null", giving U +
        // "meeting/null".
        return endpoint.getUrl().concat(String.format("meeting/%s", meetingId));
    }

    /**
     * Check if meeting room URL belongs to the same allowed anchor as the
     * logged user and if meeting id is in the URL path.
     *
     * @param meetingRoomURL url to be validate as meeting.
     * @return if provided url belongs to logged user and contains meeting id.
     */
    @Override
    public boolean isMeetingRoomOwner(final String meetingRoomURL) {
        // Both checks match a substring anywhere in the URL. While meetingId is null, the result
        // is false.
        return meetingId != null && meetingRoomURL.contains(endpoint.getUrl()) && meetingRoomURL.contains(meetingId);
    }
    //endregion

    //region IManager API
    @Override
    protected void notifyObservers(final MeetingsEvent event, final Object... params) {
    }

    @Override
    protected void notifyInternalObservers(final MeetingsEvent event, final Object... params) {
    }

    enum MeetingsEvent {
    }
    //endregion
}
