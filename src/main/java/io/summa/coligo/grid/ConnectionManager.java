/*
 * Drives the grid login lifecycle. connect, connectWithToken and reconnect check their input and
 * the stored AuthModel on a single-thread executor, then hand credentials to the Phoenix socket.
 * The channel stack answers through onJoin or onError. onJoin marks the state CONNECTED, stores
 * the model and sets the logged-in preference; registerGridController and reconnect later read
 * that preference to choose between NOT_LOGGED_IN and DISCONNECTED. handleError maps error codes
 * to the offline-mode flag and then emits state changes to public and internal subscribers
 * separately, and the internal path also starts and stops the heartbeat.
 */
package io.summa.coligo.grid;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.auth.AuthListener;
import io.summa.coligo.grid.auth.AuthModel;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.auth.AuthModelProviderCallback;
import io.summa.coligo.grid.auth.TokenCallback;
import io.summa.coligo.grid.base.Callback;
import io.summa.coligo.grid.base.EnvelopeCallback;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.callhistory.CallLogHelper;
import io.summa.coligo.grid.callhistory.CallLogProvider;
import io.summa.coligo.grid.channel.ChannelStackListener;
import io.summa.coligo.grid.chat.client.ChatMessageProvider;
import io.summa.coligo.grid.chatroom.ChatRoomProvider;
import io.summa.coligo.grid.diff.DiffVersionProvider;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.helper.SharedPreferencesManagerImpl;
import io.summa.coligo.grid.helper.UUIDHelper;
import io.summa.coligo.grid.helper.JodaTimeHelper;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phonebook.PhonebookProvider;
import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.settings.SettingsState;

import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionManager
        extends GridConnectedManager<AuthListener, ConnectionManager.ConnState>
        implements IConnectionManager, ChannelStackListener {

    /**
     * Connection states reported to AuthListener subscribers. CONNECTING and CONNECTED make
     * connect, connectWithToken and reconnect skip a new attempt. NOT_LOGGED_IN also makes
     * reconnect() return early.
     */
    public enum ConnState {
        NOT_LOGGED_IN,
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        ERROR
    }

    /**
     * Model of the current attempt, set by connect, connectWithToken and reconnect on the executor
     * thread. onJoin reads it to store the model, and handleError reads it to clear its token.
     */
    private AuthModel authModel;
    /**
     * Written only through setState, but read without the lock by getConnectionState and inside
     * the executor tasks.
     */
    private ConnState state;
    /**
     * Atomic because executor tasks and the logout callback write it, while isOfflineMode() may
     * read it from any caller.
     */
    private final AtomicBoolean isOfflineMode = new AtomicBoolean(false);
    private final String tag = ConnectionManager.class.getSimpleName();
    /**
     * One worker thread, so connect, reconnect, error handling, logout and username lookups run
     * one at a time in submission order. The state checks inside each task rely on that serial
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    ConnectionManager() {
    }

    @Override
    public void registerGridController(Grid grid) throws GeneralSecurityException {
        super.registerGridController(grid);

        // A true logged-in flag left from an earlier session starts the manager in DISCONNECTED,
        // so reconnect() may try again. Otherwise it starts in NOT_LOGGED_IN, which reconnect()
        // refuses. setState alone notifies no one.
        if (this.grid.getSharedPreferencesManagerInternal().getBooleanSharedPreference(
                SharedPreferencesManagerImpl.PREF_USER_LOGGED_IN, false)) {
            setState(ConnState.DISCONNECTED);
        } else {
            setState(ConnState.NOT_LOGGED_IN);
        }
    }

    @Override
    public void onError(GridError error) {
        handleError(error);
    }

    /**
     * Called when the channel join succeeds. Internal observers are notified before public ones,
     * so the heartbeat starts before subscribers hear onConnected. The captured model is updated
     * in storage when it equals the active stored model and added otherwise. The logged-in flag is
     * then set; this may happen before the asynchronous storage callback runs.
     */
    @Override
    public void onJoin(Envelope message) {

        ConnState state = setState(ConnState.CONNECTED);
        notifyInternalObservers(state);
        notifyObservers(state);

        // Copied to a local so the asynchronous callback works on the model of this join, even if
        // a later connect replaces the field.
        final AuthModel tempModel = authModel;

        if (tempModel != null) {
            AuthModelProvider.INSTANCE.getActiveModel(new AuthModelProviderCallback() {
                @Override
                public void onSuccess(AuthModel authModelFromDb) {
                    if (Objects.equals(authModelFromDb, tempModel)) {
                        AuthModelProvider.INSTANCE.updateModel(tempModel);
                    } else {
                        AuthModelProvider.INSTANCE.addModel(tempModel);
                    }
                }

                @Override
                public void onFailure() {
                    Log.e(tag, "onFailure: fetching auth model from db");
                }
            });
        } else {
            Log.e(tag, "onJoin: auth model null");
        }

        try {
            grid.getSharedPreferencesManagerInternal().setSharedPreference(SharedPreferencesManagerImpl.PREF_USER_LOGGED_IN, true);
        } catch (GeneralSecurityException e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Runs on the executor so error handling is ordered with the connect and reconnect tasks.
     * Codes 10401 and 12100 end in DISCONNECTED without an ERROR event. Code YFZ01007 clears the
     * token and reconnects. Otherwise the offline mode is chosen from the code and the message,
     * and subscribers get ERROR carrying the error, followed by DISCONNECTED.
     */
    private void handleError(final GridError error) {

        executor.execute(new Runnable() {
            @Override
            public void run() {

                Log.d(tag, "handleError: " + error.getErrorMessage());

                logGridError(error);

                if (Objects.equals(error.getErrorCode(), "10401") ||
                        Objects.equals(error.getErrorCode(), "12100")) {
                    ConnState state = setState(ConnState.DISCONNECTED);
                    notifyObservers(state);
                    notifyInternalObservers(state);
                    return;
                }

                // With no stored active model, offline mode is cleared and the code checks below
                // are skipped before the error is reported.
                if (AuthModelProvider.INSTANCE.fetchActiveModel() == null) {
                    isOfflineMode.set(false);
                } else {

                    if (Objects.equals(error.getErrorCode(), "YFZ01006")) {
                        isOfflineMode.set(false);
                    } else if (Objects.equals(error.getErrorCode(), "YFZ01007")) {
                        // Clears the stored token so the next reconnect() falls back to username
                        // and password. No ERROR or DISCONNECTED is sent on this path. The state is
                        // set to DISCONNECTED so reconnect() does not skip the new attempt.
                        authModel.clearToken();
                        AuthModelProvider.INSTANCE.updateModel(authModel);
                        setState(ConnState.DISCONNECTED);

                        reconnect();
                        return;
                    }

                    boolean userLoggedIn = false;

                    try {
                        userLoggedIn = !grid.getSharedPreferencesManagerInternal().getBooleanSharedPreference(SharedPreferencesManagerImpl.PREF_USER_LOGGED_IN, false);
                    } catch (GeneralSecurityException e) {
                        Log.e(tag, e.getMessage(), e);
                    }

                    // Within this branch, offline mode is turned on for code 10500, or when the
                    // message is null or contains "failed to connect" in any case. For example,
                    // the message "Failed To Connect: timeout" is rewritten to "Failed to
                    // connect." and sets offline mode.
                    if (userLoggedIn) {
                        isOfflineMode.set(false);
                    } else if (Objects.equals(error.getErrorCode(), "10500")) {
                        isOfflineMode.set(true);
                    } else if (error.getErrorMessage() == null || error.getErrorMessage().toLowerCase().contains("failed to connect")) {
                        formatGridError(error);
                        isOfflineMode.set(true);
                    } else {
                        isOfflineMode.set(false);
                    }
                }
                // ERROR is set and emitted before DISCONNECTED so listeners see the error first.
                // The closing DISCONNECTED on the internal path stops the heartbeat.
                ConnState state = ConnectionManager.this.setState(ConnState.ERROR);
                notifyObservers(state, error);
                notifyInternalObservers(state, error);

                state = ConnectionManager.this.setState(ConnState.DISCONNECTED);
                notifyObservers(state);
                notifyInternalObservers(state);
            }
        });
    }

    /**
     * The synchronized method only queues the work. The task rejects an empty username or password
     * with error 10601 and ignores the call while CONNECTING or CONNECTED. It reuses the stored
     * model only when all four values match after trimming; any mismatch clears the previous
     * account's local stores before a new model is built.
     */
    @Override
    synchronized public void connect(final String username, final String password, final String appName, final String appVersion) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {

                    if (state == ConnState.CONNECTED || state == ConnState.CONNECTING) {
                        return;
                    }

                    Log.d(tag, "Connecting...");
                    // Only public observers hear CONNECTING here; internal observers are not told.
                    notifyObservers(setState(ConnState.CONNECTING));

                    isOfflineMode.set(false);

                    AuthModel authModel = AuthModelProvider.INSTANCE.fetchActiveModel();
                    try {
                        // For example, a stored model for user "ann" matches a login given as "
                        // ann " after trimming and keeps the stored data, while a changed app
                        // version alone forces a wipe.
                        if (authModel == null
                                || !authModel.getUsername().equals(username.trim())
                                || !authModel.getPassword().equals(password.trim())
                                || !authModel.getAppName().equals(appName.trim())
                                || !authModel.getAppVersion().equals(appVersion.trim())) {
                            wipeData();
                            authModel = initAuthModel(username, password, appName, appVersion);
                        }
                    } catch (GeneralSecurityException e) {
                        Log.e(tag, e.getMessage(), e);
                        ConnectionManager.this.handleError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10601"));
                        return;
                    }

                    // Kept in the field so onJoin can store it once the socket joins.
                    ConnectionManager.this.authModel = authModel;

                    grid.getPhoenixSocketInternal().connectWithUsernameAndPassword(grid.getMainEndpoint(), username, password,
                            appName, appVersion, authModel.getDeviceId());

                } else {
                    ConnectionManager.this.handleError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10601"));
                }
            }
        });
    }

    @Override
    synchronized public void connectWithToken(final String token, final String appName, final String appVersion) {
        executor.execute(new Runnable() {
            @Override
            public void run() {

                if (TextUtils.isEmpty(token)) {
                    ConnectionManager.this.handleError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10604"));
                    return;
                }

                if (state == ConnState.CONNECTED || state == ConnState.CONNECTING) {
                    return;
                }

                Log.d(tag, "Connecting...");
                notifyObservers(setState(ConnState.CONNECTING));

                isOfflineMode.set(false);

                AuthModel authModel = AuthModelProvider.INSTANCE.fetchActiveModel();

                if (authModel != null) {
                    ConnectionManager.this.authModel = authModel;
                } else {
                    try {
                        authModel = initAuthModelWithToken(token, appName, appVersion);
                        ConnectionManager.this.authModel = authModel;
                    } catch (GeneralSecurityException e) {
                        Log.e(tag, e.getMessage(), e);
                        ConnectionManager.this.handleError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10601"));
                        return;
                    }
                }

                grid.getPhoenixSocketInternal().connectWithToken(grid.getMainEndpoint(), token, appName, appVersion,
                        authModel.getDeviceId());
            }
        });
    }

    /**
     * Clears the local data of the previous account: call log helper, roster, phonebook, chat
     * rooms, call log, diff versions, the stored auth model and chat messages. It also resets
     * shared preferences. connect calls it when credentials change, and reconnect calls it when
     * the endpoint changes or the credentials cannot be read.
     */
    private void wipeData() {

        CallLogHelper.getInstance().reset();
        RosterProvider.INSTANCE.delete(null);
        PhonebookProvider.INSTANCE.delete(null);
        ChatRoomProvider.INSTANCE.delete(null);
        CallLogProvider.INSTANCE.delete(null);
        DiffVersionProvider.INSTANCE.deleteVersions();
        AuthModelProvider.INSTANCE.deleteModel();
        ChatMessageProvider.INSTANCE.deleteAllChatMessages();
        grid.getSharedPreferencesManagerInternal().resetSharedPreferences();
    }

    @Override

    synchronized public void disconnect(final Callback callback) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                performLogout(callback);
            }
        });
    }

    /**
     * Sends an empty logout push on the auth channel. Only on success is the local session torn
     * down: the logged-in flag is cleared, offline mode is turned off, the state becomes
     * NOT_LOGGED_IN so reconnect() does nothing, the socket is closed and the unique id is
     * cleared. No observer hears NOT_LOGGED_IN. On failure the state and socket stay as they are
     * and only callback.onError runs.
     */
    private void performLogout(final Callback callback) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode json = mapper.createObjectNode();

        grid.getAuthChannelInternal().push("logout", json, new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(tag, "Auth channel logged out SUCCESS");
                try {
                    grid.getSharedPreferencesManagerInternal().setSharedPreference(SharedPreferencesManagerImpl.PREF_USER_LOGGED_IN, false);
                } catch (GeneralSecurityException e) {
                    Log.e(tag, e.getMessage(), e);
                }
                isOfflineMode.set(false);

                setState(ConnState.NOT_LOGGED_IN);
                grid.getPhoenixSocketInternal().disconnect();
                UUIDHelper.clearUniqueIdentifier();
                callback.onSuccess();
            }

            @Override
            public void onError(GridError error) {
                Log.v(tag, "Auth channel NOT logged out");
                callback.onError();
            }
        });
    }


    /**
     * Runs on the caller's thread, not on the executor. The token is read from
     * payload.response.token of the reply envelope. Both error overloads forward a message to the
     * callback: either the GridError's message or the envelope's text.
     */
    @Override
    public void generateExternalToken(final TokenCallback callback) {

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode json = mapper.createObjectNode();

        grid.getAuthChannelInternal().push("generate_external_token", json,
                new EnvelopeCallback() {
                    @Override
                    public void onError(GridError error) {
                        Log.v(tag, "Auth channel generateExternalToken onError - " + error.getErrorMessage());
                        callback.onError(error.getErrorMessage());
                    }

                    @Override
                    public void onSuccess(Envelope message) {

                        Log.v(tag, "Auth channel generateExternalToken SUCCESS - " + message.toString());
                        String token = message.getPayload()
                                .get("response")
                                .get("token")
                                .asText();
                        callback.onSuccess(token);
                    }

                    @Override
                    public void onError(Envelope envelope) {
                        super.onError(envelope);
                        Log.v(tag, "Auth channel generateExternalToken onError - " + envelope.toString());
                        callback.onError(envelope.toString());
                    }
                }
        );
    }

    @Override
    public boolean isConnected() {
        // Asks the socket directly rather than the state field, so the result can disagree with
        // getConnectionState().
        boolean isConnected = grid.getPhoenixSocketInternal().isConnected();
        if (isConnected) {
            Log.v(tag, "Connected: true");
        } else {
            Log.w(tag, "Connected: false");
        }
        return isConnected;
    }

    @Override
    public boolean isOfflineMode() {
        return isOfflineMode.get();
    }

    /**
     * Reads the stored model on the executor, and the callback runs on that worker thread. The
     * callback is never called when no model exists or when a GeneralSecurityException or
     * IllegalStateException occurs.
     */
    @Override
    public void getLastLoggedUsername(final GetUsernameCallback callback) {

        Log.w(tag, "We are about to obtain auth. information");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AuthModel authModel = AuthModelProvider.INSTANCE.fetchActiveModel();

                    if (authModel != null) {
                        try {
                            String username = authModel.getUsername();

                            callback.onGetUsername(username);
                        } catch (GeneralSecurityException e) {
                            Log.e(tag, e.getMessage(), e);
                        }
                    } else {
                        Log.w(tag, "No auth. model obtained");
                    }
                } catch (IllegalStateException e) {
                    Log.e(tag, e.getMessage());
                }
            }
        });

    }

    @Override
    public SettingsState getUserSettings() {
        return grid.getSettingsChannelInternal().getSettingsState();
    }

    /**
     * Unsynchronized read, so a caller may see a value that a queued task is about to change.
     */
    @Override
    public ConnState getConnectionState() {
        return state;
    }

    /**
     * Guards run in two stages. On the caller's thread, NOT_LOGGED_IN, CONNECTING and CONNECTED
     * are rejected and the logged-in flag is required. The queued task then checks CONNECTING and
     * CONNECTED again, because an earlier queued task may have changed the state. After that it
     * requires a stored active model for the same endpoint and prefers the stored token over
     * username and password.
     */
    @Override
    synchronized public void reconnect() {
        Log.d(tag, "reconnect() called");

        if (getConnectionState() == ConnState.NOT_LOGGED_IN
                || getConnectionState() == ConnState.CONNECTING
                || getConnectionState() == ConnState.CONNECTED) {
            Log.d(tag, "reconnect() already called");
            return;
        }

        // A missing flag, or a failure reading it, demotes the state to NOT_LOGGED_IN. Later
        // reconnect() calls then return at the first guard until a join sets CONNECTED again.
        try {
            if (!grid.getSharedPreferencesManagerInternal().
                    getBooleanSharedPreference(SharedPreferencesManagerImpl.PREF_USER_LOGGED_IN, false)) {
                setState(ConnState.NOT_LOGGED_IN);
                return;
            }
        } catch (GeneralSecurityException e) {
            Log.e(tag, e.getMessage(), e);
            setState(ConnState.NOT_LOGGED_IN);
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {

                if (getConnectionState() == ConnState.CONNECTING
                        || getConnectionState() == ConnState.CONNECTED) {
                    Log.d(tag, "reconnect() thread already called");
                    return;
                }

                // The heartbeat is stopped before the new attempt; onJoin restarts it through
                // notifyInternalObservers once CONNECTED.
                stopHeartBeat();

                AuthModel authModel = AuthModelProvider.INSTANCE.fetchActiveModel();

                if (authModel == null) {
                    Log.e(tag, "Attempting reconnect and auth model is null");
                    notifyObservers(setState(ConnState.DISCONNECTED));
                    return;
                }


                // An empty stored environment is filled in from the current endpoint URL. A
                // different stored URL means the server changed, so local data is wiped and the
                // state becomes NOT_LOGGED_IN.
                if (TextUtils.isEmpty(authModel.getEnvironment())) {
                    authModel.setEnvironment(grid.getMainEndpoint().getUrl());
                } else if (!Objects.equals(authModel.getEnvironment(), grid.getMainEndpoint().getUrl())) {
                    Log.e(tag, "wrong environment - server url changed");
                    wipeData();
                    setState(ConnState.NOT_LOGGED_IN);
                    return;
                }

                // An active value of 0 stops here with DISCONNECTED; models built by initAuthModel
                // carry 1.
                if (authModel.getActive() == 0) {
                    Log.e(tag, "Auth model should never be inactive.");
                    notifyObservers(setState(ConnState.DISCONNECTED));
                    return;
                }

                Log.w(tag, "Reconnecting.");
                notifyObservers(setState(ConnState.CONNECTING));
                // Offline mode is set during this attempt, whereas connect and connectWithToken
                // clear it. handleError sets the flag again for most errors.
                isOfflineMode.set(true);

                ConnectionManager.this.authModel = authModel;

                try {
                    // An empty token, as left by initAuthModel or by the YFZ01007 path in
                    // handleError, makes the reconnect use the stored username and password
                    // instead.
                    if (TextUtils.isEmpty(ConnectionManager.this.authModel.getToken())) {
                        grid.getPhoenixSocketInternal().connectWithUsernameAndPassword(
                                grid.getMainEndpoint(),
                                ConnectionManager.this.authModel.getUsername(),
                                ConnectionManager.this.authModel.getPassword(),
                                ConnectionManager.this.authModel.getAppName(),
                                ConnectionManager.this.authModel.getAppVersion(),
                                ConnectionManager.this.authModel.getDeviceId());
                    } else {
                        grid.getPhoenixSocketInternal().connectWithToken(
                                grid.getMainEndpoint(),
                                ConnectionManager.this.authModel.getToken(),
                                ConnectionManager.this.authModel.getAppName(),
                                ConnectionManager.this.authModel.getAppVersion(),
                                ConnectionManager.this.authModel.getDeviceId());
                    }
                } catch (GeneralSecurityException e) {
                    Log.e(tag, e.getMessage(), e);
                    wipeData();
                    setState(ConnState.NOT_LOGGED_IN);
                }
            }
        });
    }

    private void logGridError(GridError error) {
        Log.w(tag, String.format("Handle error: [ %s ][ %s ]", error.getErrorCode(), error.getErrorMessage()));
    }

    /**
     * A null message, or one containing "failed to connect" in any case, becomes exactly "Failed
     * to connect."; other messages are left unchanged.
     */
    private void formatGridError(GridError error) {
        if (error.getErrorMessage() == null || error.getErrorMessage().toLowerCase().contains("failed to connect")) {
            error.setErrorMessage("Failed to connect.");
        }
    }

    @Override
    synchronized public void startHeartBeat() {
        Log.d(tag, "Start HeartBeat: " + this);

        HeartBeat.INSTANCE.startHeartBeat(new HeartbeatOperation() {
            @Override
            public boolean execute() {
                if (grid != null) {
                    return grid.heartBeat();
                }

                Log.e(tag, "No Grid available.");
                return false;
            }
        });
    }

    @Override
    synchronized public void stopHeartBeat() {
        Log.d(tag, "Stop HeartBeat: " + this);
        HeartBeat.INSTANCE.stopHeartBeat();
    }

    private AuthModel initAuthModel(String username, String password, String appName, String appVersion) throws GeneralSecurityException {
        AuthModel authModel = new AuthModel();

        authModel.setUsername(username);
        authModel.setPassword(password);
        authModel.setActive(1);
        authModel.setAppName(appName);
        authModel.setAppVersion(appVersion);
        authModel.setEnvironment(grid.getMainEndpoint().getUrl());

        return authModel;
    }

    private AuthModel initAuthModelWithToken(String token, String appName, String appVersion) throws GeneralSecurityException {
        AuthModel authModel = initAuthModel(null, null, appName, appVersion);
        authModel.setToken(token);
        authModel.setTokenGeneratedTime(JodaTimeHelper.getCurrentTimeUTC());
        authModel.setTokenExpiryInterval(8640000);

        return authModel;
    }

    /**
     * Synchronized on this, like the public entry points. It returns the new state so callers can
     * pass it straight to the notify methods, and it notifies no one itself.
     */
    private synchronized ConnState setState(ConnState newState) {
        Log.d(tag, "setState() called with: newState = [" + newState + "]");
        state = newState;
        return state;
    }

    @Override
    synchronized public void setDisconnected() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                grid.getPhoenixSocketInternal().disconnect();
                ConnectionManager.this.notifyObservers(ConnectionManager.this.setState(ConnState.DISCONNECTED));
            }
        });
    }

    /**
     * Maps each state to the matching listener call for public subscribers; NOT_LOGGED_IN has no
     * case and is not reported. For ERROR, the first extra argument must be the GridError, which
     * goes through the grid error manager before delivery.
     */
    @Override
    protected void notifyObservers(ConnState state, Object... args) {
        for (AuthListener auth : mSubscriberList) {
            switch (state) {
                case CONNECTING:
                    auth.onConnecting();
                    break;

                case DISCONNECTED:
                    auth.onDisconnected();
                    break;

                case CONNECTED:
                    auth.onConnected();
                    break;

                case ERROR:
                    GridError error = (GridError) args[0];
                    auth.onError(grid.getErrorManager().prepareGridError(error));
                    break;
            }
        }
    }

    /**
     * Uses the same mapping as notifyObservers but for internal subscribers, and passes errors
     * unmodified. CONNECTED starts and DISCONNECTED stops the heartbeat before any listener runs,
     * even when there are no subscribers.
     */
    @Override
    protected void notifyInternalObservers(ConnState state, Object... args) {
        Iterator<AuthListener> iterator = mSubscriberInternalList.iterator();

        if (state == ConnState.CONNECTED)
            startHeartBeat();

        if (state == ConnState.DISCONNECTED)
            stopHeartBeat();

        while (iterator.hasNext()) {
            AuthListener auth = iterator.next();

            switch (state) {
                case CONNECTING:
                    auth.onConnecting();
                    break;

                case DISCONNECTED:
                    auth.onDisconnected();
                    break;

                case CONNECTED:
                    auth.onConnected();
                    break;

                case ERROR:
                    GridError error = (GridError) args[0];
                    auth.onError(error);
                    break;
            }
        }
    }
}
