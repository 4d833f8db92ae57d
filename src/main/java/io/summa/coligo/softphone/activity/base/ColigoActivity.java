/*
 * Base activity that stays bound to AppService for its whole life. onCreate starts the bind with
 * auto-create and records that it asked, and onDestroy reads that flag to unbind the same
 * connection object. The connection callbacks fill in the service reference while the service is
 * connected and clear it when the connection drops.
 */
package io.summa.coligo.softphone.activity.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import io.summa.coligo.grid.activity.AppCompatGridActivity;
import io.summa.coligo.softphone.AppService;

/**
 * Base class for Coligo activities
 */
public abstract class ColigoActivity extends AppCompatGridActivity {

    /**
     * Uses the runtime subclass name, so log lines show the concrete activity rather than this
     * base class.
     */
    private final String tag = getClass().getSimpleName();
    private AppService appService;
    private boolean bindRequested;
    /**
     * Must stay the same instance for the activity's life, because unbindService only recognises
     * the connection object that was passed to bindService.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        private final String tag = "App service connection";

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.v(tag, "App service bound: " + this);

            AppService.AppServiceBinder appServiceBinder = (AppService.AppServiceBinder) iBinder;
            appService = appServiceBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.v(tag, "App service unbound: " + this);

            appService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(tag, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        bindService(new Intent(this, AppService.class), serviceConnection, BIND_AUTO_CREATE);
        bindRequested = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy() called");
        // Unbinds whenever a bind was requested in onCreate. unbindService throws
        // IllegalArgumentException for an unregistered connection, so that is logged, not
        // rethrown, and destroy completes.
        if (bindRequested) {
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.w(tag, e.getMessage(), e);
            }
        }
    }
}
