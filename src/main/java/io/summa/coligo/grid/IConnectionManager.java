/*
 * Public contract for connecting the Grid by credentials or token, tracking connection state and
 * heartbeat, and reaching the logged-in user's settings and external tokens.
 */
package io.summa.coligo.grid;

import io.summa.coligo.grid.auth.AuthListener;
import io.summa.coligo.grid.auth.TokenCallback;
import io.summa.coligo.grid.base.Callback;
import io.summa.coligo.grid.settings.SettingsState;

public interface IConnectionManager {

    void reconnect();

    void unsubscribe(AuthListener authListener);

    void startHeartBeat();

    void stopHeartBeat();

    void setDisconnected();

    void getLastLoggedUsername(GetUsernameCallback callback);

    void subscribe(AuthListener authListener);

    ConnectionManager.ConnState getConnectionState();

    void connectWithToken(String token, String appName, String appVersion);

    void connect(String username, String password, String appName, String appVersion);

    /**
     * MeetingsManager appends the token from this callback to build the host meeting URL.
     */
    void generateExternalToken(TokenCallback callback);

    void disconnect(Callback callback);

    boolean isConnected();

    boolean isOfflineMode();

    SettingsState getUserSettings();
}
