/*
 * Callback for reporting a change in the network connection state.
 */
package io.summa.coligo.grid.network;

import android.net.NetworkInfo;

public interface NetworkStateCallback {
    void onConnectionStateChanged(NetworkInfo.State state);
}
