/*
 * Answers two connectivity questions from Android system services: whether any network is active
 * and whether the Wi-Fi radio is enabled.
 */
package io.summa.coligo.softphone.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class AppConnectionInfo {

    public boolean isOnline(Context context) {
        boolean isConnected = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            isConnected = true;
        }
        return isConnected;
    }

    public boolean isWifiActive(Context context) {
        // Reports only that Wi-Fi is switched on, not that it is connected; the application
        // context is used to obtain the WifiManager.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        return wifiManager.isWifiEnabled();
    }

}
