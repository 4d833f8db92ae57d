/*
 * Handles Firebase push messages and token updates for the Grid library. Each creation, token,
 * deleted-messages or message event first wakes the device and reconnects the Grid connection if
 * it is down. Received messages are queued and drained at once, and drained again whenever the
 * subscribed auth listener reports a connection. Each message keeps the connection heartbeat
 * running and re-arms one delayed action, which stops the heartbeat a minute later once the app is
 * in the background with no active calls.
 */
package io.summa.coligo.grid.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.Grid;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.application.GridApplication;
import io.summa.coligo.grid.auth.AuthListener;
import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.error.GridError;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GridNotificationService extends FirebaseMessagingService {
    /**
     * Posts to the looper of the thread that constructed the service and is used for the delayed
     * heartbeat stop.
     */
    private final Handler handler = new Handler();
    /**
     * Set while wakeUp runs, so a nested or concurrent call returns early instead of taking more
     * wake locks.
     */
    private final AtomicBoolean wakingUp = new AtomicBoolean();

    /**
     * Maps pending heartbeat-stop actions to whether they may still run. It is static, so every
     * instance of the service shares it. Entries are set to false to cancel them, and each action
     * removes its own entry when it fires.
     */
    private static final ConcurrentHashMap<Runnable, Boolean> scheduledActions = new ConcurrentHashMap<>();

    /**
     * Messages waiting to be consumed. handleMessage fills the queue and consumeMessages drains
     * it.
     */
    private final LinkedBlockingQueue<RemoteMessage> messages = new LinkedBlockingQueue<>();

    private final String lifecycleEvent = "FCM service lifecycle event: ";
    public final String TAG = GridNotificationService.class.getSimpleName();

    /**
     * Drains queued messages whenever the connection manager reports a connection, so messages
     * queued while it reconnects are consumed once it succeeds.
     */
    private final AuthListener authListener = new AuthListener() {

        @Override
        public void onConnected() {
            consumeMessages();
        }

        @Override
        public void onConnecting() {

        }

        @Override
        public void onDisconnected() {
            Log.w(TAG, "onDisconnected()");
        }

        @Override
        public void onError(GridError error) {
            Log.w(TAG, "onError(): " + error.getErrorMessage());
        }
    };

    /**
     * wakeUp runs first, so the device is awake and a reconnect is already requested. This
     * subscription pairs with the unsubscribe in onDestroy.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, lifecycleEvent + "onCreate()");
        wakeUp();
        GridProvider.INSTANCE.obtain(thisContext()).getConnectionManager().subscribe(authListener);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, lifecycleEvent + "onDestroy()");
        GridProvider.INSTANCE.obtain(thisContext()).getConnectionManager().unsubscribe(authListener);
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, lifecycleEvent + "onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onLowMemory() {
        Log.w(TAG, lifecycleEvent + "onLowMemory()");
        super.onLowMemory();
    }

    /**
     * When connected, the new token's services are registered at once: call only if calls are
     * enabled, chat always. When disconnected it reconnects instead. Any other state does nothing
     * here.
     */
    @Override
    public void onNewToken(String token) {
        wakeUp();
        Log.d(TAG, lifecycleEvent + "onNewToken()");
        Grid grid = GridProvider.INSTANCE.obtain(thisContext());
        ConnectionManager.ConnState connectionState = grid.getConnectionManager().getConnectionState();
        if (connectionState == ConnectionManager.ConnState.CONNECTED) {
            Log.d(TAG, "onNewToken: lib is connected, subscribe to services");
            boolean callsEnabled = grid.getCallManager().callsEnabled();
            if (callsEnabled) {
                Log.v(TAG, "subscribeToService: CALL, onNewToken");
                grid.getNotificationManager().subscribeToService("call");
            }
            Log.v(TAG, "subscribeToService: CHAT, onNewToken");
            grid.getNotificationManager().subscribeToService("chat");
        } else if (connectionState == ConnectionManager.ConnState.DISCONNECTED) {
            grid.getConnectionManager().reconnect();
        }
    }

    @Override
    public void onDeletedMessages() {
        wakeUp();
        Log.d(TAG, lifecycleEvent + "onDeletedMessages()");
        super.onDeletedMessages();
    }

    /**
     * Every message is passed to handleMessage, even one with empty data. The empty case is only
     * logged as a warning.
     */
    @Override
    public void onMessageReceived(final RemoteMessage message) {
        wakeUp();
        if (message.getData().isEmpty()) {
            Log.w(TAG, lifecycleEvent + "onMessageReceived(): empty data");
        } else {
            Log.i(TAG, lifecycleEvent + "onMessageReceived(): " + message.getData());
        }
        handleMessage(message);
        super.onMessageReceived(message);
    }

    /**
     * Keeps the connection alive for the message: a connected manager starts its heartbeat,
     * otherwise a reconnect is requested. The message is then queued and drained, and the
     * heartbeat stop is re-armed.
     */
    private void handleMessage(RemoteMessage message) {
        IConnectionManager connectionManager =
                GridProvider.INSTANCE.obtain(thisContext()).getConnectionManager();
        if (connectionManager.isConnected()) {
            Log.v(TAG, "Starting HeartBeat");
            connectionManager.startHeartBeat();
        } else {
            Log.v(TAG, "Reconnecting");
            connectionManager.reconnect();
        }
        messages.add(message);
        consumeMessages();
        scheduleHeartBeatStop();
    }

    /**
     * Cancels earlier stop actions by setting their flag to false rather than removing them from
     * the handler, then posts a new one 60 * 1000 = 60000 ms later. For messages at t=0 s and t=20
     * s, the first action still fires at 60 s but sees false and returns, and the second fires at
     * 80 s and does the work. Synchronized so two calls cannot both leave an action flagged true.
     */
    private synchronized void scheduleHeartBeatStop() {
        for (Runnable r : scheduledActions.keySet()) {
            scheduledActions.put(r, false);
            Log.v(TAG, String.format("Cancelled scheduled HeartBeat stop: %s", r));
        }
        Runnable action = new Runnable() {
            public void run() {
                // Reads and then removes its own entry. A missing entry (null) is treated like
                // true, so the action proceeds.
                Boolean shouldRun = scheduledActions.get(this);
                scheduledActions.remove(this);
                if (shouldRun != null && !shouldRun) {
                    Log.w(TAG, String.format("Scheduled HeartBeat stop is aborted: %s", this));
                    return;
                }
                try {
                    Grid grid = GridProvider.INSTANCE.obtain(thisContext());
                    ICallManager callManager = grid.getCallManager();
                    // Stops the heartbeat only in the background with no active calls. Otherwise
                    // it re-arms itself for another minute, so the heartbeat keeps running while
                    // the app is in the foreground or a call is active.
                    if (isBackground() && callManager.getActiveCalls().isEmpty()) {
                        Log.v(TAG, "Executing scheduled HeartBeat stop");
                        grid.getConnectionManager().stopHeartBeat();
                    } else {
                        Log.v(TAG, "Re-scheduling HeartBeat stop");
                        scheduleHeartBeatStop();
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };
        scheduledActions.put(action, true);
        handler.postDelayed(action, 60 * 1000);
        Log.v(TAG, "Scheduled HeartBeat stop");
    }

    private Boolean isBackground() throws IllegalStateException {
        return GridApplication.isInBackground();
    }

    /**
     * Acquires two screen-waking wake locks that release themselves after 2500 ms, then asks the
     * connection manager to reconnect if it is not connected. ACQUIRE_CAUSES_WAKEUP turns the
     * screen on, and ON_AFTER_RELEASE keeps it on a little longer after release.
     */
    private void wakeUp() {
        if (wakingUp.get()) {
            Log.w(TAG, "Waking up: already happening");
            return;
        }
        wakingUp.set(true);
        Log.v(TAG, "Waking up: starting");
        android.os.PowerManager pm =
                (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            final long TIMEOUT_MS = 2500;
            pm.newWakeLock(android.os.PowerManager.FULL_WAKE_LOCK
                            | android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | android.os.PowerManager.ON_AFTER_RELEASE, TAG)
                    .acquire(TIMEOUT_MS);
            pm.newWakeLock(android.os.PowerManager.FULL_WAKE_LOCK, TAG)
                    .acquire(TIMEOUT_MS);
            Log.v(TAG, "Waking up: completed");
        } else {
            Log.e(TAG, "Waking up: no power manager");
        }
        Grid grid = GridProvider.INSTANCE.obtain(thisContext());
        if (grid != null) {
            IConnectionManager connectionManager = grid.getConnectionManager();
            if (connectionManager != null) {
                if (connectionManager.isConnected()) {
                    Log.v(TAG, "Grid is connected");
                } else {
                    Log.v(TAG, "Grid is not connected, reconnecting");
                    connectionManager.reconnect();
                }
            } else {
                Log.e(TAG, "Grid connection manager is null");
            }
        } else {
            Log.e(TAG, "Grid is null");
        }
        // Cleared at the end so the next event can wake the device again.
        wakingUp.set(false);
    }

    /**
     * Synchronized so only one drain runs at a time. poll returns null on an empty queue, hence
     * the null check.
     */
    private synchronized void consumeMessages() {
        while (!messages.isEmpty()) {
            RemoteMessage message = messages.poll();
            if (message != null) {
                consumeMessage(message);
            }
        }
    }

    /**
     * Consuming a message consists only of logging it.
     */
    private void consumeMessage(RemoteMessage message) {
        Log.d(TAG, String.format("consumeMessage(): message = %s", message.toString()));
    }

    /**
     * Returns the service as a Context, so code inside the anonymous Runnable, where this means
     * the Runnable, can still reach it.
     */
    private Context thisContext() {
        return this;
    }
}
