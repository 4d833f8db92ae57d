/*
 * Notifies the host which roster user a call should be forwarded to.
 */
package io.summa.coligo.softphone.fragment.call.callback;

import io.summa.coligo.grid.roster.RosterUser;

public interface RosterForwardCallback {
    void onRosterForwardCall(RosterUser rosterUser);
}
