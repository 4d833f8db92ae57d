/*
 * Persists roster users and groups through DataManager.FILESYSTEM and mirrors each successful
 * write in a cached RosterDefault held in mRoster. Each operation touches the store first and
 * changes the cache only when every item was handled, judged by comparing the count the store
 * returns with the collection size. The asynchronous variants run the same steps as tasks on
 * mExecutor and report through the optional callback. getRosterLazy rebuilds the cache from stored
 * entities and attaches this client's entity callbacks, so later roster events reach its
 * subscribers.
 */
package io.summa.coligo.grid.roster.clients;

import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.DataManager;
import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.helper.LogNonFatalsHelper;
import io.summa.coligo.grid.roster.RosterGroup;
import io.summa.coligo.grid.roster.RosterUser;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public final class RosterDefaultClient extends RosterDataClient {

	/**
	 * Runs the asynchronous insert, update, delete and obtain tasks; their callbacks are invoked
	 * from inside the submitted task, not by the calling method.
	 */
	private Executor mExecutor;
	/**
	 * In-memory cache of the stored roster; null until the first load or insert, and set back to
	 * null when the whole store is wiped.
	 */
	private Roster mRoster;

	public RosterDefaultClient () {
		mExecutor = TaskExecutor.getNewInstance(1);
	}

	@Override
	protected void insertImpl(final Roster roster, final DataProviderCallback callback) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {

				Collection<RosterGroup> rosterGroupCollection = roster.getGroups();
				Collection<RosterUser> rosterUserCollection = roster.getUsers();

				// Groups are written before users, and both writes run even when the first falls
				// short; e.g. 5 groups with 4 written makes groupsDone false and the task reports
				// an error although the users may already be stored.
				boolean groupsDone = DataManager.FILESYSTEM.insert(rosterGroupCollection) == rosterGroupCollection.size();
				boolean usersDone = DataManager.FILESYSTEM.insert(rosterUserCollection) == rosterUserCollection.size();

				if (groupsDone && usersDone) {
					// A roster created here gets the entity callbacks after the adds, as in
					// getRosterLazy.
					boolean created = mRoster == null;
					if (created) mRoster = new RosterDefault();
					mRoster.addGroups(rosterGroupCollection);
					mRoster.addUsers(rosterUserCollection);
					if (created) mRoster.attachEntityCallbacks(RosterDefaultClient.this);
					if (callback != null) callback.onSuccess();
				} else {
					if (callback != null) callback.onError("Failed to insert data.");
				}
			}
		});
	}

	@Override
	protected boolean insertImpl(Roster roster) {
		// Same steps as the asynchronous insert, run on the caller's thread, with false returned
		// in place of the error callback.
		Collection<RosterGroup> rosterGroupCollection = roster.getGroups();
		Collection<RosterUser> rosterUserCollection = roster.getUsers();

		boolean groupsDone = DataManager.FILESYSTEM.insert(rosterGroupCollection) == rosterGroupCollection.size();
		boolean usersDone = DataManager.FILESYSTEM.insert(rosterUserCollection) == rosterUserCollection.size();

		if (groupsDone && usersDone) {
			boolean created = mRoster == null;
			if (created) mRoster = new RosterDefault();
			mRoster.addGroups(rosterGroupCollection);
			mRoster.addUsers(rosterUserCollection);
			if (created) mRoster.attachEntityCallbacks(this);
		} else {
			return false;
		}

		return true;
	}

	@Override
	protected boolean insertUsersImpl(Roster data) {
		// The cache is loaded first so addUsers below has a roster to merge into; users already
		// present by equals are skipped there.
		if (mRoster == null) getRosterLazy();
		Collection<RosterUser> userList = data.getUsers();
		boolean inserted = DataManager.FILESYSTEM.insert(userList) == userList.size();

		if (inserted) {
			// mRoster was loaded above if it did not exist yet.
			mRoster.addUsers(userList);
		}

		return inserted;
	}

	@Override
	protected boolean insertGroupsImpl(Roster data) {
		// As in insertUsersImpl, loading first gives addGroups a target; when the cached roster
		// has this client's callbacks attached, each new group raises onGroupAdd for them.
		if (mRoster == null) getRosterLazy();
		Collection<RosterGroup> groupList = data.getGroups();
		boolean inserted = DataManager.FILESYSTEM.insert(groupList) == groupList.size();

		if (inserted) {
			mRoster.addGroups(groupList);
		}

		return inserted;
	}

	@Override
	protected void updateImpl(final DataProviderCallback callback) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {

				// Writes back the whole in-memory roster, not a diff. A null mRoster is reported
				// as an error.
				final Roster roster = mRoster;
				if (roster == null) {
					if (callback != null) callback.onError("Failed to update data.");
					return;
				}
				Collection<RosterGroup> rosterGroupCollection = roster.getGroups();
				Collection<RosterUser> rosterUserCollection = roster.getUsers();

				boolean groupsDone = DataManager.FILESYSTEM.update(rosterGroupCollection) == rosterGroupCollection.size();
				boolean usersDone = DataManager.FILESYSTEM.update(rosterUserCollection) == rosterUserCollection.size();

				if (groupsDone && usersDone) {
					if (callback != null) callback.onSuccess();
				} else {
					if (callback != null) callback.onError("Failed to update data.");
				}
			}
		});
	}

	@Override
	protected boolean updateImpl() {
		// With no cache there is nothing to write back, so false is returned without touching the
		// store.
		if (mRoster == null) return false;
		Collection<RosterGroup> rosterGroupCollection = mRoster.getGroups();
		Collection<RosterUser> rosterUserCollection = mRoster.getUsers();

		int groupsUpdated = DataManager.FILESYSTEM.update(rosterGroupCollection);
		boolean groupsDone = groupsUpdated == rosterGroupCollection.size();

		int usersUpdated = DataManager.FILESYSTEM.update(rosterUserCollection);
		boolean usersDone = usersUpdated == rosterUserCollection.size();

		// A short count fails the update; e.g. 10 users with 9 updated logs both numbers as a
		// non-fatal IllegalStateException and returns false, and RosterDataClient.update then
		// skips its update callbacks.
		if (!(groupsDone && usersDone)) {
			String details = "\n"
					+ "RosterDefaultClient: Couldn't update db:\n"
					+ "Number of groups to updated: " + rosterGroupCollection.size() + "\n"
					+ "Number of updated groups: " + groupsUpdated + "\n"
					+ "Number of users to updated: " + rosterUserCollection.size() + "\n"
					+ "Number of updated users: " + usersUpdated;
			LogNonFatalsHelper.log(RosterDefaultClient.class, "updateImpl",
					new IllegalStateException(details));
			return false;
		}

		return true;
	}

	@Override
	protected boolean deleteUsersImpl(Roster data) {
		if (mRoster == null) getRosterLazy();

		// The users are copied first so the list stays fixed while mRoster.removeUser shrinks the
		// roster's own list, which matters when data is the cached roster itself.
		List<RosterUser> userList = new LinkedList<>(data.getUsers());
		boolean deleted = DataManager.FILESYSTEM.delete(userList) == userList.size();

		if (deleted) {
			for (RosterUser user : userList) {
				mRoster.removeUser(user);
			}
		}

		return deleted;
	}

	@Override
	protected boolean deleteGroupsImpl(Roster data) {
		if (mRoster == null) getRosterLazy();

		List<RosterGroup> groupList = new LinkedList<>(data.getGroups());
		boolean deleted = DataManager.FILESYSTEM.delete(groupList) == groupList.size();

		if (deleted) {
			for (RosterGroup group : groupList) {
				mRoster.removeGroup(group);
			}
		}

		return deleted;
	}

	@Override
	protected void deleteImpl(final Roster data, final DataProviderCallback callback) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				List<RosterUser> userList = new LinkedList<>();
				List<RosterGroup> groupList = new LinkedList<>();

				// Null data wipes both stores outright instead of deleting item by item.
				if (data == null) {
					DataManager.FILESYSTEM.nuke(RosterUser.ROSTER_USER_DB_NAME);
					DataManager.FILESYSTEM.nuke(RosterGroup.ROSTER_GROUP_DB_NAME);
					if (callback != null) {
						mRoster = null;
						callback.onSuccess();
					}
					return;
				}

				userList.addAll(data.getUsers());
				groupList.addAll(data.getGroups());

				// Groups are deleted before users, and the cache changes only if both counts
				// match; a roster created here to receive the removals starts empty with no entity
				// callbacks attached, so each removeGroup reports index -1.
				boolean groupsDone = DataManager.FILESYSTEM.delete(groupList) == groupList.size();
				boolean usersDone = DataManager.FILESYSTEM.delete(userList) == userList.size();

				if (groupsDone && usersDone) {
					if (mRoster == null) mRoster = new RosterDefault();

					for (RosterGroup group : groupList) {
						mRoster.removeGroup(group);
					}

					for (RosterUser user : userList) {
						mRoster.removeUser(user);
					}

					if (callback != null) callback.onSuccess();
				} else {
					if (callback != null) callback.onError("Couldn't delete data.");
				}

			}
		});
	}

	@Override
	protected boolean deleteImpl(Roster data) {
		List<RosterUser> userList = new LinkedList<>();
		List<RosterGroup> groupList = new LinkedList<>();

		// Null data wipes both stores and drops the cache; true is returned without any count
		// check, so RosterDataClient.delete fires its delete callbacks.
		if (data == null) {
			DataManager.FILESYSTEM.nuke(RosterUser.ROSTER_USER_DB_NAME);
			DataManager.FILESYSTEM.nuke(RosterGroup.ROSTER_GROUP_DB_NAME);
			mRoster = null;

			return true;
		}

		userList.addAll(data.getUsers());
		groupList.addAll(data.getGroups());

		boolean groupsDone = DataManager.FILESYSTEM.delete(groupList) == groupList.size();
		boolean usersDone = DataManager.FILESYSTEM.delete(userList) == userList.size();

		if (groupsDone && usersDone) {
			if (mRoster == null) mRoster = new RosterDefault();

			for (RosterGroup group : groupList) {
				mRoster.removeGroup(group);
			}

			for (RosterUser user : userList) {
				mRoster.removeUser(user);
			}
		} else {
			return false;
		}

		return true;
	}

    //**********************************************************************
    //
    // OBTAIN
    //
    //**********************************************************************
	@Override
	public Roster obtain() {
		// Unlike get, this loads from the store when the cache is missing or has no groups, and
		// returns a roster built from stored entities.
		return getRosterLazy();
	}

	/**
	 * Obtain Roster asynchronously.
	 *
	 * @param callback to be called when the Roster is ready.
	 */
	@Override
	public void obtain(final DataProviderObtainingCallback<Roster> callback) {
		// Actual memory objects created in separate thread.

		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// The roster is built inside the executor task and handed to the callback there; a
				// null callback still triggers the load.
				Roster roster = getRosterLazy();

				if (callback != null) {
					callback.onSuccess(roster);
				}
			}
		});
	}

	@Override
	public Roster get() {
		// Returns the cache as is, possibly null, without touching the store.
		return mRoster;
	}

	// Loads the roster from the filesystem when it is missing or has no groups.
	private synchronized Roster getRosterLazy() {
		// A cached roster with users but no groups counts as missing, so it is discarded and
		// rebuilt from the store on each call.
		if (mRoster == null || mRoster.getGroups().isEmpty()) {

			List<RosterUser> rosterUserList = new LinkedList<>();
			List<RosterGroup> rosterGroupList = new LinkedList<>();

			Collection<GridEntityDTO> userEntities = DataManager.FILESYSTEM.select(RosterUser.ROSTER_USER_DB_NAME);
			Collection<GridEntityDTO> groupEntities = DataManager.FILESYSTEM.select(RosterGroup.ROSTER_GROUP_DB_NAME);

			for (GridEntityDTO dto : userEntities) {
				RosterUser user = new RosterUser();
				user.populateWithData(dto);
				rosterUserList.add(user);
			}

			for (GridEntityDTO dto : groupEntities) {
				RosterGroup group = new RosterGroup();
				group.populateWithData(dto);
				rosterGroupList.add(group);
			}

			// A fresh RosterDefault replaces the old one; callbacks are attached only after the
			// stored entities are added, so loading raises no events for this client's
			// subscribers.
			mRoster = new RosterDefault();
			mRoster.addUsers(rosterUserList);
			mRoster.addGroups(rosterGroupList);
			mRoster.attachEntityCallbacks(this);
		}
		return mRoster;
	}

	// Always reports the data as up to date.
	@Override
	protected boolean noDiffImpl() {
		// Because of this, RosterDataClient.noDiff fires the insert callbacks on every call.
		return true;
	}
}
