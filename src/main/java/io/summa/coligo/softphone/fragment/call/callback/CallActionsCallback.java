/*
 * Host hooks for the device switch, DTMF and call forward actions.
 */
package io.summa.coligo.softphone.fragment.call.callback;

public interface CallActionsCallback {
    void onDeviceSwitchClicked();

    void onDTMFClicked();

    void onForwardCallClicked();
}
