/*
 * Keeps a RosterUsersFiltered snapshot of the users in the roster passed to insertImpl, for
 * searches and subset listings. Each insert builds a new roster, registers this client for its
 * notifications and copies the users in, so each copied user is reported as added. Update and
 * no-diff calls do nothing and succeed. The partial inserts and deletes refuse with false, and
 * deleteImpl removes the given users straight from the live set.
 */
package io.summa.coligo.grid.roster.clients;

import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;

/**
 * Client type connected to RosterUsersFiltered roster type, used to store and obtain preliminary information set
 * on which searches or lists subsets can be applied
 * @see RosterUsersFiltered
 */
public class RosterUsersFilteredClient extends RosterDataClient {

    /**
     * Only ever set to a RosterUsersFiltered or to null in this class.
     */
    private Roster roster;

    /**
     * Method that gets actual up to date roster snapshot.
     * @return Current roster
     */
    @Override
    public Roster get() {
        return roster;
    }

    /**
     * Returns the current roster
     * @return {@link Roster} implementation
     */
    @Override
    public Roster obtain() {
        return roster;
    }

    @Override
    public void obtain(DataProviderObtainingCallback<Roster> callback) {
        if (roster == null) {
            callback.onError("No roster initialized.");
        } else {
            callback.onSuccess(roster);
        }
    }

    @Override
    protected synchronized void insertImpl(Roster roster, DataProviderCallback callback) {
        this.roster = new RosterUsersFiltered();
        // Callbacks are attached before copying so that each user added is reported.
        this.roster.attachEntityCallbacks(this);
        this.roster.addUsers( roster.getUsers() );

        callback.onSuccess();
    }

    @Override
    protected synchronized boolean insertImpl(Roster roster) {
        this.roster = new RosterUsersFiltered();
        this.roster.attachEntityCallbacks(this);
        this.roster.addUsers( roster.getUsers() );
        return true;
    }

    @Override
    protected synchronized void updateImpl(DataProviderCallback callback) {
        callback.onSuccess();
    }

    @Override
    protected synchronized boolean updateImpl() {
        return true;
    }

    @Override
    protected synchronized boolean noDiffImpl() {
        return true;
    }

    @Override
    protected boolean insertUsersImpl(Roster roster) {
        return false;
    }

    @Override
    protected boolean insertGroupsImpl(Roster roster) {
        return false;
    }

    @Override
    protected boolean deleteUsersImpl(Roster roster) {
        return false;
    }

    @Override
    protected synchronized void deleteImpl(Roster from, DataProviderCallback callback) {
        // A null source or no roster clears the roster; obtain(callback) then reports an error.
        if (from == null || roster == null) {
            roster = null;
        } else {
            if (roster.getUsers() != null) {
                // Removes through the live user set, so no removal notifications are sent.
                roster.getUsers().removeAll(from.getUsers());
            }
            // getGroups throws on RosterUsersFiltered, so groups are only touched for other roster
            // types.
            if (!(roster instanceof RosterUsersFiltered) && roster.getGroups() != null){
                roster.getGroups().removeAll(from.getGroups());
            }
        }
        callback.onSuccess();
    }

    @Override
    protected synchronized boolean deleteImpl(Roster from) {
        if (from == null || roster == null) {
            roster = null;
        } else {
            if (roster.getUsers() != null) {
                roster.getUsers().removeAll(from.getUsers());
            }
            if (!(roster instanceof RosterUsersFiltered) && roster.getGroups() != null){
                roster.getGroups().removeAll(from.getGroups());
            }
        }
        return true;
    }

    @Override
    protected boolean deleteGroupsImpl(Roster from) {
        return false;
    }
}
