/*
 * Android Service that keeps the Grid alive and connected for as long as it runs. onCreate brings
 * up the Grid provider, connectivity info and both data managers in that order. It then registers
 * for connectivity broadcasts and queues settings initialization on an executor, and onDestroy
 * tears the same pieces down. Each start command and each change to a connected network asks the
 * Grid's connection manager to reconnect, while a change to disconnected marks it disconnected.
 * Clients bind through GridBinder to get the service instance directly.
 */
package io.summa.coligo.grid;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.database.DataManager;
import io.summa.coligo.grid.network.NetworkStateCallback;
import io.summa.coligo.grid.network.NetworkStateReceiver;
import io.summa.coligo.grid.settings.SettingsStateProvider;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GridService extends Service {

    private final IBinder binder = new GridBinder();
    private final String tag = this.getClass().getSimpleName();
    /**
     * Counts bound clients only for the log lines in onBind and onUnbind.
     */
    private final AtomicInteger boundCount = new AtomicInteger();


    private final Executor executor = TaskExecutor.getNewInstance(1);
    /**
     * Starts false, so the first CONNECTED broadcast triggers a reconnect. After that, repeated
     * broadcasts of the same state are ignored until the state flips.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final NetworkStateCallback networkStateCallback = new NetworkStateCallback() {
        @Override
        public synchronized void onConnectionStateChanged(NetworkInfo.State state) {
            final GridProvider gridProvider = GridProvider.INSTANCE;
            switch (state) {
                case CONNECTED:
                    if (!connected.get()) {
                        Log.i(tag, "Network [ CONNECTED ]");
                        final Grid grid = gridProvider.obtain(GridService.this);
                        if (grid == null) {
                            Log.w(tag, "No Grid available");
                            break;
                        }
                        grid.getConnectionManager().reconnect();
                        connected.set(true);
                    } else {
                        Log.w(tag, "Already connected");
                    }
                    break;

                case DISCONNECTED:
                    if (connected.get()) {
                        Log.i(tag, "Network [ DISCONNECTED ]");
                        final Grid grid = gridProvider.obtain(GridService.this);
                        grid.getConnectionManagerInternal().setDisconnected();
                        connected.set(false);
                    } else {
                        Log.w(tag, "Already disconnected");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private final NetworkStateReceiver connectionListener = new NetworkStateReceiver(networkStateCallback);

    public class GridBinder extends Binder {
        public GridService getService() {
            return GridService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v(tag, "onCreate()");
        GridProvider.INSTANCE.onContextCreate(this);
        ConnectivityInfo.INSTANCE.onContextCreate(this);
        DataManager.MEMORY.onContextCreate(this);
        DataManager.FILESYSTEM.onContextCreate(this);

        final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Unregistered in onDestroy; the pair must stay balanced, since unregisterReceiver throws
        // for a receiver that is not registered.
        registerReceiver(connectionListener, filter);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                SettingsStateProvider.INSTANCE.initialize(GridService.this);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, String.format("onStartCommand: [ %s ][ %s ][ %S ]", intent, flags, startId));

        Grid grid = GridProvider.INSTANCE.obtain(this);
        if (grid == null) {
            Log.w(tag, "No Grid available");
            // START_STICKY asks the system to recreate the service after it is killed. Here the
            // Grid is unavailable, so only a warning is logged.
            return Service.START_STICKY;
        }
        // Every start request reconnects, not only the first one.
        grid.getConnectionManager().reconnect();

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(tag, "onDestroy()");

        // Shuts down in the same order that onCreate started up.
        GridProvider.INSTANCE.onContextDestroy();
        ConnectivityInfo.INSTANCE.onContextDestroy();
        DataManager.MEMORY.onContextDestroy();
        DataManager.FILESYSTEM.onContextDestroy();

        unregisterReceiver(connectionListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(tag, "onBind() : Bound clients: " + boundCount.incrementAndGet());

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(tag, "onUnbind() : Bound clients: " + boundCount.decrementAndGet());

        return super.onUnbind(intent);
    }
}
