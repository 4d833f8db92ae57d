/*
 * Serves a grouped view of the roster held by RosterProvider: it builds a RosterGrouped, registers
 * itself for that roster's entity notifications, and forwards model updates to it for regrouping.
 * Building adds groups before users, since users naming an unknown group are skipped. It marks the
 * roster ready only afterwards, so the initial fill reports nothing. The full inserts ignore their
 * roster argument and read the provider, while the partial inserts and deletes apply the
 * argument's users or groups to the existing roster.
 */
package io.summa.coligo.grid.roster.clients;

import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.roster.RosterGroup;
import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.roster.RosterUser;

import java.util.Collection;

/**
 * Client implementation that utilises data from provider making it grouped
 */
public class RosterGroupedClient extends RosterDataClient {

    /**
     * Replaced wholesale by each full insert or by noDiffImpl. It is null until one of them or a
     * partial insert runs, and deleteImpl can clear it.
     */
    private RosterGrouped roster;

    @Override
    protected synchronized void insertImpl(Roster roster, DataProviderCallback callback) {
        this.roster = new RosterGrouped();
        this.roster.attachEntityCallbacks(this);

        this.roster.addGroups( RosterProvider.INSTANCE.get().getGroups() );
        this.roster.addUsers( RosterProvider.INSTANCE.get().getUsers() );
        this.roster.setReady(true);

        callback.onSuccess();
    }

    @Override
    protected synchronized boolean insertImpl(Roster roster) {
        this.roster = new RosterGrouped();
        this.roster.attachEntityCallbacks(this);

        this.roster.addGroups( RosterProvider.INSTANCE.get().getGroups() );
        this.roster.addUsers( RosterProvider.INSTANCE.get().getUsers() );
        this.roster.setReady(true);
        return true;
    }

    @Override
    protected boolean insertUsersImpl(Roster roster) {
        // A roster created here gets no entity callbacks attached. Ready is set before adding, so
        // these users are reported as added to their groups.
        if (this.roster == null) {
            this.roster = new RosterGrouped();
        }
        this.roster.setReady(true);

        this.roster.addUsers( roster.getUsers() );
        return true;
    }

    @Override
    protected boolean insertGroupsImpl(Roster roster) {
        if (this.roster == null) {
            this.roster = new RosterGrouped();
        }
        this.roster.setReady(true);

        this.roster.addGroups( roster.getGroups() );
        return true;
    }

    @Override
    protected boolean updateImpl() {
        return true;
    }

    @Override
    protected void updateImpl(DataProviderCallback callback) {
        callback.onSuccess();
    }

    @Override
    protected synchronized boolean noDiffImpl() {
        // Rebuilds from the provider when there is no roster or it holds no groups; otherwise the
        // current roster is kept as is.
        if (roster == null || roster.getGroups().isEmpty()) {
            roster = new RosterGrouped();
            roster.attachEntityCallbacks(this);

            roster.addGroups( RosterProvider.INSTANCE.get().getGroups() );
            roster.addUsers( RosterProvider.INSTANCE.get().getUsers() );
            roster.setReady(true);
        }

        return true;
    }

    @Override
    protected boolean deleteUsersImpl(Roster from) {
        if (from != null && roster != null && roster.getUsers() != null) {
            // Each removal goes through removeUser, so every group entry with a matching user ID
            // is dropped and reported.
            for (RosterUser user : from.getUsers()) {
                roster.removeUser(user);
            }
            roster.getUsers().removeAll(from.getUsers());
        }
        return true;
    }

    @Override
    protected boolean deleteGroupsImpl(Roster from) {
        if (from != null && roster != null && roster.getGroups() != null) {
            roster.getGroups().removeAll(from.getGroups());
            for (RosterGroup group : from.getGroups()) {
                if (roster.getGroups().contains(group)) {
                    roster.removeGroup(group);
                }
            }
        }
        return true;
    }

    @Override
    protected synchronized void deleteImpl(Roster from, DataProviderCallback callback) {
        // A null source or a missing roster leaves the client with no roster, after which
        // obtain(callback) reports an error.
        if (from == null || roster == null) {
            roster = null;
        } else {
            if (roster.getUsers() != null) {
                roster.getUsers().removeAll(from.getUsers());
            }
            if (roster.getGroups() != null) {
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
            if (roster.getGroups() != null) {
                roster.getGroups().removeAll(from.getGroups());
                // Groups are removed one at a time through removeGroup, which reports each with
                // its former index.
                for (RosterGroup group : from.getGroups()) {
                    if (roster.getGroups().contains(group)) {
                        roster.removeGroup(group);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public Roster obtain() {
        // Returns the live roster, or null before any insert.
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
    public RosterGrouped get() {
        return roster;
    }

    @Override
    public synchronized void onItemsUpdated(Collection<? extends PersistableModel> items) {
        // Requires a built roster. Changed users are re-placed into groups before the items are
        // passed on to the base class.
        roster.groupData(items);
        super.onItemsUpdated(items);
    }
}
