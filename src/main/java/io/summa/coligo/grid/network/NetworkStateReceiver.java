/*
 * Receives connectivity broadcasts, reads their NetworkInfo extra and passes its state to a
 * callback, but only when it differs from the last state seen.
 */
package io.summa.coligo.grid.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public class NetworkStateReceiver extends BroadcastReceiver {

    private final NetworkStateCallback callback;
    private NetworkInfo.State networkState;

    public NetworkStateReceiver(NetworkStateCallback stateCallback) {
        callback = stateCallback;
        // Starting at DISCONNECTED means a first broadcast reporting DISCONNECTED is not
        // forwarded, while a first CONNECTED one is.
        networkState = NetworkInfo.State.DISCONNECTED;
    }

    /**
     * Synchronized so the compare-and-update of networkState and the callback run for one
     * broadcast at a time. Broadcasts without extras or without a NetworkInfo are ignored.
     */
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            NetworkInfo networkInfo = extras.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                final NetworkInfo.State state = networkInfo.getState();
                if (networkState != state) {
                    networkState = state;
                    callback.onConnectionStateChanged(state);
                }
            }
        }
    }
}
