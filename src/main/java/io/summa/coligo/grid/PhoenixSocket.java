/*
 * Owns the single Phoenix websocket the grid talks over and turns its lifecycle into observer
 * events. A connect call builds a ws or wss URI whose query carries either a username and password
 * or a token, plus app and device data. It then discards any previous socket and checks network
 * connectivity, and finally registers the five callbacks and opens the socket with reconnect on
 * failure enabled. Each socket callback notifies internal observers before public ones. The
 * closing, close and error callbacks also run socketCleanup, which drops the socket reference so
 * that the next connect starts from a new Socket. isConnected also requires the auth channel to be
 * joined.
 */
package io.summa.coligo.grid;

import android.net.Uri;
import android.util.Log;

import io.summa.coligo.grid.channel.impl.AuthChannel;
import io.summa.coligo.grid.configuration.Endpoint;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IErrorCallback;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.phoenix.ISocketCloseCallback;
import io.summa.coligo.grid.phoenix.ISocketClosingCallback;
import io.summa.coligo.grid.phoenix.ISocketOpenCallback;
import io.summa.coligo.grid.phoenix.Socket;
import io.summa.coligo.grid.socket.ISocketManager;
import io.summa.coligo.grid.socket.PhoenixSocketListener;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class PhoenixSocket extends GridConnectedManager<PhoenixSocketListener, PhoenixSocket.PhoenixSocketEvent> implements ISocketManager {
    /**
     * Socket lifecycle events; notifyObservers and notifyInternalObservers map each one to the
     * matching PhoenixSocketListener method.
     */
    protected enum PhoenixSocketEvent {
        OPEN, CLOSE, CLOSING, MESSAGE, ERROR
    }

    /**
     * Query parameter names used in the URIs built by the two connect methods.
     */
    private static final String TOKEN = "token";
    private static final String DOMAIN = "domain";
    private static final String USERNAME = "username";
    private static final String PASS = "password";
    private static final String APP_NAME = "app_name";
    private static final String APP_VERSION = "app_ver";
    private static final String DEVICE_ID = "device_id";
    private final String tag = getClass().getSimpleName();
    /**
     * Current socket. It is replaced on every connect and set to null by socketCleanup, so it is
     * null before the first connect and after a closing, close or error callback.
     */
    private Socket socket;
    /**
     * The callback instances are created once per manager, and connect registers the same
     * instances on each new Socket.
     */
    private final ISocketOpenCallback socketOpenCallback = new ISocketOpenCallback() {
        @Override
        public void onOpen() {
            Log.d(tag, "socket event: onOpen() called");
            notifyInternalObservers(PhoenixSocketEvent.OPEN);
            notifyObservers(PhoenixSocketEvent.OPEN);
        }
    };
    private final ISocketClosingCallback socketClosingCallback = new ISocketClosingCallback() {
        @Override
        public void onClosing() {
            Log.d(tag, "socket event: onClosing() called");

            // A GridError with a fixed SOCKET_ERROR code is passed along, but the CLOSING branch
            // of both dispatch methods calls onClosing without arguments, so listeners never see
            // it. The socket is torn down only after both lists are notified.
            notifyInternalObservers(PhoenixSocketEvent.CLOSING, ErrorBuilder.build(ErrorType.SOCKET_ERROR, "12100"));
            notifyObservers(PhoenixSocketEvent.CLOSING, ErrorBuilder.build(ErrorType.SOCKET_ERROR, "12100"));
            socketCleanup();
        }
    };
    private final ISocketCloseCallback socketCloseCallback = new ISocketCloseCallback() {
        @Override
        public void onClose() {
            Log.d(tag, "socket event: onClose() called");

            // As with closing, the CLOSE branch calls onClose without arguments, so the GridError
            // does not reach listeners. Cleanup then drops the socket reference.
            notifyInternalObservers(PhoenixSocketEvent.CLOSE, ErrorBuilder.build(ErrorType.SOCKET_ERROR, "10401"));
            notifyObservers(PhoenixSocketEvent.CLOSE, ErrorBuilder.build(ErrorType.SOCKET_ERROR, "10401"));
            socketCleanup();
        }
    };
    private final IErrorCallback errorCallback = new IErrorCallback() {
        @Override
        public void onError(String reason) {
            Log.d(tag, "socket event: onError() called with: reason = [" + reason + "]");
            // ErrorBuilder.transform turns the socket's reason string into a SOCKET_ERROR
            // GridError, which is the type the ERROR dispatch branch casts objects[0] to.
            notifyInternalObservers(PhoenixSocketEvent.ERROR, ErrorBuilder.transform(ErrorType.SOCKET_ERROR, reason));
            notifyObservers(PhoenixSocketEvent.ERROR, ErrorBuilder.transform(ErrorType.SOCKET_ERROR, reason));
            socketCleanup();
        }
    };
    private final IMessageCallback messageCallback = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(tag, "onMessage() called with: envelope = [" + envelope.toString() + "]");
            notifyInternalObservers(PhoenixSocketEvent.MESSAGE, envelope);
            notifyObservers(PhoenixSocketEvent.MESSAGE, envelope);
        }
    };

    /**
     * Package-private constructor: only code in this package creates the socket manager.
     */
    PhoenixSocket() {
    }

    @Override
    public void registerGridController(Grid grid) throws GeneralSecurityException {
        super.registerGridController(grid);
    }

    private synchronized void connect(Uri.Builder builder) {
        // Any existing socket, connected or still opening, is reset first, because initSocket
        // overwrites the only reference to it.
        if (socket != null) {
            Log.v(tag, "socket event: socket already exists.");
            resetSocket();
        }

        initSocket();
        // Starts false, so an exception thrown by the connectivity check is treated the same as
        // having no network.
        boolean networkConnected = false;
        try {
            networkConnected = ConnectivityInfo.INSTANCE.isNetworkConnected();
        } catch (Exception e) {
            Log.e(tag, "socket event: error: " + e);
        }


        // Without a network, the new socket is left without an endpoint, callbacks or a connect
        // call. ERROR with a fixed code goes to public observers before internal ones, the reverse
        // of the order the socket callbacks use.
        if (!networkConnected) {
            notifyObservers(PhoenixSocketEvent.ERROR, ErrorBuilder.build(ErrorType.SOCKET_ERROR, "10500"));
            notifyInternalObservers(PhoenixSocketEvent.ERROR, ErrorBuilder.build(ErrorType.SOCKET_ERROR, "10500"));
            return;
        }

        final String endpointUri = builder.build().toString();

        // The query carries credentials, so it is left out of the log
        Log.d(tag, "connect - endpoint uri: " + builder.build().buildUpon().clearQuery().build());
        // The endpoint and all callbacks are set before connect, so they are in place for any
        // event the connection attempt raises.
        socket.setEndpointUri(endpointUri);
        socket.onOpen(socketOpenCallback);
        socket.onClosing(socketClosingCallback);
        socket.onClose(socketCloseCallback);
        socket.onError(errorCallback);
        socket.onMessage(messageCallback);

        // Turns on the Socket's own reconnection after failures.
        socket.reconectOnFailure(true);

        try {
            // An IOException here is only logged; observers get no ERROR event for it.
            socket.connect();
        } catch (IOException e) {
            Log.e(tag, "socket event: connect() failed IOException():: ", e);
        }
    }

    synchronized void connectWithUsernameAndPassword(Endpoint endpoint, String username, String password,
                                                     String appName, String appVersion, String deviceUid) {
        String message = "socket event: connectWithUsernameAndPassword() called: " +
                "%s\n%s\n%s\n%s\n%s\n%s";
        // The password is replaced by asterisks in this log line.
        Log.i(tag, String.format(message, endpoint.getUrl(), username, "****", appName, appVersion, deviceUid));

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(endpoint.isSsl() ? "wss" : "ws")
                .encodedAuthority(endpoint.getUrl())
                .appendPath("socket")
                .appendPath("websocket")
                .appendQueryParameter(DOMAIN, "user")
                .appendQueryParameter(USERNAME, username)
                .appendQueryParameter(PASS, password)
                .appendQueryParameter(APP_NAME, appName)
                .appendQueryParameter(APP_VERSION, appVersion)
                .appendQueryParameter(DEVICE_ID, deviceUid);

        connect(builder);
    }

    /**
     * Builds the same URI as connectWithUsernameAndPassword, with a token parameter in place of
     * the username and password; the token is masked in the log.
     */
    synchronized void connectWithToken(Endpoint endpoint, String token,
                                       String appName, String appVersion, String deviceUid) {
        String message = "socket event: connectWithToken() called: " +
                "%s\n%s\n%s\n%s\n%s";
        Log.i(tag, String.format(message, endpoint.getUrl(), "****", appName, appVersion, deviceUid));

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(endpoint.isSsl() ? "wss" : "ws")
                .encodedAuthority(endpoint.getUrl())
                .appendPath("socket")
                .appendPath("websocket")
                .appendQueryParameter(DOMAIN, "user")
                .appendQueryParameter(TOKEN, token)
                .appendQueryParameter(APP_NAME, appName)
                .appendQueryParameter(APP_VERSION, appVersion)
                .appendQueryParameter(DEVICE_ID, deviceUid);

        connect(builder);
    }

    /**
     * Only asks the socket to disconnect and does nothing when no socket exists; the reference is
     * cleared by socketCleanup from the socket callbacks, not here.
     */
    synchronized void disconnect() {
        Log.i(tag, "socket event: disconnect()");
        if (socket != null) {
            socket.disconnect();
        }
    }

    /**
     * Callbacks and channels are cleared before the reference is dropped, so the discarded socket
     * keeps no link to this manager's callbacks. Like connect and disconnect, it is synchronized
     * on the manager.
     */
    private synchronized void socketCleanup() {
        Log.i(tag, "socket event: socketCleanup()");
        if (socket != null) {
            socket.clearCallbacks();
            socket.removeAllChannels();
            socket = null;
        }
    }

    /**
     * True only when a socket exists, the socket reports that it is connected and the auth channel
     * is joined; an open socket without a joined auth channel counts as not connected.
     */
    boolean isConnected() {
        AuthChannel auth = grid.getAuthChannelInternal();
        return socket != null && socket.isConnected() && auth.isJoined();
    }


    /**
     * Every ERROR caller in this class passes a GridError as the first argument, which the cast
     * relies on. MESSAGE forwards the whole argument array, with the envelope at index 0.
     */
    @Override
    public void notifyObservers(PhoenixSocketEvent event, Object... objects) {
        for (PhoenixSocketListener socketListener : mSubscriberList) {
            switch (event) {
                case OPEN:
                    socketListener.onOpen();
                    break;
                case MESSAGE:
                    socketListener.onMessage(objects);
                    break;
                case CLOSE:
                    socketListener.onClose();
                    break;
                case CLOSING:
                    socketListener.onClosing();
                    break;
                case ERROR:
                    socketListener.onError((GridError) objects[0]);
                    break;
            }
        }
    }

    /**
     * Same mapping as notifyObservers, applied to the internal subscriber list; the socket
     * callbacks call this method first.
     */
    @Override
    public void notifyInternalObservers(PhoenixSocketEvent event, Object... objects) {
        for (PhoenixSocketListener socketListener : mSubscriberInternalList) {
            switch (event) {
                case OPEN:
                    socketListener.onOpen();
                    break;
                case MESSAGE:
                    socketListener.onMessage(objects);
                    break;
                case CLOSE:
                    socketListener.onClose();
                    break;
                case CLOSING:
                    socketListener.onClosing();
                    break;
                case ERROR:
                    socketListener.onError((GridError) objects[0]);
                    break;
            }
        }
    }

    /**
     * Returns null before the first connect and after socketCleanup.
     */
    Socket getSocket() {
        return socket;
    }

    private void initSocket() {
        socket = new Socket();
    }

    /**
     * Unlike socketCleanup, this disconnects the old socket but keeps the reference, because
     * connect overwrites it right afterwards in initSocket. Callbacks are cleared before the
     * disconnect call, so the old socket's callbacks are detached from this manager first.
     */
    private void resetSocket() {
        Log.i(tag, "socket event: reset()");
        if (socket != null) {
            socket.clearCallbacks();
            socket.removeAllChannels();
            socket.disconnect();
        }
    }

}
