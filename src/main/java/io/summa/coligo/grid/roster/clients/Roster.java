package io.summa.coligo.grid.roster.clients;

import io.summa.coligo.grid.roster.RosterGroup;
import io.summa.coligo.grid.roster.RosterUser;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base {@link Roster} holding users and groups. Entity events are forwarded to the
 * subscribed {@link RosterEntityCallback}s.
 */
public abstract class Roster implements RosterEntityCallback {

	/**
	 * Starts as this roster's own set. attachEntityCallbacks replaces it, and callbacks added
	 * before that are carried over into the new set. Iterating a copy-on-write set reads a snapshot, so
	 * subscribing during dispatch does not disturb the loop in progress.
	 */
	private Collection<RosterEntityCallback> entityCallbacks = new CopyOnWriteArraySet<>();

	/**
	 * Roster entity callbacks are added.
	 *
	 * @param callbackProvider The provider with the callbacks
	 */
	public void attachEntityCallbacks(RosterDataClient callbackProvider) {
		// Stores the client's live set, not a copy. From then on, subscribe/unsubscribe here and
		// on the client change the same set.
		Collection<RosterEntityCallback> attached = callbackProvider.getRosterEntityCallbacks();
		attached.addAll(entityCallbacks);
		entityCallbacks = attached;
	}

    /**
     * Roster entity callback is added.
     *
     * @param callback The callback object.
     */
    public void subscribe(RosterEntityCallback callback) {
        // The set ignores a callback that is already present, so it is notified once per event.
        entityCallbacks.add(callback);
    }

    /**
     * Roster entity callback is removed.
     *
     * @param callback The callback object.
     */
    public void unsubscribe(RosterEntityCallback callback) {
        entityCallbacks.remove(callback);
    }
	
	/**
	 * Gets the user {@link Collection} containing the users in this {@link Roster}.
	 * 
	 * @return The user {@link Collection}.
	 */
	public abstract Collection<RosterUser> getUsers();
	
	/**
	 * Adds the users in the {@link Collection} to the roster.
	 * 
	 * @param rosterUserList
	 *            The {@link Collection} of {@link RosterUser}.
	 */
	public abstract void addUsers (Collection<RosterUser> rosterUserList) throws IllegalArgumentException, IllegalStateException;
	
	/**
	 * Gets the group {@link Collection} containing the groups in this {@link Roster}.
	 * 
	 * @return The group {@link Collection}.
	 */
	public abstract Collection<RosterGroup> getGroups();
	
	/**
	 * Adds the groups in the {@link Collection} to the roster.
	 * 
	 * @param rosterGroupList
	 *            The {@link Collection} of {@link RosterGroup}.
	 */
	public abstract void addGroups (Collection<RosterGroup> rosterGroupList) throws IllegalArgumentException, IllegalStateException;
	
    /**
     * Subclasses may implement additional actions after calling the {@link
     * io.summa.coligo.grid.roster.clients.RosterEntityCallback} associated with the event.
     *
     * @param rosterUser the user that has been added to this {@link Roster}.
     * @param rosterGroup the group the user has been added to.
     */
    public abstract void afterUserAdd(RosterGroup rosterGroup, RosterUser rosterUser);

    /**
     * Subclasses may implement additional actions after calling the {@link
     * RosterEntityCallback} associated with the event.
     *
     * @param rosterUser the user that has been added to this {@link Roster}.
     */
    public abstract void afterUserAdd(RosterUser rosterUser);

    /**
     * Adds a user to the roster.
     * 
     * @param rosterUser
     *            The user to be added.
     */
    public abstract void addUser (RosterUser rosterUser) throws IllegalArgumentException, IllegalStateException;
	/**
	 * Subscribers are notified first, then the subclass hook runs. An exception from a subscriber
	 * skips the remaining subscribers and the hook. The index is passed through unchanged.
	 */
	@Override
	public final void onUserAdd(RosterGroup rosterGroup, RosterUser rosterUser,
			int rosterUserGlobalIndex) {
		for(RosterEntityCallback callback : entityCallbacks) {
			callback.onUserAdd(rosterGroup, rosterUser, rosterUserGlobalIndex);
		}
        afterUserAdd(rosterGroup, rosterUser);
	}

	/**
	 * Not final. RosterDefault overrides it with an empty body, so there neither the subscribers
	 * nor afterUserAdd(RosterUser) run.
	 */
	@Override
	public void onUserAdd(RosterUser rosterUser) {
		for(RosterEntityCallback callback : entityCallbacks) {
			callback.onUserAdd(rosterUser);
		}
        afterUserAdd(rosterUser);
	}
	
	/**
	 * Removes a user from the roster.
	 * 
	 * @param rosterUser
	 *            The {@link RosterUser} to be removed.
	 */
	public abstract void removeUser (RosterUser rosterUser) throws IllegalArgumentException, IllegalStateException;

    /**
     * Subclasses may implement additional actions after calling the {@link
     * RosterEntityCallback} associated with the event.
     *
     * @param rosterUser the user that has been removed from this {@link Roster}.
     */
    public abstract void afterUserRemove(RosterGroup rosterGroup, RosterUser rosterUser);

    /**
     * Subclasses may implement additional actions after calling the {@link
     * RosterEntityCallback} associated with the event.
     *
     * @param rosterUser the user that has been removed from this {@link Roster}.
     */
    public abstract void afterUserRemove(RosterUser rosterUser);

    /**
     * Same order as onUserAdd: subscribers first, then afterUserRemove.
     */
    @Override
	public final void onUserRemove(RosterGroup rosterGroup, RosterUser rosterUser,
			int rosterUserGlobalIndex) {
		for(RosterEntityCallback callback : entityCallbacks) {
			callback.onUserRemove(rosterGroup, rosterUser, rosterUserGlobalIndex);
		}
        afterUserRemove(rosterGroup, rosterUser);
	}

	/**
	 * Not final. RosterDefault replaces it with an empty body, so this event reaches no subscriber
	 * there.
	 */
	@Override
	public void onUserRemove(RosterUser rosterUser) {
		for(RosterEntityCallback callback : entityCallbacks) {
			callback.onUserRemove(rosterUser);
		}
        afterUserRemove(rosterUser);
	}

    /**
     * Subclasses may implement additional actions after calling the {@link
     * RosterEntityCallback} associated with the event.
     *
     * @param rosterGroup the group that has been added to this {@link Roster}.
     */
    public abstract void afterGroupAdd(RosterGroup rosterGroup);

	@Override
	public final void onGroupAdd(RosterGroup rosterGroup) {
		for(RosterEntityCallback callback : entityCallbacks) {
			callback.onGroupAdd(rosterGroup);
		}
        afterGroupAdd(rosterGroup);
	}

	/**
	 * Adds a group to the roster.
	 * 
	 * @param rosterGroup
	 *            The group to be added.
	 */
	public abstract void addGroup (RosterGroup rosterGroup) throws IllegalArgumentException, IllegalStateException;
	
	/**
	 * Removes a group from the roster.
	 * 
	 * @param rosterGroup
	 *            The group to be removed.
	 */
	public abstract void removeGroup (RosterGroup rosterGroup) throws IllegalArgumentException, IllegalStateException;

    /**
     * Subclasses may implement additional actions after calling the {@link
     * RosterEntityCallback} associated with the event.
     *
     * @param rosterGroup the group that has been removed from this {@link Roster}.
     */
    public abstract void afterGroupRemove(RosterGroup rosterGroup);

    /**
     * The index comes from the caller. RosterDefault passes the position before removal, or -1
     * when the group was absent.
     */
    @Override
	public final void onGroupRemove(RosterGroup rosterGroup, int rosterGroupGlobalIndex) {
		for(RosterEntityCallback callback : entityCallbacks) {
			callback.onGroupRemove(rosterGroup, rosterGroupGlobalIndex);
		}
		afterGroupRemove(rosterGroup);
	}
}
