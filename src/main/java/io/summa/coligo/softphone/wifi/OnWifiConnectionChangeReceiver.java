/*
 * A broadcast receiver that turns Wi-Fi network-state broadcasts into established and lost
 * callbacks, firing only when the state differs from the last one seen. Register it with
 * getIntentFilter; the sticky broadcast delivered at registration is skipped.
 */
package io.summa.coligo.softphone.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class OnWifiConnectionChangeReceiver extends BroadcastReceiver {

    /**
     * Last Wi-Fi state seen; it starts as UNKNOWN so the first real broadcast with a known state
     * is treated as a change.
     */
    private NetworkInfo.State networkState;
    OnWifiConnectionChangeCallback listener;

    public OnWifiConnectionChangeReceiver(OnWifiConnectionChangeCallback listener) {
        this.listener = listener;
        networkState = NetworkInfo.State.UNKNOWN;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast replays the current state at registration; it is skipped and does
        // not update networkState either.
        if (isInitialStickyBroadcast()) {
            // don't need to trigger the event if the state is the current one
        } else {
            final String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Repeated states are dropped, e.g. two CONNECTED broadcasts in a row give one
                // callback.
                if (info != null && info.getState() != networkState) {
                    networkState = info.getState();
                    // CONNECTING is stored but fires nothing, so the later CONNECTED fires
                    // established; any state that is neither connected nor connecting fires lost.
                    if (info.isConnectedOrConnecting()) {
                        if (info.isConnected()) {
                            listener.onWifiConnectionEstablished();
                        }
                    } else {
                        listener.onWifiConnectionLost();
                    }
                }
            }
        }
    }

    public IntentFilter getIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        return filter;
    }
}
