/*
 * Keeps a roster's users and groups in memory in copy-on-write lists and turns each new or removed
 * entry into a roster event. Adds skip entries already present by equals and then call the
 * inherited event methods. Group events reach the subscribed entity callbacks through the final
 * base dispatchers. The one-argument user events are overridden here with empty bodies, so user
 * adds and removes made through this class notify nothing.
 */
package io.summa.coligo.grid.roster.clients;

import io.summa.coligo.grid.roster.RosterGroup;
import io.summa.coligo.grid.roster.RosterUser;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class RosterDefault extends Roster {
	
	private CopyOnWriteArrayList<RosterUser> mRosterUserList;
	private CopyOnWriteArrayList<RosterGroup> mRosterGroupList;

	public RosterDefault () {
		mRosterUserList = new CopyOnWriteArrayList<> ();
		mRosterGroupList = new CopyOnWriteArrayList<> ();
	}

	@Override
	public Collection<RosterUser> getUsers() {
		return mRosterUserList;
	}

	@Override
	public void addUsers(Collection<RosterUser> rosterUserList) {
		for (RosterUser user: rosterUserList) {
			if (!mRosterUserList.contains(user)) {
				mRosterUserList.add(user);
				this.onUserAdd(user);
			}
		}
	}

	@Override
	public Collection<RosterGroup> getGroups() {
		return mRosterGroupList;
	}

	@Override
	public void addGroups(Collection<RosterGroup> rosterGroupList) {
		for (RosterGroup group: rosterGroupList) {
			if (!mRosterGroupList.contains(group)) {
				mRosterGroupList.add(group);
				this.onGroupAdd(group);
			}
		}
	}

	@Override
	public void afterUserAdd(final RosterGroup rosterGroup, final RosterUser rosterUser) {

	}

    @Override
    public void afterUserAdd(final RosterUser rosterUser) {

    }

    @Override
	public void addUser(RosterUser rosterUser) {
		if (!mRosterUserList.contains(rosterUser)) {
			mRosterUserList.add(rosterUser);
			this.onUserAdd(rosterUser);
		}
	}

	@Override
	public void removeUser(RosterUser rosterUser) {
		mRosterUserList.remove(rosterUser);
		this.onUserRemove(rosterUser);
	}

	@Override
	public void afterUserRemove(final RosterGroup rosterGroup, final RosterUser rosterUser) {

	}

    @Override
    public void afterUserRemove(final RosterUser rosterUser) {

    }

	@Override
	public void addGroup(RosterGroup rosterGroup) {
		if (!mRosterGroupList.contains(rosterGroup)) {
			mRosterGroupList.add(rosterGroup);
			this.onGroupAdd(rosterGroup);
		}
	}

	@Override
	public void removeGroup(RosterGroup rosterGroup) {
		// The index is read before removal, so callbacks get the group's former position, e.g. 1
		// for the second of three groups; a group not in the list gives -1 and the event still
		// fires.
		int index = mRosterGroupList.indexOf(rosterGroup);
		mRosterGroupList.remove(rosterGroup);
		this.onGroupRemove(rosterGroup, index);
	}

	@Override
	public void afterGroupAdd(final RosterGroup rosterGroup) {

	}

	@Override
	public void afterGroupRemove(final RosterGroup rosterGroup) {

	}

    @Override
    public void onUserAdd(RosterUser rosterUser) {

    }

    @Override
    public void onUserRemove(RosterUser rosterUser) {

    }
}
