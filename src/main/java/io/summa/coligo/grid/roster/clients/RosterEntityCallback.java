/*
 * Declares the notifications a roster sends when users or groups are added or removed. The grouped
 * variants carry the group and the user's index in it, and group removal carries the group's
 * former index.
 */
package io.summa.coligo.grid.roster.clients;

import io.summa.coligo.grid.roster.RosterGroup;
import io.summa.coligo.grid.roster.RosterUser;

public interface RosterEntityCallback {

    void onUserAdd(RosterGroup group, RosterUser user, int position);

    void onUserAdd(RosterUser user);

    void onUserRemove(RosterGroup group, RosterUser user, int position);

    void onUserRemove(RosterUser user);

    void onGroupAdd(RosterGroup group);

    void onGroupRemove(RosterGroup group, int position);

}
