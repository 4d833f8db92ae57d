/*
 * Host callbacks from the dialer: a number was dialed, or back-to-call was pressed.
 */
package io.summa.coligo.softphone.fragment;

public interface IDialerFragmentCallback {
    void onCallMade(String phoneNumber);

    void onBackToCallClicked();
}
