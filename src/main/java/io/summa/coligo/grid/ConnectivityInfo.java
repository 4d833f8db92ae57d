/*
 * Singleton that reports whether the device has a network connection, using the Android context it
 * receives through the context lifecycle callbacks.
 */
package io.summa.coligo.grid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.summa.coligo.grid.context.ContextLifecycle;

public enum ConnectivityInfo implements ContextLifecycle, IConnectivityInfo {

    INSTANCE;

    private Context context;

    @Override
    public void onContextCreate(Context context) {
        this.context = context;
    }

    @Override
    public void onContextDestroy() {
        this.context = null;
    }

    /**
     * Throws IllegalStateException before onContextCreate or after onContextDestroy. It returns
     * true while the active network is connected or still connecting, and false when there is no
     * active network.
     */
    @Override
    public boolean isNetworkConnected() throws IllegalStateException {
        if (this.context == null) {
            throw new IllegalStateException("Context not initialized.");
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) return false; // service not available

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Network is connected or connecting
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }
}
