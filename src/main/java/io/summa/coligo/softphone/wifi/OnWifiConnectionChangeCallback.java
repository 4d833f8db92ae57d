/*
 * Callbacks that OnWifiConnectionChangeReceiver fires when Wi-Fi connects or drops.
 */
package io.summa.coligo.softphone.wifi;

public interface OnWifiConnectionChangeCallback {
    void onWifiConnectionEstablished();
    void onWifiConnectionLost();
}
