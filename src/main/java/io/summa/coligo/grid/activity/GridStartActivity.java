/*
 * Abstract entry activity that calls the subclass's startServices once the base setup in onCreate
 * is done. As its own AuthListener, it subscribes to the connection manager in onStart and
 * unsubscribes in onStop. The base onResume skips its heartbeat and reconnect step for this type.
 */
package io.summa.coligo.grid.activity;

import android.os.Bundle;

import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.auth.AuthListener;

public abstract class GridStartActivity extends AppCompatGridActivity implements AuthListener {

    public static final String TAG = "GridStartActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startServices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onStart() {
        super.onStart();
        getGrid().getConnectionManager().subscribe(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        IConnectionManager connectionManager = getGrid().getConnectionManager();
        connectionManager.unsubscribe(this);
    }

    protected abstract void startServices();

}
