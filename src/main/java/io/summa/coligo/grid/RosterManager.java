/*
 * Keeps a locally stored roster of users and groups in step with the server's roster channel, and
 * pushes roster-changing requests to that channel. Four message callbacks, handed out by
 * getListenerMap under their event names, each queue the incoming envelope on one single-thread
 * executor. Full-roster and diff events, client registration and error recovery therefore run one
 * at a time, in the order they were queued. A full roster replaces all stored data and resets the
 * per-kind diff versions to 0. Each group, user or member diff is checked against its stored
 * version, applied through RosterProvider, and its new version is saved only when every database
 * step succeeded; an out-of-step version or a failed full store sends a fetch_all request.
 */
package io.summa.coligo.grid;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelStackListener;
import io.summa.coligo.grid.diff.DiffVersion;
import io.summa.coligo.grid.diff.DiffVersionProvider;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.helper.LogNonFatalsHelper;
import io.summa.coligo.grid.mapper.DiffAddDeserializer;
import io.summa.coligo.grid.mapper.DiffAddOperationValue;
import io.summa.coligo.grid.mapper.RosterMapper;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.roster.DiffRosterGroupOperation;
import io.summa.coligo.grid.roster.DiffRosterMemberOperation;
import io.summa.coligo.grid.roster.DiffRosterUserOperation;
import io.summa.coligo.grid.roster.IRosterManager;
import io.summa.coligo.grid.roster.RosterGroup;
import io.summa.coligo.grid.roster.RosterGroupDiffOperationAddValue;
import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.roster.RosterUpdateListener;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.RosterUserDiffOperationAddValue;
import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.grid.roster.clients.RosterDataClient;
import io.summa.coligo.grid.roster.clients.RosterDefault;
import io.summa.coligo.grid.roster.clients.RosterDefaultClient;
import io.summa.coligo.grid.roster.diff.DiffResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subscribers are RosterUpdateListener instances, and events are the RosterEvent values below,
 * which the two notify methods turn into listener calls.
 */
public class RosterManager extends GridConnectedManager<RosterUpdateListener, RosterManager.RosterEvent> implements IRosterManager, ChannelStackListener {

    /**
     * The event names serve as keys in getListenerMap; the three diff names are also the keys
     * under which each kind's diff version is stored in DiffVersion, together with getClass().
     */
    public static final String ON_GROUP_DIFF = "group_diff";
    public static final String ON_MEMBER_DIFF = "member_diff";
    /**
     * Only this name is private, so outside code can refer to the three diff event names but not
     * to the full-roster one.
     */
    private static final String ON_ROSTER_FULL = "roster_full";
    public static final String ON_USER_DIFF = "user_diff";

    /**
     * Static, so every RosterManager instance shares it; it counts consecutive fetch_all requests
     * sent because a full roster could not be stored, and it returns to 0 after a successful store
     * or once the limit is hit.
     */
    private static int FETCH_COUNTER;
    /**
     * Upper bound that shouldFetch compares the counter against, allowing at most 10 fetches in a
     * row.
     */
    private static int MAX_FETCH_COUNT = 10;

    /**
     * ROSTER_FULL tells listeners the whole roster was replaced or confirmed unchanged;
     * ROSTER_UPDATE tells them stored roster data changed.
     */
    enum RosterEvent {
        ROSTER_FULL, ROSTER_UPDATE
    }

    private static String tag = RosterManager.class.getSimpleName();
    /**
     * A single worker thread, so a diff can never be applied while a full roster or another diff
     * is still being written.
     */
    private ExecutorService executor;
    /**
     * Only memberDiffEvent uses this shared instance; group and user diffs build their own Gson
     * with a type adapter on each call.
     */
    private final Gson gson;

    private IMessageCallback mRosterFullListener;
    private IMessageCallback mGroupDiffListener;
    private IMessageCallback mUserDiffListener;
    private IMessageCallback mMemberDiffListener;

    public RosterManager() {
        // Created before the callbacks below, because they capture it and submit work to it.
        executor = Executors.newSingleThreadExecutor();
        gson = new Gson();

        mRosterFullListener = new IMessageCallback() {
            @Override
            public void onMessage(final Envelope envelope) {
                Log.d(tag, "mRosterFullListener() called with: envelope = [" + envelope + "]");
                // The handler runs on the executor rather than on the thread delivering the
                // message, so roster messages are processed in the order they arrived.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        rosterFullEvent(envelope);
                    }
                });
            }
        };
        mGroupDiffListener = new IMessageCallback() {
            @Override
            public void onMessage(final Envelope envelope) {
                Log.d(tag, "mGroupDiffListener() called with: envelope = [" + envelope + "]");
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        groupDiffEvent(envelope);
                    }
                });
            }
        };
        mUserDiffListener = new IMessageCallback() {
            @Override
            public void onMessage(final Envelope envelope) {
                Log.d(tag, "mUserDiffListener() called with: envelope = [" + envelope + "]");
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        userDiffEvent(envelope);
                    }
                });
            }
        };
        mMemberDiffListener = new IMessageCallback() {
            @Override
            public void onMessage(final Envelope envelope) {
                Log.d(tag, "mMemberDiffListener() called with: envelope = [" + envelope + "]");
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        memberDiffEvent(envelope);
                    }
                });
            }
        };
    }

    @Override
    public void onError(GridError error) {
        // A channel error triggers RosterProvider.obtain on the executor, queued behind any roster
        // events still waiting.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RosterProvider.INSTANCE.obtain();
            }
        });
    }

    @Override
    public void onJoin(Envelope envelope) {
        // Runs on the calling thread, not the executor, and reaches the public subscriber list
        // rather than the internal one.
        notifyObservers(RosterEvent.ROSTER_UPDATE);
    }

    Map<String, IMessageCallback> getListenerMap() {
        // A new map is built on each call from the four callbacks created in the constructor, so
        // callers can change it without affecting this manager.
        Map<String, IMessageCallback> listenerMap = new HashMap<>();
        listenerMap.put(ON_ROSTER_FULL, mRosterFullListener);
        listenerMap.put(ON_GROUP_DIFF, mGroupDiffListener);
        listenerMap.put(ON_USER_DIFF, mUserDiffListener);
        listenerMap.put(ON_MEMBER_DIFF, mMemberDiffListener);
        return listenerMap;
    }


    @Override
    public void createPrivateGroup(final String name) {
        // An empty or null name is dropped silently, with no push and no error report.
        if (TextUtils.isEmpty(name)) return;
        Log.d(tag, "createPrivateGroup() called with: " + "name = [" + name + "]");
        // Only the request is pushed; the locally stored roster changes only when a later roster
        // event is handled on the executor.
        grid.getRosterChannelInternal().push("group_create_private", RosterMapper.mapGroupCreatePrivateToJsonNode(name), new PushCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(final GridError error) {
                // Push failures go to the grid's error manager; success needs no action here.
                grid.getErrorManager().prepareGridError(error);
            }
        });
    }

    @Override
    public void updatePrivateGroup(final String id, final String name) {
        // Both the group id and the new name must be non-empty, otherwise the call does nothing.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) return;
        Log.d(tag, "updatePrivateGroup() called with: " + "groupId = [" + id + "], name = [" + name + "]");
        grid.getRosterChannelInternal().push("group_update_private", RosterMapper.mapGroupUpdatePrivateToJsonNode(id, name), new PushCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(final GridError error) {
                grid.getErrorManager().prepareGridError(error);
            }
        });
    }

    @Override
    public void deletePrivateGroup(final String id) {
        // An empty or null id makes the call a no-op.
        if (TextUtils.isEmpty(id)) return;
        Log.d(tag, "deletePrivateGroup() called with: " + "groupId = [" + id + "]");
        grid.getRosterChannelInternal().push("group_delete_private", RosterMapper.mapGroupDeletePrivateToJsonNode(id), new PushCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(final GridError error) {
                grid.getErrorManager().prepareGridError(error);
            }
        });
    }

    @Override
    public void addMember(final String groupId, String... uuid) {
        // Varargs are wrapped with Arrays.asList and passed to the list overload, so calling it
        // with no ids yields an empty list and no push.
        addMember(groupId, Arrays.asList(uuid));
    }

    @Override
    public void addMember(final String groupId, List<String> members) {
        // An empty list ends the call, while a null list throws NullPointerException on isEmpty.
        if (TextUtils.isEmpty(groupId) || members.isEmpty()) return;
        grid.getRosterChannelInternal().push("member_add", RosterMapper.mapMemberAddOrRemoveToJsonNode(groupId, members), new PushCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(final GridError error) {
                grid.getErrorManager().prepareGridError(error);
            }
        });
    }

    @Override
    public void removeMember(final String groupId, String... uuid) {
        removeMember(groupId, Arrays.asList(uuid));
    }

    @Override
    public void removeMember(final String groupId, List<String> uuid) {
        // Same checks as addMember; add and remove share one payload mapper and differ only in the
        // event name.
        if (TextUtils.isEmpty(groupId) || uuid.isEmpty()) return;
        grid.getRosterChannelInternal().push("member_remove", RosterMapper.mapMemberAddOrRemoveToJsonNode(groupId, uuid), new PushCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(final GridError error) {
                grid.getErrorManager().prepareGridError(error);
            }
        });
    }

    @Override
    public void addFavoriteMember(String... uuid) {
        // Delegates to the list overload, which does the empty check and the push.
        addFavoriteMember(Arrays.asList(uuid));
    }

    @Override
    public void addFavoriteMember(List<String> uuid) {
        // No group id is sent; the payload holds only the user ids.
        if (uuid.isEmpty()) {
            return;
        }
        grid.getRosterChannelInternal().push("member_add_to_favorite_group", RosterMapper.mapFavoriteAddOrRemoveToJsonNode(uuid), new PushCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(final GridError error) {
                grid.getErrorManager().prepareGridError(error);
            }
        });
    }

    @Override
    public void removeFavoriteMember(String... uuid) {
        removeFavoriteMember(Arrays.asList(uuid));
    }

    @Override
    public void removeFavoriteMember(List<String> uuid) {
        // An empty list skips the push; a null list throws NullPointerException.
        if (uuid.isEmpty()) {
            return;
        }
        grid.getRosterChannelInternal().push("member_remove_from_favorite_group", RosterMapper.mapFavoriteAddOrRemoveToJsonNode(uuid), new PushCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(final GridError error) {
                grid.getErrorManager().prepareGridError(error);
            }
        });
    }

    @Override
    public boolean isFavouriteMember(RosterUser user) {
        // Returns false when there is no stored roster; otherwise scans the groups for one whose
        // type is "favorite" and whose id appears in the user's group list.
        RosterDefault roster = getRoster();
        if (roster != null) {
        for (RosterGroup group : roster.getGroups()) {
                // For example, if a group has type "favorite" and id "g1" and the user's groups
                // contain "g1", the result is true; a user with no such group id gets false after
                // the full scan.
                if (group.getFieldValue(RosterGroup.TYPE) != null && "favorite".equals(group.getFieldValue(RosterGroup.TYPE)) && user.getGroups().contains(group.getFieldValue(RosterGroup.ID))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public RosterDefault getRoster() {
        // The stored data for RosterDefaultClient is cast to RosterDefault, so a different stored
        // type would throw ClassCastException.
        return (RosterDefault) RosterProvider.INSTANCE.getData(RosterDefaultClient.class);
    }

    @Override
    public void registerClient(final RosterDataClient clientDelegate) {
        // Obtain and register run on the executor, so a new client is attached only after roster
        // events queued before it have been handled.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RosterProvider.INSTANCE.obtain();
                RosterProvider.INSTANCE.register(clientDelegate);
            }
        });
    }

    @Override
    public void unregisterClient(final RosterDataClient clientDelegate) {
        // Queued on the same executor, so an unregister cannot overtake a register call made
        // earlier.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RosterProvider.INSTANCE.unregister(clientDelegate);
            }
        });
    }

    @Override
    public void orderGroups(List<String> groupsUuids) {
        // The list is sent as given; its order is the requested group order, and an empty list
        // sends nothing.
        if (groupsUuids.isEmpty()) {
            return;
        }
        grid.getRosterChannelInternal().push("group_order", RosterMapper.mapGroupOrder(groupsUuids), new PushCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(final GridError error) {
                grid.getErrorManager().prepareGridError(error);
            }
        });
    }

    /**
     * Called after a successful full-roster store and when the fetch limit is reached.
     */
    private static void resetFetchCounter() {
        FETCH_COUNTER = 0;
    }

    private static boolean canFetchMore() {
        // True while fewer than MAX_FETCH_COUNT fetches have been counted, that is, for counter
        // values 0 through 9.
        return MAX_FETCH_COUNT > FETCH_COUNTER;
    }

    /**
     * Calls 1 to 10 in a row return true and raise the counter to 10; call 11 returns false and
     * resets it to 0, so a failing store causes bursts of at most ten fetches, each followed by
     * one skipped fetch.
     */
    private static boolean shouldFetch() {
        if (!canFetchMore()) {
            Log.e(tag, "shouldFetch: Reached max fetched, stopping the fetch loop");
            resetFetchCounter();
            return false;
        }
        FETCH_COUNTER++;
        return true;
    }

    /**
     * Asks the channel for the whole roster; the callbacks only log, and errors are not forwarded
     * to the error manager.
     */
    private void fetchAll() {
        Log.d(tag, "fetchAll() called");
        // The payload is an empty JSON object built with Jackson.
        grid.getRosterChannelInternal().push("fetch_all", new ObjectMapper().createObjectNode(), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.d(tag, "fetchAll onSuccess() called");

            }

            @Override
            public void onError(GridError error) {
                Log.d(tag, "fetchAll onError() called: " + error.getErrorMessage());
            }
        });
    }

    /**
     * Calls each listener in the public subscriber list; the extra objects are ignored.
     */
    @Override
    protected void notifyObservers(RosterEvent event, Object... objects) {
        for (RosterUpdateListener listener : mSubscriberList) {
            switch (event) {
                case ROSTER_UPDATE:
                    listener.onRosterUpdate();
                    break;
                case ROSTER_FULL:
                    listener.onRosterFull();
                    break;
            }
        }
    }

    /**
     * Same mapping as notifyObservers but over the internal subscriber list, which receives every
     * event raised by the roster handlers.
     */
    @Override
    protected void notifyInternalObservers(RosterEvent event, Object... objects) {
        for (RosterUpdateListener listener : mSubscriberInternalList) {
            switch (event) {
                case ROSTER_UPDATE:
                    listener.onRosterUpdate();
                    break;
                case ROSTER_FULL:
                    listener.onRosterFull();
                    break;
            }
        }
    }

    /**
     * Replaces the stored roster with the envelope's full payload: versions are reset, everything
     * is deleted (delete with null), then the mapped roster is inserted.
     */
    protected void rosterFullEvent(final Envelope envelope) {
        // Versions are set to "0" before the delete, so they are reset even when the delete or
        // insert that follows fails.
        resetDiffVersion();

        // remove all
        if (!RosterProvider.INSTANCE.delete(null)) {
            // If the wipe fails, nothing is inserted; a refetch is requested unless shouldFetch
            // reports the limit was reached.
            LogNonFatalsHelper.log(RosterManager.class, "rosterFullEvent", new IllegalStateException("Couldn't insert full roster."));
            if (shouldFetch()) {
                fetchAll();
            }
            return;
        }
        // insert new
        Roster roster = io.summa.coligo.grid.roster.RosterMapper.MAP.fromJson(envelope.getPayload());
        // The second argument is passed as false; a failed insert takes the same log-and-refetch
        // path as a failed delete.
        if (!RosterProvider.INSTANCE.insert(roster, false)) {
            LogNonFatalsHelper.log(RosterManager.class, "rosterFullEvent", new IllegalStateException("Couldn't insert full roster."));
            if (shouldFetch()) {
                fetchAll();
            }
            return;
        }
        // A successful store ends any fetch loop, so the next failure again gets a fresh run of
        // ten fetches.
        resetFetchCounter();
        notifyInternalObservers(RosterEvent.ROSTER_FULL);
    }

    /**
     * Writes "0" for group, user and member diffs under this class's key and saves all three in
     * one updateVersion call.
     */
    private void resetDiffVersion() {
        DiffVersion version = DiffVersionProvider.INSTANCE.obtain();
        version.setVersion(getClass(), ON_GROUP_DIFF, "0");
        version.setVersion(getClass(), ON_USER_DIFF, "0");
        version.setVersion(getClass(), ON_MEMBER_DIFF, "0");
        DiffVersionProvider.INSTANCE.updateVersion(version);
    }

    /**
     * Applies one group diff: parse, handle the no-diff case, check the version step, apply it to
     * the roster in memory, then write each kind of change to the database and save the new
     * version.
     */
    protected void groupDiffEvent(final Envelope envelope) {
        Roster roster = RosterProvider.INSTANCE.obtain();
        final String JSON = envelope.getPayload().toString();
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The deserializer makes DiffAddOperationValue entries in the payload parse as
        // RosterGroupDiffOperationAddValue.
        gsonBuilder.registerTypeAdapter(DiffAddOperationValue.class, new DiffAddDeserializer<RosterGroupDiffOperationAddValue>(RosterGroupDiffOperationAddValue.class));
        // parse diff
        DiffRosterGroupOperation operation = gsonBuilder.create().fromJson(JSON, DiffRosterGroupOperation.class);
        // A no-diff reply means the server sees nothing to change, so no version check or database
        // write is done.
        if (operation.getNoDiff() != null) {
            Log.d(tag, "groupDiffEvent: no diff received");
            noDiffEvent();
            return;
        }

        DiffVersion version = DiffVersionProvider.INSTANCE.obtain();

        // Both versions are parsed as ints, so a non-numeric or null version string throws
        // NumberFormatException on the executor thread.
        int localVersion = Integer.parseInt(version.getVersion(getClass(), ON_GROUP_DIFF));
        int remoteVersion = Integer.parseInt(operation.getVersion());
        // On a failed increment check, fetchAll is called directly, without the shouldFetch limit
        // used by rosterFullEvent.
        if (!version.isValidIncrement(localVersion, remoteVersion)) {
            LogNonFatalsHelper.log(RosterManager.class, "groupDiffEvent", new IllegalStateException("groupDiffEvent: invalid version increment - local: "+localVersion+", server: "+remoteVersion+" (expect this a lot tbh), fetching all" + " JSON:\n" + JSON));
            fetchAll();
            return;
        }
        Log.d(tag, "groupDiffEvent: valid version increment");
        // A parser failure returns before any database work, leaving the stored version as it was.
        DiffResult<RosterGroup> result = io.summa.coligo.grid.roster.RosterMapper.MAP.performGroupDiffOperation(operation, roster);
        if (!result.isSuccess()) {
            LogNonFatalsHelper.log(RosterManager.class, "groupDiffEvent", new IllegalStateException("Unsuccessful update of the group diff (parser) JSON:\n" + JSON));
            return;
        }

        // Stays true unless a database step fails; the loop stops at the first failure.
        boolean dbSuccess = true;
        RosterDefault diffRoster = new RosterDefault();
        Map<DiffResult.DIFF_TYPE, Collection<RosterGroup>> affectedGroups = result.getAffected();
        // Collects groups from every entry processed so far, so the UPDATED notification also
        // includes groups from entries iterated before it.
        Set<RosterGroup> changedGroups = new LinkedHashSet<>();
        for (Map.Entry affectedGroup : affectedGroups.entrySet()) {
            // A fresh RosterDefault holds only the current entry's groups, so added and removed
            // groups are not mixed in one database call.
            diffRoster = new RosterDefault();
            Collection<RosterGroup> groups = (Collection<RosterGroup>) affectedGroup.getValue();
            changedGroups.addAll(groups);
            switch ((DiffResult.DIFF_TYPE) affectedGroup.getKey()) {
                case ADDED:
                    diffRoster.addGroups(groups);
                    if (!RosterProvider.INSTANCE.insertGroups(diffRoster)) {
                        Log.e(tag, "groupDiffEvent: db operation failed");
                        dbSuccess = false;
                    }
                    break;
                case UPDATED:
                    // Updated groups are stored by RosterProvider.update, which updates the whole
                    // roster rather than the listed groups only, and they are reported to clients
                    // only when that succeeds.
                    dbSuccess = updateRoster();
                    if (dbSuccess) {
                        notifyGroupsAffected(changedGroups);
                    }
                    else {
                        Log.e(tag, "groupDiffEvent: db operation failed");
                    }
                    break;
                case REMOVED:
                    diffRoster.addGroups(groups);
                    if (!RosterProvider.INSTANCE.deleteGroups(diffRoster)) {
                        Log.e(tag, "groupDiffEvent: db operation failed");
                        dbSuccess = false;
                    }
                    break;
            }
            // After a failed step the remaining entries are skipped.
            if (!dbSuccess) {
                break;
            }
        }
        // The version is saved only when all steps succeeded, so after a failure the stored
        // version stays at its earlier value.
        if (dbSuccess) {
            Log.d(tag, "groupDiffEvent: successful insert into database");
            // update diff version
            version.setVersion(getClass(), ON_GROUP_DIFF, operation.getVersion());
            if (DiffVersionProvider.INSTANCE.updateVersion(version)) {
                Log.d(tag, "groupDiffEvent: successful version update");
            }
            else {
                LogNonFatalsHelper.log(RosterManager.class, "groupDiffEvent", new IllegalStateException("groupDiffEvent: failed version update" + " JSON:\n" + JSON));
            }
        }
        else {
            LogNonFatalsHelper.log(RosterManager.class, "groupDiffEvent", new IllegalStateException("Unsuccessful update of the group diff (db) JSON:\n" + JSON));
        }
    }

    /**
     * Applies one user diff in the same way as groupDiffEvent, but users with an empty uuid are
     * left out of inserts, deletes and notifications.
     */
    protected void userDiffEvent(final Envelope envelope) {
        Roster roster = RosterProvider.INSTANCE.obtain();
        final String JSON = envelope.getPayload().toString();
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The add values in a user diff parse as RosterUserDiffOperationAddValue.
        gsonBuilder.registerTypeAdapter(DiffAddOperationValue.class, new DiffAddDeserializer<RosterUserDiffOperationAddValue>(RosterUserDiffOperationAddValue.class));

        // parse diff
        DiffRosterUserOperation operation = gsonBuilder.create().fromJson(JSON, DiffRosterUserOperation.class);
        DiffVersion version = DiffVersionProvider.INSTANCE.obtain();

        // The version record is already loaded at this point, but a no-diff reply returns without
        // using it.
        if (operation.getNoDiff() != null) {
            Log.d(tag, "userDiffEvent: no diff received");
            noDiffEvent();
            return;
        }

        int localVersion = Integer.parseInt(version.getVersion(getClass(), ON_USER_DIFF));
        int remoteVersion = Integer.parseInt(operation.getVersion());
        // As with groups, a failed increment check sends fetch_all with no limit on repeats.
        if (!version.isValidIncrement(localVersion, remoteVersion)) {
            LogNonFatalsHelper.log(RosterManager.class, "userDiffEvent", new IllegalStateException("userDiffEvent: invalid version increment - local: "+localVersion+", server: "+remoteVersion+" (expect this a lot tbh), fetching all all" + " JSON:\n" + JSON));
            fetchAll();
            return;
        }
        Log.d(tag, "userDiffEvent: valid version increment");
        DiffResult<RosterUser> result = io.summa.coligo.grid.roster.RosterMapper.MAP.performUserDiffOperation(operation, roster);
        if (!result.isSuccess()) {
            // Roster size appears in the log only; a null roster or user list is reported as 0.
            int rosterSize = roster != null && roster.getUsers() != null ? roster.getUsers().size() : 0;
            LogNonFatalsHelper.log(RosterManager.class, "userDiffEvent", new IllegalStateException("Unsuccessful update of the user diff (parser) JSON:\n" + JSON + ",\nRoster size: " + rosterSize));
            return;
        }
        boolean dbSuccess = true;
        Map<DiffResult.DIFF_TYPE, Collection<RosterUser>> affectedUsers = result.getAffected();
        for (Map.Entry affectedUser : affectedUsers.entrySet()) {
            RosterDefault diffRoster = new RosterDefault();
            // Built anew for each entry, unlike changedGroups, so each notification lists only
            // that entry's users with a uuid.
            Set<RosterUser> changedUsers = new LinkedHashSet<>();
            for (RosterUser rosterUser : (Collection<RosterUser>) affectedUser.getValue()) {
                if (!TextUtils.isEmpty(rosterUser.getUuid())) {
                    changedUsers.add(rosterUser);
                }
            }
            switch ((DiffResult.DIFF_TYPE) affectedUser.getKey()) {
                case ADDED:
                    // Repeats the uuid filter from the loop above, so the inserted users match
                    // changedUsers.
                    for (RosterUser rosterUser : (Collection<RosterUser>) affectedUser.getValue()) {
                        if (!TextUtils.isEmpty(rosterUser.getUuid())) {
                            diffRoster.addUser(rosterUser);
                        }
                    }
                    if (!RosterProvider.INSTANCE.insertUsers(diffRoster)) {
                        Log.e(tag, "userAddEvent: db operation failed");
                        dbSuccess = false;
                    }
                    break;
                case UPDATED:
                    // As for groups, updates go through the whole-roster update and are followed
                    // by a per-user data notification.
                    dbSuccess = updateRoster();
                    if (dbSuccess) {
                        notifyUsersAffected(changedUsers);
                    }
                    else {
                        Log.e(tag, "userDiffEvent: db operation failed");
                    }
                    break;
                case REMOVED:
                    // Deletion uses the already filtered set, so users without a uuid are never
                    // sent for deletion.
                    diffRoster.addUsers(changedUsers);
                    if (!RosterProvider.INSTANCE.deleteUsers(diffRoster)) {
                        Log.e(tag, "userAddEvent: db operation failed");
                        dbSuccess = false;
                    }
                    break;
            }
            if (!dbSuccess) {
                break;
            }
        }
        if (dbSuccess) {
            Log.d(tag, "userDiffEvent: successful insert into database");
            // update diff version
            version.setVersion(getClass(), ON_USER_DIFF, operation.getVersion());
            if (DiffVersionProvider.INSTANCE.updateVersion(version)) {
                Log.d(tag, "userDiffEvent: successful version update");
            }
            else {
                LogNonFatalsHelper.log(RosterManager.class, "userDiffEvent", new IllegalStateException("userDiffEvent: failed version update JSON:\n" + JSON));
            }
        }
        else {
            // Builds a diagnostic log listing each affected user's ID field and whether the stored
            // roster contains that user.
            StringBuilder idsOfUsers = new StringBuilder();
            int rosterSize = 0;
            if (roster != null && roster.getUsers() != null) {
                rosterSize = roster.getUsers().size();
                for (Map.Entry entity : affectedUsers.entrySet()) {
                    for (RosterUser user : (Collection<RosterUser>) entity.getValue()) {
                        if (!idsOfUsers.toString().isEmpty()) {
                            idsOfUsers.append("\n");
                        }
                        // Membership is checked with contains, so it depends on RosterUser's
                        // equals.
                        if (roster.getUsers().contains(user)) {
                            idsOfUsers.append("User is part of roster with requested id: ");
                        }
                        else {
                            idsOfUsers.append("User is not part of roster with requested id: ");
                        }
                        idsOfUsers.append(user.getFieldValue(RosterUser.ID));
                    }
                }
            }
            else {
                idsOfUsers.append("Roster is null/No user is available.");
            }

            LogNonFatalsHelper.log(RosterManager.class, "userDiffEvent", new IllegalStateException("Unsuccessful update of the user diff (db) JSON:\n" + JSON + ",\nRoster size: " + rosterSize + ",\nRoster users:\n " + idsOfUsers.toString()));
        }

    }

    /**
     * Applies one member diff; every change kind triggers a whole-roster update instead of a
     * per-item insert or delete.
     */
    protected void memberDiffEvent(final Envelope envelope) {
        Roster roster = RosterProvider.INSTANCE.obtain();
        // The shared plain Gson is used here, with no custom add-value deserializer.
        final String JSON = envelope.getPayload().toString();

        // parse diff
        DiffRosterMemberOperation operation = gson.fromJson(JSON, DiffRosterMemberOperation.class);
        DiffVersion version = DiffVersionProvider.INSTANCE.obtain();

        if (operation.getNoDiff() != null) {
            Log.d(tag, "memberDiffEvent: no diff received");
            noDiffEvent();
            return;
        }

        int localVersion = Integer.parseInt(version.getVersion(getClass(), ON_MEMBER_DIFF));
        int remoteVersion = Integer.parseInt(operation.getVersion());
        // On a failed version step, fetch_all is sent and the diff is dropped.
        if (!version.isValidIncrement(localVersion, remoteVersion)) {
            LogNonFatalsHelper.log(RosterManager.class, "memberDiffEvent", new IllegalStateException("memberDiffEvent: invalid version increment - local: "+localVersion+", server: "+remoteVersion+" (expect this a lot tbh), fetching all all" + " JSON:\n" + JSON));
            fetchAll();
            return;
        }
        Log.d(tag, "memberDiffEvent: valid version increment");
        DiffResult<RosterUser> result = io.summa.coligo.grid.roster.RosterMapper.MAP.performMemberDiffOperation(operation, roster);
        if (!result.isSuccess()) {
            LogNonFatalsHelper.log(RosterManager.class, "memberDiffEvent", new IllegalStateException("Unsuccessful update of the member diff (parser) JSON:\n" + JSON));
            return;
        }
        boolean dbSuccess = true;
        Map<DiffResult.DIFF_TYPE, Collection<RosterUser>> affectedMembers = result.getAffected();
        Set<RosterUser> changedUsers = new LinkedHashSet<>();
        for (Map.Entry affectedUser : affectedMembers.entrySet()) {
            // Affected users from all entries are gathered for the notification sent once at the
            // end of the method.
            changedUsers.addAll((Collection<? extends RosterUser>) affectedUser.getValue());
            switch ((DiffResult.DIFF_TYPE) affectedUser.getKey()) {
                case ADDED:
                case UPDATED:
                case REMOVED:
                    // All three kinds share one call, so an entry is stored by the same roster
                    // update whether users were added, changed or removed.
                    dbSuccess = updateRoster();
                    break;
            }
            if (!dbSuccess) {
                Log.e(tag, "memberDiffEvent: db operation failed");
                break;
            }
        }
        // After the version branch, changedUsers is passed to notifyUsersAffected whether or not
        // the database step succeeded; only the earlier returns skip it.
        if (dbSuccess) {
            Log.d(tag, "memberDiffEvent: successful insert into database");
            // update diff version
            version.setVersion(getClass(), ON_MEMBER_DIFF, operation.getVersion());
            if (DiffVersionProvider.INSTANCE.updateVersion(version)) {
                Log.d(tag, "memberDiffEvent: successful version update");
            }
            else {
                LogNonFatalsHelper.log(RosterManager.class, "memberDiffEvent", new IllegalStateException("memberDiffEvent: failed version update JSON:\n" + JSON));
            }
        }
        else {
            LogNonFatalsHelper.log(RosterManager.class, "memberDiffEvent", new IllegalStateException("Unsuccessful update of the member diff (db) JSON:\n" + JSON));
        }
        // notify users whose groups changed
        notifyUsersAffected(changedUsers);
    }

    /**
     * Obtains the roster, then marks it as unchanged through RosterProvider.noDiff; on success
     * internal listeners get ROSTER_FULL, as after a full load.
     */
    private void noDiffEvent() {
        RosterProvider.INSTANCE.obtain();
        boolean success = RosterProvider.INSTANCE.noDiff();
        if (success) {
            notifyInternalObservers(RosterEvent.ROSTER_FULL);
        }
        else {
            LogNonFatalsHelper.log(RosterManager.class, "noDiffEvent", new IllegalStateException("Couldn't update roster [0]."));
        }
    }

    /**
     * Shared by the UPDATED branches of all three diff handlers; on success it notifies internal
     * listeners with ROSTER_UPDATE before returning, so they hear of each successful update even
     * if a later entry fails.
     */
    private boolean updateRoster() {
        boolean success = RosterProvider.INSTANCE.update();
        if (success) {
            notifyInternalObservers(RosterEvent.ROSTER_UPDATE);
        }
        else {
            LogNonFatalsHelper.log(RosterManager.class, "updateRoster", new IllegalStateException("Couldn't update roster."));
        }
        return success;
    }

    /**
     * Passes the changed groups to RosterProvider.onDataUpdate.
     */
    private void notifyGroupsAffected(Collection<RosterGroup> affectedGroups) {
        RosterProvider.INSTANCE.onDataUpdate(affectedGroups);
    }

    /**
     * Passes users to the same onDataUpdate entry point used for groups.
     */
    private void notifyUsersAffected(Collection<RosterUser> affectedUsers) {
        RosterProvider.INSTANCE.onDataUpdate(affectedUsers);
    }

}
