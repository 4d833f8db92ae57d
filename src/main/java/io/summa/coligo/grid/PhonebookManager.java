/*
 * Keeps a locally stored phonebook of groups, contacts, members and favorites in step with a
 * server channel, and sends the user's edits to that channel. Each public edit method checks its
 * arguments and then pushes a named event whose JSON body is built by PhonebookMapper; these
 * methods never change local data themselves. Incoming traffic comes through getListenerMap, which
 * binds four event names to callbacks, and each callback hands its envelope to one single-thread
 * executor, so full loads and diffs are applied one at a time in arrival order. A full snapshot
 * wipes and reloads the store and resets all three diff versions to "0". Each diff is applied only
 * when DiffVersion accepts its version as a valid increment; otherwise a fetch_all is pushed.
 * After a store change, internal subscribers are told through notifyInternalObservers.
 */
package io.summa.coligo.grid;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelStackListener;
import io.summa.coligo.grid.channel.PhonebookEvent;
import io.summa.coligo.grid.diff.DiffVersion;
import io.summa.coligo.grid.diff.DiffVersionProvider;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.helper.LogNonFatalsHelper;
import io.summa.coligo.grid.mapper.DiffAddDeserializer;
import io.summa.coligo.grid.mapper.DiffAddOperationValue;
import io.summa.coligo.grid.mapper.PhonebookContactDiffDeserializer;
import io.summa.coligo.grid.mapper.PhonebookMapper;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.phonebook.DiffPhonebookContactOperation;
import io.summa.coligo.grid.phonebook.DiffPhonebookGroupOperation;
import io.summa.coligo.grid.phonebook.DiffPhonebookMemberOperation;
import io.summa.coligo.grid.phonebook.IPhonebookManager;
import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.PhonebookGroup;
import io.summa.coligo.grid.phonebook.PhonebookGroupDiffOperationAddValue;
import io.summa.coligo.grid.phonebook.PhonebookProvider;
import io.summa.coligo.grid.phonebook.PhonebookUpdateListener;
import io.summa.coligo.grid.phonebook.clients.Phonebook;
import io.summa.coligo.grid.phonebook.clients.PhonebookDataClient;
import io.summa.coligo.grid.phonebook.clients.PhonebookDefault;
import io.summa.coligo.grid.phonebook.clients.PhonebookDefaultClient;
import io.summa.coligo.grid.roster.diff.DiffResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The first type parameter is the subscriber type that notifyObservers and notifyInternalObservers
 * call back. The second is the event type those methods filter on.
 */
public class PhonebookManager extends GridConnectedManager<PhonebookUpdateListener, PhonebookEvent>
        implements IPhonebookManager, ChannelStackListener {

    /**
     * The three public diff names are used twice: as keys in getListenerMap, and as the per-kind
     * keys under which DiffVersion stores the last applied version.
     */
    private static final String ON_PHONEBOOK_FULL="phonebook_full";
    public static final String ON_CONTACT_DIFF = "contact_diff";
    public static final String ON_GROUP_DIFF = "group_diff";
    public static final String ON_MEMBER_DIFF = "member_diff";

    /**
     * This plain Gson has no custom adapters and only eventMemberDiff uses it. The group and
     * contact handlers each build their own Gson with a deserializer registered.
     */
    private Gson gson = new Gson();


    /**
     * A channel error is only logged here; nothing is retried and no fetch is started.
     */
    @Override
    public void onError(GridError error) {
        Log.d(TAG,"onError() called with: error = [" + error + "]");

    }

    /**
     * Joining the channel only logs; no fetch_all is pushed from here.
     */
    @Override
    public void onJoin(Envelope envelope) {
        Log.d(TAG,"onJoin() called");


    }

    private static final String TAG = "PhonebookManager";

    /**
     * Every incoming handler, registerClient and unregisterClient run on this single worker, one
     * task at a time in submission order. Because of this, eventFull, the diff handlers and the
     * fetch counter never run at the same moment as one another.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * TextUtils.isEmpty is true for both null and "", so either kind of name returns without a
     * push. The callback bodies are empty, so the caller learns nothing about the outcome.
     */
    @Override
    public void createPrivateGroup(String groupName) {

        if(TextUtils.isEmpty(groupName)){
            return;
        }


        grid.getPhonebookChannelInternal().push(
                "group_create_private",
                PhonebookMapper.mapGroupCreatePrivateToJsonNode(groupName),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {

                    }
                }
        );
    }

    /**
     * Both the group id and the contact are required; a null contact or a null/empty group id
     * returns silently. The contact's own fields are passed to the mapper without any further
     * checks.
     */
    @Override
    public void createPrivateContact(String groupId, PhonebookContact phonebookContact) {


        if(TextUtils.isEmpty(groupId)){
            return;
        }
        if(phonebookContact == null){
            return;
        }


        grid.getPhonebookChannelInternal().push(
                "contact_create",
                PhonebookMapper.mapContactCreatePrivateToJsonNode(groupId, phonebookContact),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {

                    }
                }
        );

    }

    @Override
    public void updatePrivateContact(PhonebookContact phonebookContact) {

        if(phonebookContact == null){
            return;
        }
        // An update has to name an existing contact, so a contact without an ID value is dropped
        // before anything is pushed.
        Object cId = phonebookContact.getValue(PhonebookContact.ID);
        if(cId == null){
            return;
        }


        grid.getPhonebookChannelInternal().push(
                "contact_update",
                PhonebookMapper.mapContactUpdatePrivateToJsonNode(phonebookContact),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {

                    }
                }
        );


    }

    @Override
    public void updatePrivateGroup(String gid, String name) {

        // The push is skipped unless both the group id and the new name are non-empty.
        if(TextUtils.isEmpty(gid) || TextUtils.isEmpty(name)){
            return;
        }


        grid.getPhonebookChannelInternal().push(
                "group_update_private",
                PhonebookMapper.mapGroupUpdatePrivateToJsonNode(gid, name),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {

                    }
                }
        );

    }

    @Override
    public void deletePrivateGroup(String groupId) {
        // A null or empty group id returns without pushing group_delete_private.
        if(TextUtils.isEmpty(groupId)){
            return;
        }


        grid.getPhonebookChannelInternal().push(
                "group_delete_private",
                PhonebookMapper.mapGroupDeletePrivateToJsonNode(groupId),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {

                    }
                }
        );

    }

    /**
     * Arrays.asList wraps the varargs array. A call with no ids gives an empty list, which the
     * list overload then ignores.
     */
    @Override
    public void addMember(String groupId, String... memberIds) {
        addMember(groupId, Arrays.asList(memberIds));
    }

    /**
     * Only the id list is checked here: an empty list returns, and a null list throws on
     * isEmpty(). The groupId is handed to the mapper as given.
     */
    @Override
    public void addMember(String groupId, List<String> memberIds) {

        if(memberIds.isEmpty()){
            return;
        }


        grid.getPhonebookChannelInternal().push(
                "member_add",
                PhonebookMapper.mapMemberAddOrRemoveToJsonNode(groupId, memberIds),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {

                    }
                }
        );

    }

    @Override
    public void removeMember(String groupId, String... memberIds) {
        removeMember(groupId, Arrays.asList(memberIds));
    }

    /**
     * This builds the same JSON body as addMember through mapMemberAddOrRemoveToJsonNode; only the
     * event name member_remove tells the server to remove rather than add.
     */
    @Override
    public void removeMember(String groupId, List<String> memberIds) {

        if(memberIds.isEmpty()){
            return;
        }


        grid.getPhonebookChannelInternal().push(
                "member_remove",
                PhonebookMapper.mapMemberAddOrRemoveToJsonNode(groupId, memberIds),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {

                    }
                }
        );

    }

    /**
     * The ids are passed to mapGroupOrder in the order the caller gives them. An empty list
     * returns without a push, and a null list throws.
     */
    @Override
    public void orderGroups(List<String> groupIds) {

        if(groupIds.isEmpty()){
            return;
        }


        grid.getPhonebookChannelInternal().push(
                "group_order",
                PhonebookMapper.mapGroupOrder(groupIds),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {

                    }
                }
        );

    }
    @Override
    public void addFavoriteMember(String... memberIds) {
        addFavoriteMember(Arrays.asList(memberIds));

    }

    /**
     * No group id is sent, because the event name itself refers to the favorite group. An empty
     * list returns without a push.
     */
    @Override
    public void addFavoriteMember(List<String> memberIds) {
        if(memberIds.isEmpty()){
            return;
        }


        grid.getPhonebookChannelInternal().push(
                "member_add_to_favorite_group",
                PhonebookMapper.mapFavoriteAddOrRemoveToJsonNode(memberIds),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {

                    }
                }
        );

    }

    @Override
    public void removeFavoriteMember(String... memberIds) {
        removeFavoriteMember(Arrays.asList(memberIds));

    }

    /**
     * This uses the same mapper as addFavoriteMember; the remove comes only from the event name.
     */
    @Override
    public void removeFavoriteMember(List<String> memberIds) {
        if(memberIds.isEmpty()){
            return;
        }


        grid.getPhonebookChannelInternal().push(
                "member_remove_from_favorite_group",
                PhonebookMapper.mapFavoriteAddOrRemoveToJsonNode(memberIds),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {

                    }
                }
        );

    }

    /**
     * The method reads the cached default phonebook from the provider and scans its groups for any
     * whose TYPE equals "favorite". It returns true as soon as the contact's group list holds that
     * group's ID. For example, with groups {id g1, type favorite} and {id g2, type custom} and
     * contact groups [g2, g1], the first group matches and the result is true. With no cached
     * phonebook, or with no matching group, the result is false.
     */
    @Override
    public boolean isFavouriteMember(PhonebookContact contact) {

        PhonebookDefault phonebook = (PhonebookDefault) PhonebookProvider.INSTANCE.getData(PhonebookDefaultClient.class);
        if(phonebook != null){
            for (PhonebookGroup group : phonebook.getGroups()){
                Object _type = group.getValue(PhonebookGroup.TYPE);

                if(_type != null && "favorite".equals(_type)) {
                    if(contact.getGroups().contains(group.getValue(PhonebookGroup.ID)))
                        return true;
                }

            }
            return false;
        }else{
            return false;
        }

    }

    @Override
    public void registerClient(final PhonebookDataClient client) {
        // Registration runs on the same executor as the event handlers, so a client is added
        // between handler runs and never during one. obtain() is called before register, the same
        // call the diff handlers make before they use the provider.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PhonebookProvider.INSTANCE.obtain();
                PhonebookProvider.INSTANCE.register(client);
            }
        });

    }

    @Override
    public void unregisterClient(final PhonebookDataClient client) {
        // Unregistering is queued behind any handler that is already waiting. A client removed
        // here may therefore still see work from events that arrived earlier.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PhonebookProvider.INSTANCE.unregister(client);
            }
        });

    }

    /**
     * Events are matched by comparing their getEvent() values, and only PHONEBOOK events reach
     * subscribers. The params are not passed on; subscribers read the data themselves.
     */
    @Override
    protected void notifyObservers(PhonebookEvent event, Object... params) {
        for (PhonebookUpdateListener listener : mSubscriberList) {
            if (event.getEvent() == PhonebookEvent.PHONEBOOK.getEvent()) {
                listener.onPhonebookListener();
            }
        }

    }

    /**
     * This loop has the same filtering as notifyObservers but walks the internal subscriber list.
     * It is the one the handlers in this class call after a store change.
     */
    @Override
    protected void notifyInternalObservers(PhonebookEvent event, Object... params) {
        for (PhonebookUpdateListener listener : mSubscriberInternalList) {
            if (event.getEvent() == PhonebookEvent.PHONEBOOK.getEvent()) {
                listener.onPhonebookListener();
            }
        }

    }

    /**
     * A new map is built on each call. Each key is an incoming channel event name and each value
     * is the callback that queues the matching handler.
     */
    Map<String, IMessageCallback> getListenerMap() {
        Map<String, IMessageCallback> listenerMap = new HashMap<>();
        listenerMap.put(ON_PHONEBOOK_FULL, mPhonebookFullListener);
        listenerMap.put(ON_GROUP_DIFF, mGroupDiffListener);
        listenerMap.put(ON_CONTACT_DIFF, mContactDiffListener);
        listenerMap.put(ON_MEMBER_DIFF, mMemberDiffListener);
        return listenerMap;
    }


    /**
     * Each of these callbacks only logs and queues the real work on the executor, so the caller's
     * thread returns at once and handlers never overlap.
     */
    private IMessageCallback mPhonebookFullListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {

			Log.d(TAG, "mPhonebookFullListener() called with: " + "envelope = [" + envelope + "]");

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    eventFull(envelope);
                }
            });

        }
    };

    private IMessageCallback mGroupDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {

			Log.d(TAG, "mGroupDiffListener() called with: " + "envelope = [" + envelope + "]");

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    eventGroupDiff(envelope);
                }
            });

        }
    };

    private IMessageCallback mContactDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {

			Log.d(TAG, "mContactDiffListener() called with: " + "envelope = [" + envelope + "]");

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    eventContactDiff(envelope);
                }
            });

        }
    };

    /**
     * Member diffs are queued on the same executor as group and contact diffs, so a member diff is
     * applied only after any diff that arrived before it.
     */
    private IMessageCallback mMemberDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {

			Log.d(TAG, "mMemberDiffListener() called with: " + "envelope = [" + envelope + "]");

            executor.execute(new Runnable() {
                @Override
                public void run() {
					eventMemberDiff(envelope);
                }
            });

        }
    };

    /*************************** FETCH ALL *******************************/

    private static int MAX_FETCH_COUNT = 10;
    /**
     * The counter is static, so every instance shares one count. It holds the number of fetch_all
     * requests that eventFull has made in a row after failing; MAX_FETCH_COUNT caps it at 10.
     */
    private static int FETCH_COUNTER = 0;

    private static void resetFetchCounter() {
        FETCH_COUNTER = 0;
    }

    /**
     * Returns true while fewer than MAX_FETCH_COUNT retries have been used in the current run.
     */
    private static boolean canFetchMore() {
        return MAX_FETCH_COUNT > FETCH_COUNTER;
    }

    /**
     * This both checks and uses up the budget. Starting from 0, the first ten calls return true
     * and leave the counter at 1 through 10. The eleventh call sees 10 > 10 is false, logs, resets
     * the counter to 0 and returns false, so a later failure starts a fresh run of ten.
     */
    private static boolean shouldFetch() {
        if(canFetchMore()) {
            FETCH_COUNTER++;
            return true;
        } else {
            Log.e(TAG, "shouldFetch: Reached max fetched, stopping the fetch loop");
            resetFetchCounter();
            return false;
        }
    }

    /**
     * The request carries an empty JSON object and its callbacks only log, so the push changes no
     * local data. The diff handlers call this directly without shouldFetch, so only eventFull's
     * retries are capped.
     */
    private void fetchAll() {
		Log.d(TAG, "fetchAll() called");
        grid.getPhonebookChannelInternal().push(
                "fetch_all",
                new ObjectMapper().createObjectNode(),
                new PushCallback() {
                    @Override
                    public void onSuccess() {
						Log.d(TAG, "fetchAll onSuccess() called");
                    }

                    @Override
                    public void onError(GridError error) {
						Log.d(TAG, "fetchAll onError() called: " + error.getErrorMessage());
                    }
                }
        );
    }

	/**
	 * Order matters here. Versions are reset first, then the whole store is deleted, then the
	 * snapshot is parsed and inserted, so the result replaces the old data rather than merging
	 * with it. A failed delete or insert is logged and may start a capped refetch. Only a full
	 * success clears the retry counter and notifies internal observers.
	 */
	protected void eventFull(Envelope envelope) {

        Log.d(TAG, "eventFull: ");

        // A snapshot replaces every group, contact and membership, so the old per-kind diff
        // versions no longer describe the stored data; all three go back to "0".
        resetDiffVersion();

        boolean success = PhonebookProvider.INSTANCE.delete(null);
        if(success) {
            // The snapshot is parsed only after the delete succeeds, so a failed delete never
            // leads to a partial insert over old data.
            PhonebookDefault phonebook = io.summa.coligo.grid.phonebook.PhonebookMapper.MAP.fromJson(envelope.getPayload());
            success = PhonebookProvider.INSTANCE.insert(phonebook, false);
            if (success) {
                // A successful load clears the retry count, so a later failure gets the full
                // budget of ten again.
                resetFetchCounter();
                notifyInternalObservers(PhonebookEvent.PHONEBOOK, PhonebookProvider.INSTANCE.get());
            } else {
                LogNonFatalsHelper.log(
                        PhonebookManager.class,
                        "eventFull",
                        new IllegalStateException("Unable to insert Phonebook data in database with this envelope: " + envelope.getPayload().toString()));

                if(shouldFetch()) {
                    fetchAll();
                }
            }
        } else {
            LogNonFatalsHelper.log(
                    PhonebookManager.class,
                    "eventFull",
                    new IllegalStateException("Unable to delete local Phonebook data from database "));

            if(shouldFetch()) {
                fetchAll();
            }
        }

    }

    /**
     * Versions are stored as strings keyed by this class and the event name. The diff handlers
     * read them back with Integer.parseInt, so "0" has to stay numeric.
     */
    private void resetDiffVersion(){
        DiffVersion diffVersion = DiffVersionProvider.INSTANCE.obtain();
        diffVersion.setVersion(getClass(), ON_GROUP_DIFF, "0");
        diffVersion.setVersion(getClass(), ON_CONTACT_DIFF, "0");
        diffVersion.setVersion(getClass(), ON_MEMBER_DIFF, "0");
        DiffVersionProvider.INSTANCE.updateVersion(diffVersion);
    }

    /**
     * The handler parses the payload, stops early on a no-diff marker and checks the version step.
     * It then lets the mapper work out which groups were added, removed or updated against the
     * obtained phonebook, and persists each kind in turn. The stored group version moves forward
     * only when every step has succeeded.
     */
    protected void eventGroupDiff(Envelope envelope){

        Log.d(TAG, "eventGroupDiff: ");
        Phonebook phonebook = PhonebookProvider.INSTANCE.obtain();
        final String json = envelope.getPayload().toString();

        // The registered deserializer reads each DiffAddOperationValue in the payload as a
        // PhonebookGroupDiffOperationAddValue, so add entries come back as group data.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(
                DiffAddOperationValue.class,
                new DiffAddDeserializer<>(PhonebookGroupDiffOperationAddValue.class));

        Gson gson = gsonBuilder.create();

        DiffPhonebookGroupOperation diffPhonebookGroupOperation = gson.fromJson(json, DiffPhonebookGroupOperation.class);
        // With a no-diff marker present, no version is compared and no version is stored; only the
        // no-diff path runs.
        if(diffPhonebookGroupOperation.getNoDiff() != null){
			Log.d(TAG, "eventGroupDiff: no diff received");
            eventNoDiff();
            return;
        }

        DiffVersion diffVersion = DiffVersionProvider.INSTANCE.obtain();
        // Both versions are parsed as ints. A non-numeric value throws NumberFormatException,
        // which ends this task on the executor without changing the store.
        int localVersion = Integer.parseInt(diffVersion.getVersion(getClass(), ON_GROUP_DIFF));
        int serverVersion = Integer.parseInt(diffPhonebookGroupOperation.getVersion());
        // When DiffVersion does not accept the step from the local to the server version, nothing
        // is applied and the else branch asks for a full phonebook.
        if(diffVersion.isValidIncrement(localVersion, serverVersion)){
			Log.d(TAG, "eventGroupDiff: valid version increment");
            DiffResult<PhonebookGroup> diffResult = io.summa.coligo.grid.phonebook.PhonebookMapper.MAP.performPhonebookGroupOperation(
                    diffPhonebookGroupOperation,
                    phonebook);

            if(diffResult.isSuccess()){

                boolean success = true;
                Map<DiffResult.DIFF_TYPE, Collection<PhonebookGroup>> diffMap = diffResult.getAffected();

                for(Map.Entry<DiffResult.DIFF_TYPE, Collection<PhonebookGroup>> entry : diffMap.entrySet()){

                    // A new, empty PhonebookDefault is built for each entry, so insertGroups and
                    // deleteGroups receive only that entry's groups.
                    PhonebookDefault newPhonebook = new PhonebookDefault();
                    // The LinkedHashSet keeps the mapper's order and drops groups that are equal
                    // to one another. It is used only for the UPDATED notification.
                    Set<PhonebookGroup> phonebookGroups = new LinkedHashSet<>(entry.getValue());

                    switch (entry.getKey()){
                        case ADDED:
                            newPhonebook.addGroups(entry.getValue());
                            success = PhonebookProvider.INSTANCE.insertGroups(newPhonebook);
                            if(!success){
								Log.e(TAG, "eventGroupDiff: db operation failed");
                                break;
                            }
                            break;
                        case REMOVED:
                            newPhonebook.addGroups(entry.getValue());
                            success = PhonebookProvider.INSTANCE.deleteGroups(newPhonebook);
                            if(!success){
								Log.e(TAG, "eventGroupDiff: db operation failed");
                                break;
                            }
                            break;
                        case UPDATED:
                            // UPDATED does not pass the groups to the store; updatePhonebook
                            // persists through the provider's update() and notifies internal
                            // observers. Only after that does notifyGroupsAffected pass the
                            // changed groups to onDataUpdate. ADDED and REMOVED send no such
                            // notification here.
                            success = updatePhonebook();
                            if(!success){
								Log.e(TAG, "eventGroupDiff: db operation failed");
                                break;
                            }
                            notifyGroupsAffected(phonebookGroups);
                            break;
                    }

                    // stop at the first failed db operation
                    if(!success){
                        break;
                    }

                }
                // The version moves forward only after every entry is persisted. After a db
                // failure the version stays where it was and no fetch_all is pushed; the failure
                // is only logged.
                if(success){
					Log.d(TAG, "eventGroupDiff: successful insert into database");
                    diffVersion.setVersion(getClass(), ON_GROUP_DIFF, diffPhonebookGroupOperation.getVersion());
                    // If saving the version fails, the groups are already stored but the recorded
                    // group version keeps its old value.
                    success = DiffVersionProvider.INSTANCE.updateVersion(diffVersion);
                    if(success){
						Log.d(TAG, "eventGroupDiff: successful version update");
                        return;
                    }
                    LogNonFatalsHelper.log(
                            PhonebookManager.class,
                            "eventGroupDiff",
                            new IllegalStateException("eventGroupDiff: " + "failed version update JSON:\n" + json)
                    );

                    return;

                }
                LogNonFatalsHelper.log(
                        PhonebookManager.class,
                        "eventGroupDiff",
                        new IllegalStateException("Unsuccessful update of the group diff (db) JSON:\n" + json)
                );
            }else{
                // When the mapper reports failure, nothing is written and the version is
                // unchanged.
                LogNonFatalsHelper.log(
                        PhonebookManager.class,
                        "eventGroupDiff",
                        new IllegalStateException("Unsuccessful update of the group diff (parser) JSON:\n" + json)
                );
            }
        }else{
            LogNonFatalsHelper.log(
                    PhonebookManager.class,
                    "eventGroupDiff",
                    new IllegalStateException("groupDiffEvent: invalid version increment - local: " + localVersion + ", server: " + serverVersion + " (expect this a lot tbh), fetching all"
                            + " JSON:\n" + json)
            );

            // This full refetch goes around shouldFetch, so repeated invalid steps are not capped.
            fetchAll();

        }
    }

    /**
     * Contact diffs follow the same steps as eventGroupDiff. The differences are that the whole
     * operation is read by PhonebookContactDiffDeserializer, and that added contacts without a
     * uuid are filtered out.
     */
    protected void eventContactDiff(Envelope envelope){
        Log.d(TAG, "eventContactDiff: ");
        Phonebook phonebook = PhonebookProvider.INSTANCE.obtain();
        final String json = envelope.getPayload().toString();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(
                DiffPhonebookContactOperation.class,
                new PhonebookContactDiffDeserializer()
        );

        Gson gson = gsonBuilder.create();

        DiffPhonebookContactOperation diffPhonebookContactOperation = gson.fromJson(json, DiffPhonebookContactOperation.class);
        if(diffPhonebookContactOperation.getNoDiff() != null){
			Log.d(TAG, "eventContactDiff: no diff received");
            eventNoDiff();
            return;
        }

        DiffVersion diffVersion = DiffVersionProvider.INSTANCE.obtain();
        int localVersion = Integer.parseInt(diffVersion.getVersion(getClass(), ON_CONTACT_DIFF));
        int serverVersion = Integer.parseInt(diffPhonebookContactOperation.getVersion());
        if(diffVersion.isValidIncrement(localVersion, serverVersion)){
			Log.d(TAG, "eventContactDiff: valid version increment");

            DiffResult<PhonebookContact> diffResult = io.summa.coligo.grid.phonebook.PhonebookMapper.MAP.performPhonebookContactOperation(
                    diffPhonebookContactOperation,
                    phonebook
            );

            if(diffResult.isSuccess()){

                boolean success = true;
                Map<DiffResult.DIFF_TYPE, Collection<PhonebookContact>> diffMap = diffResult.getAffected();

                for(Map.Entry<DiffResult.DIFF_TYPE, Collection<PhonebookContact>> entry : diffMap.entrySet()){

                    PhonebookDefault newPhonebook = new PhonebookDefault();
                    Set<PhonebookContact> phonebookContacts = new LinkedHashSet<>(entry.getValue());

                    switch (entry.getKey()){
                        case ADDED:
                        	// Contacts whose uuid is null or empty are left out of the insert. If
                        	// every added contact lacks a uuid, insertContacts receives an empty
                        	// phonebook.
                        	for (PhonebookContact c : entry.getValue()) {
                        		if (!TextUtils.isEmpty(c.getUuid())) {
									newPhonebook.addContact(c);
								}
							}
                            success = PhonebookProvider.INSTANCE.insertContacts(newPhonebook);
                            if(!success){
								Log.e(TAG, "eventContactDiff: db insert operation failed");
                                break;
                            }
                            break;
                        case REMOVED:
                            // Removed contacts are passed as given, with no uuid filter, unlike
                            // the add case above.
                            newPhonebook.addContacts(entry.getValue());
                            success = PhonebookProvider.INSTANCE.deleteContacts(newPhonebook);
                            if(!success){
								Log.e(TAG, "eventContactDiff: db remove operation failed");
                                break;
                            }
                            break;
                        case UPDATED:
                            success = updatePhonebook();
                            if(!success){
								Log.e(TAG, "eventContactDiff: db update operation failed");
                                break;
                            }
                            // Changed contacts are passed to onDataUpdate only after the store
                            // update succeeded.
                            notifyContactsAffected(phonebookContacts);
                            break;

                    }

                    // stop at the first failed db operation
                    if(!success){
                        break;
                    }

                }
                if(success){
					Log.d(TAG, "eventContactDiff: successful insert into database");
                    // The contact version is recorded only after every entry has been persisted,
                    // matching the group handler.
                    diffVersion.setVersion(getClass(), ON_CONTACT_DIFF, diffPhonebookContactOperation.getVersion());
                    success = DiffVersionProvider.INSTANCE.updateVersion(diffVersion);
                    if(success){
						Log.d(TAG, "eventContactDiff: successful version update");
                        return;
                    }
                    LogNonFatalsHelper.log(
                            PhonebookManager.class,
                            "eventContactDiff",
                            new IllegalStateException("eventContactDiff: " + "failed version update JSON:\n" + json)
                    );

                    return;

                }
                LogNonFatalsHelper.log(
                        PhonebookManager.class,
                        "eventContactDiff",
                        new IllegalStateException("Unsuccessful update of the contact diff (db) JSON:\n" + json)
                );
            }else{
                LogNonFatalsHelper.log(
                        PhonebookManager.class,
                        "eventContactDiff",
                        new IllegalStateException("Unsuccessful update of the contact diff (parser) JSON:\n" + json)
                );

            }
        }else{
            LogNonFatalsHelper.log(
                    PhonebookManager.class,
                    "eventContactDiff",
                    new IllegalStateException("eventContactDiff: invalid version increment - local: " + localVersion + ", server: " + serverVersion + " (expect this a lot tbh), fetching all"
                            + " JSON:\n" + json)
            );
            // An invalid step triggers an uncapped fetch_all, and this diff's data is not applied.
            fetchAll();
        }
    }

    /**
     * Member diffs are parsed with the plain shared Gson. Every kind (added, removed, updated) is
     * persisted the same way, through updatePhonebook, so that call can run once per kind present.
     * Unlike the group and contact handlers, the affected contacts are reported after the loop
     * whether or not the db steps and the version update succeeded.
     */
    protected void eventMemberDiff(Envelope envelope){

        Log.d(TAG, "eventMemberDiff: ");
        Phonebook phonebook = PhonebookProvider.INSTANCE.obtain();
        final String json = envelope.getPayload().toString();

		DiffPhonebookMemberOperation diffPhonebookMemberOperation = gson.fromJson(json, DiffPhonebookMemberOperation.class);
        if(diffPhonebookMemberOperation.getNoDiff() != null){
			Log.d(TAG, "eventMemberDiff: no diff received");
            eventNoDiff();
            return;
        }

        DiffVersion diffVersion = DiffVersionProvider.INSTANCE.obtain();
        int localVersion = Integer.parseInt(diffVersion.getVersion(getClass(), ON_MEMBER_DIFF));
        int serverVersion = Integer.parseInt(diffPhonebookMemberOperation.getVersion());
        if(diffVersion.isValidIncrement(localVersion, serverVersion)){
			Log.d(TAG, "eventMemberDiff: valid version increment");

            DiffResult<PhonebookContact> diffResult = io.summa.coligo.grid.phonebook.PhonebookMapper.MAP.performPhonebookMemberOperation(
                    diffPhonebookMemberOperation,
                    phonebook
            );
            if(diffResult.isSuccess()){

                Map<DiffResult.DIFF_TYPE, Collection<PhonebookContact>> diffMap = diffResult.getAffected();
                // One set collects contacts from every kind, so a contact that shows up under two
                // kinds is reported only once.
                Set<PhonebookContact> phonebookContacts = new LinkedHashSet<>();
                boolean success = true;
                for(Map.Entry<DiffResult.DIFF_TYPE, Collection<PhonebookContact>> entry : diffMap.entrySet()){
                    phonebookContacts.addAll(entry.getValue());
                    switch (entry.getKey()){
                        case ADDED:
                        case REMOVED:
                        case UPDATED:

                            success = updatePhonebook();
                            if(!success){
								Log.e(TAG, "eventMemberDiff: db operation failed");
                                break;
                            }
                            break;
                    }

                    // stop at the first failed db operation
                    if(!success){
                        break;
                    }
                }
                if(success){
					Log.d(TAG, "eventMemberDiff: successful insert into database");
                    diffVersion.setVersion(getClass(), ON_MEMBER_DIFF, diffPhonebookMemberOperation.getVersion());
                    success = DiffVersionProvider.INSTANCE.updateVersion(diffVersion);
                    if(success){
						Log.d(TAG, "eventMemberDiff: successful version update");
                    } else {
                        LogNonFatalsHelper.log(
                                PhonebookManager.class,
                                "eventMemberDiff",
                                new IllegalStateException("eventMemberDiff: " + "failed version update JSON:\n" + json)
                        );
                    }

                } else{
                    LogNonFatalsHelper.log(
                            PhonebookManager.class,
                            "eventMemberDiff",
                            new IllegalStateException("Unsuccessful update of the member diff (db) JSON:\n" + json)
                    );
                }
                // This runs whenever the mapper succeeded, even after a failed db step or a failed
                // version save.
                notifyContactsAffected(phonebookContacts);

            }else{
                LogNonFatalsHelper.log(
                        PhonebookManager.class,
                        "eventMemberDiff",
                        new IllegalStateException("Couldn't update phonebook members JSON:\n" + json)
                );
            }
        }else{
            // An invalid version step skips the mapper entirely and pushes an uncapped fetch_all.
            LogNonFatalsHelper.log(
                    PhonebookManager.class,
                    "eventMemberDiff",
                    new IllegalStateException("eventMemberDiff: invalid version increment - local: " + localVersion + ", server: " + serverVersion + " (expect this a lot tbh), fetching all"
                            + " JSON:\n" + json)
            );

            fetchAll();
        }

    }

    /**
     * obtain() is called before phonebookNoDiff, the same call the diff handlers make before they
     * use the provider.
     */
    protected void eventNoDiff(){
        Log.d(TAG, "noDiff: ");
        /*
        * No diff means the local data is already current, so only the
        * internal observers get notified.
        * */
        PhonebookProvider.INSTANCE.obtain();
        phonebookNoDiff();
    }

    private void phonebookNoDiff() {
        // Internal observers are notified with the provider's current data only when noDiff()
        // reports success; otherwise the failure is logged and no one is notified.
        boolean success = PhonebookProvider.INSTANCE.noDiff();
        if(success){
            notifyInternalObservers(PhonebookEvent.PHONEBOOK, PhonebookProvider.INSTANCE.get());
        }else{
            LogNonFatalsHelper.log(
                    PhonebookManager.class,
                    "phonebookNoDiff",
                    new IllegalStateException("Couldn't update phonebook [0].")
            );
        }
    }

    /**
     * The result is returned so that the diff loops can stop at the first failed write. On
     * success, internal observers are notified before the caller sends any per-item notification.
     */
    private boolean updatePhonebook(){
        boolean success = PhonebookProvider.INSTANCE.update();
        if(success){
            notifyInternalObservers(PhonebookEvent.PHONEBOOK, PhonebookProvider.INSTANCE.get());
        }else{
            LogNonFatalsHelper.log(
                    PhonebookManager.class,
                    "updatePhonebook",
                    new IllegalStateException("Couldn't update phonebook [0].")
            );
        }

        return success;
    }

    /**
     * This forwards the changed groups to the provider's onDataUpdate; it is called only after a
     * successful UPDATED write.
     */
    private void notifyGroupsAffected(Collection<PhonebookGroup> groups){
        PhonebookProvider.INSTANCE.onDataUpdate(groups);
    }
    /**
     * This forwards the changed contacts to onDataUpdate. It is used by the contact handler after
     * an UPDATED write and by the member handler after its loop.
     */
    private void notifyContactsAffected(Collection<PhonebookContact> contacts){
        PhonebookProvider.INSTANCE.onDataUpdate(contacts);
    }
}
