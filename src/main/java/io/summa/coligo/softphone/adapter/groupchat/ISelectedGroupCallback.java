/*
 * Lets the group chat adapters report users added to or removed from the selection.
 */
package io.summa.coligo.softphone.adapter.groupchat;

import io.summa.coligo.grid.roster.RosterUser;

public interface ISelectedGroupCallback {

    void addUser(RosterUser user);

    void removeUser(RosterUser user);

    void updateSelectedAdapter();
}
