/*
 * Notifies the host that the user wants to return to the call.
 */
package io.summa.coligo.softphone.fragment.call.callback;

public interface DeviceSwitchCallback {
    void onBackToCallClicked();
}
