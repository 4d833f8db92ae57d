/*
 * Declares two no-argument roster notifications, one for updates and one for a full roster.
 */
package io.summa.coligo.grid.roster;

public interface RosterUpdateListener {

    void onRosterUpdate();

    void onRosterFull();
}
