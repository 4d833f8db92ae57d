/*
 * Binds to AppService for the activity's lifetime, on top of the chat activity base. onCreate
 * binds with auto-create and sets the flag, and onDestroy unbinds once and clears it. The
 * connection callbacks cast the binder to the service's own binder type to fetch the instance, and
 * null it on disconnect.
 */
package io.summa.coligo.softphone.activity.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import io.summa.coligo.grid.activity.GridChatActivity;
import io.summa.coligo.softphone.AppService;

/**
 * Base class for Coligo activities with chat feature
 */
public abstract class ColigoChatActivity extends GridChatActivity {

    private final String tag = getClass().getSimpleName();
    private AppService appService;
    private boolean serviceBound;
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        private final String tag = "App service connection";

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.v(tag, "App service bound: " + this);

            // The cast holds only because this connection is bound to AppService alone; a binder
            // of another type would throw ClassCastException here.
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(tag, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        bindService(new Intent(this, AppService.class), serviceConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy() called");
        // Unbinds whenever bindService was called. An IllegalArgumentException from
        // unbindService for an unregistered connection is logged, not rethrown, so destroy
        // completes.
        if(serviceBound) {
            // Cleared before unbinding, so any later pass through onDestroy finds it false and
            // does not unbind the same connection again.
            serviceBound = false;
            try {
                unbindService(serviceConnection);
            }catch (IllegalArgumentException e){
                Log.w(tag, e.getMessage(), e);
            }
        }
    }
}
