/*
 * Host hooks for each forward option (roster, blind dialer, attended, phone book) and for
 * returning to the call.
 */
package io.summa.coligo.softphone.fragment.call.callback;

public interface ForwardCallback {
    void onRosterForwardClicked();

    void onBlindDialerClicked();

    void onAttendedForwardClicked();

    void onPhoneBookForwardClicked();

    void onBackToCallClicked();
}
