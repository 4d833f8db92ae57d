/*
 * Base activity that ties each screen to the shared Grid. onCreate creates a safety check,
 * registers a receiver for its results and a connectivity receiver, and binds to GridService.
 * onDestroy undoes those steps. Every onResume runs the safety check again. Except in
 * GridStartActivity subclasses, onResume also restarts the heartbeat, or reconnects when the
 * connection manager reports no connection. Permission results are sent out again as a broadcast
 * carrying the request code and an all-granted flag. Subclasses supply onNetworkDisconnected,
 * which runs whenever the network state becomes DISCONNECTED.
 */
package io.summa.coligo.grid.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import io.summa.coligo.grid.Grid;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.GridService;
import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.application.GridApplicationSafetyCheck;
import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.chatroom.IChatManager;
import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.network.NetworkStateCallback;
import io.summa.coligo.grid.network.NetworkStateReceiver;

import java.util.concurrent.Executor;

public abstract class AppCompatGridActivity extends AppCompatActivity {

    /**
     * Action and extra keys of the broadcast sent from onRequestPermissionsResult; listeners read
     * the request code and the success flag under these keys.
     */
    public static final String BROADCAST_REQUEST_RESULT_ACTION = "BROADCAST_REQUEST_RESULT_ACTION";
    public static final String BROADCAST_REQUEST_RESULT_CODE = "BROADCAST_REQUEST_RESULT_CODE";
    public static final String BROADCAST_REQUEST_RESULT_SUCCESS = "BROADCAST_REQUEST_RESULT_SUCCESS";

    /**
     * Built from the runtime class, so log lines name the concrete subclass rather than this base
     * class.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Each activity instance creates its own executor and hands it to the safety check in
     * onCreate.
     */
    private final Executor executor = TaskExecutor.getNewInstance(5);

    /**
     * Null until onCreate runs; onResume calls check() on it, so it must be created before the
     * first resume.
     */
    protected GridApplicationSafetyCheck check;

    private GridService gridService;

    /**
     * Set right after bindService and cleared before unbindService, so onDestroy unbinds at most
     * once.
     */
    private boolean serviceBound;

    /**
     * Reacts only to the safety check's action. A missing EXTRA_SAFE defaults to true, so only an
     * explicit false closes the activity.
     */
    private final BroadcastReceiver safetyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (GridApplicationSafetyCheck.ACTION.equals(action)) {
                if (intent.getBooleanExtra(GridApplicationSafetyCheck.EXTRA_SAFE, true)) {
                    Log.v(tag, "Application is safe");
                } else {
                    Log.e(tag, "Application is NOT safe");
                    // Skips a second finish() when the activity is already closing.
                    if (!isFinishing()) {
                        Log.e(tag, "Unsafe environment, closing");
                        finish();
                    }
                }
            }
        }
    };

    /**
     * Only CONNECTED and DISCONNECTED are handled; any other state falls through the switch and
     * does nothing. Only DISCONNECTED reaches the subclass hook.
     */
    private final NetworkStateCallback networkStateCallback = new NetworkStateCallback() {

        @Override
        public synchronized void onConnectionStateChanged(NetworkInfo.State state) {

            switch (state) {
                case CONNECTED:
                    Log.v(tag, "Network [ CONNECTED ]");
                    break;
                case DISCONNECTED:
                    Log.v(tag, "Network [ DISCONNECTED ]");
                    onNetworkDisconnected();
                    break;
            }

        }

    };

    private final NetworkStateReceiver connectionListener = new NetworkStateReceiver(
            networkStateCallback);

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        private final String tag = "Grid service connection";

        // The cast relies on GridService returning a GridBinder from its binding.
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(tag, "Grid service bound: " + this);
            GridService.GridBinder binder = (GridService.GridBinder) service;
            // gridService is non-null only between connect and disconnect.
            gridService = binder.getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.v(tag, "Grid service unbound: " + this);
            gridService = null;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        check = new GridApplicationSafetyCheck(getApplicationContext(), executor);
        IntentFilter filter = new IntentFilter(GridApplicationSafetyCheck.ACTION);
        // Both receivers registered here are unregistered in onDestroy, so each registration is
        // paired with exactly one unregistration.
        registerReceiver(safetyReceiver, filter);
        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionListener, filter);
        Intent intent = new Intent(this, GridService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; gridService is then set later,
        // through serviceConnection.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Set whatever bindService returns, so onDestroy always tries to unbind.
        serviceBound = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; the result comes back as a broadcast that safetyReceiver handles.
        check.check();

        Log.d(tag, "onResume() called");
        // Start activities handle their own connection, so they leave before the heartbeat or
        // reconnect step.
        if (this instanceof GridStartActivity) {
            return;
        }
        IConnectionManager connectionManager = getGrid().getConnectionManager();

        if (connectionManager.isConnected()) {
            connectionManager.startHeartBeat();
        } else {
            connectionManager.reconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(safetyReceiver);
        unregisterReceiver(connectionListener);
        if (serviceBound) {
            serviceBound = false;
            // unbindService throws IllegalArgumentException when the connection is not registered;
            // catching it lets onDestroy finish.
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException exception) {
                Log.w(tag, exception.getMessage(), exception);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.v(tag, "Received request permission results: " + requestCode);

        // Starts as true, so an empty grantResults array reports success. For example, [GRANTED,
        // DENIED] sets it false, and the loop stops at the second entry.
        boolean wasSuccessful = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                wasSuccessful = false;
                break;
            }
        }

        // Sent with the action only, so any receiver registered for
        // BROADCAST_REQUEST_RESULT_ACTION gets it.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_REQUEST_RESULT_ACTION);
        Bundle bundle = new Bundle();
        bundle.putInt(BROADCAST_REQUEST_RESULT_CODE, requestCode);
        bundle.putBoolean(BROADCAST_REQUEST_RESULT_SUCCESS, wasSuccessful);
        intent.putExtras(bundle);
        sendBroadcast(intent);

    }

    /**
     * Each getter asks GridProvider again instead of caching the Grid in a field.
     */
    public Grid getGrid() {
        return GridProvider.INSTANCE.obtain(this);
    }

    protected IConnectionManager getConnectionManager() {
        return GridProvider.INSTANCE.obtain(this).getConnectionManager();
    }

    protected ICallManager getCallManager() {
        return GridProvider.INSTANCE.obtain(this).getCallManager();
    }

    protected IChatManager getChatManager() {
        return GridProvider.INSTANCE.obtain(this).getChatManager();
    }

    /**
     * Called each time the network callback reports DISCONNECTED.
     */
    protected abstract void onNetworkDisconnected();

}
