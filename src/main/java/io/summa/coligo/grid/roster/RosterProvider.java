/*
 * Acts as the single process-wide roster store. Every write goes first to a built-in default
 * client and, only when that succeeds, fans out to each client registered in the map. Reads come
 * from the default client unless a caller asks for one registered class. Asynchronous writes chain
 * through callbacks, and a shared counting wrapper turns the fan-out answers into one result;
 * synchronous writes return only the default client's outcome. Incoming model updates first track
 * presence changes on roster users and move them in or out of the group typed online, and only
 * then are all clients notified.
 */
package io.summa.coligo.grid.roster;

import android.text.TextUtils;

import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.helper.LogNonFatalsHelper;
import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.grid.roster.clients.RosterDataClient;
import io.summa.coligo.grid.roster.clients.RosterDataClientManagement;
import io.summa.coligo.grid.roster.clients.RosterDefaultClient;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Single {@link RosterDataClient} for convenience use cases and unlimited amount of them for fine
 * grained roster management. All operations will be performed on default client and then on client/clients
 * that are registered inside the {@link RosterProvider}. Order of managed clients is not guaranteed.
 *
 * Use {@link RosterProvider#getData()} for obtaining default client {@link Roster} data
 */
public enum RosterProvider implements RosterDataProvider, RosterDataClientManagement {
    INSTANCE;

    private final String tag = "RosterProvider";

    /**
     * Managed clients are keyed by their toString(), so two clients with the same string share one
     * slot and the later registration replaces the earlier one. The concurrent map lets
     * registration run while writes iterate over it, and the iteration order is unspecified.
     */
    private ConcurrentHashMap<String, RosterDataClient> clients = new ConcurrentHashMap<>();
    /**
     * Holds the primary roster. It is never put into clients, so each fan-out loop below covers
     * only the extra clients, and every write reaches this client first.
     */
    private RosterDefaultClient defaultRosterClient = new RosterDefaultClient();

    @Override
    public void register(RosterDataClient client) throws IllegalArgumentException {
        // The default client is kept out of the map; if it were in, every write would reach it
        // twice.
        if (client instanceof RosterDefaultClient) {
            throw new IllegalArgumentException("Not allowed to register Roster default data client.");
        }
        clients.put(client.toString(), client);
        // A new client is seeded with whatever the default client already holds, so it starts in
        // step with it. If there is no roster yet, the new client stays empty until the next
        // insert.
        Roster currentData = defaultRosterClient.get();
        if (currentData != null) {
            client.insert(currentData, new DataProviderCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(String s) {
                    // A failed seed insert is surfaced by throwing from this callback, on
                    // whichever thread the client reports the error.
                    throw new IllegalStateException(s);
                }
            });
        }
    }

    @Override
    public void unregister(RosterDataClient client) throws IllegalArgumentException {
        if (client instanceof RosterDefaultClient) {
            throw new IllegalArgumentException("Not allowed to unregister Roster default data client.");
        }
        // Removal uses the same toString() key, so any object whose string matches the registered
        // one removes it.
        clients.remove(client.toString());
    }

    @Override
    public void insert(Roster data, boolean isUpdate, DataProviderCallback callback) {
        // Managed clients are written only after the default client reports success. A default
        // failure goes straight to the caller, and no managed client sees the data.
        defaultRosterClient.insert(data, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                if (!clients.isEmpty()) {
                    // One wrapper is shared by all clients of this call, so the caller gets a
                    // single answer once every client replies. With no clients nothing would ever
                    // call the wrapper, which is why the empty case answers onSuccess directly.
                    DataProviderCallbackWrapper insertCallback = new DataProviderCallbackWrapper(callback);
                    for (RosterDataClient managementClient : clients.values()) {
                        managementClient.insert(data, insertCallback);
                    }
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public boolean insert(Roster data, boolean isUpdate) {
        // The result comes from the default client alone: true once it accepts the data, whatever
        // the managed clients return, and false with no fan-out when it refuses. insertUsers,
        // insertGroups, update, noDiff, delete, deleteUsers and deleteGroups follow the same
        // pattern.
        if (defaultRosterClient.insert(data)) {
            if (clients.isEmpty()) {
                return true;
            }
            for (RosterDataClient managementClient : clients.values()) {
                managementClient.insert(data);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean insertUsers(Roster data) {
        if (defaultRosterClient.insertUsers(data)) {
            if (clients.isEmpty()) {
                return true;
            }
            for (RosterDataClient managementClient : clients.values()) {
                managementClient.insertUsers(data);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean insertGroups(Roster data) {
        if (defaultRosterClient.insertGroups(data)) {
            if (clients.isEmpty()) {
                return true;
            }
            for (RosterDataClient managementClient : clients.values()) {
                managementClient.insertGroups(data);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void update(DataProviderCallback callback) {
        // Runs in the same order as the asynchronous insert. The default client refreshes first,
        // then each managed client runs its own update, since no data is handed over.
        defaultRosterClient.update(new DataProviderCallback() {
            @Override
            public void onSuccess() {
                if (!clients.isEmpty()) {
                    DataProviderCallbackWrapper updateCallback = new DataProviderCallbackWrapper(callback);
                    for (RosterDataClient managementClient : clients.values()) {
                        managementClient.update(updateCallback);
                    }
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public boolean update() {
        if (defaultRosterClient.update()) {
            if (clients.isEmpty()) {
                return true;
            }
            for (RosterDataClient managementClient : clients.values()) {
                managementClient.update();
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean noDiff() {
        if (defaultRosterClient.noDiff()) {
            if (clients.isEmpty()) {
                return true;
            }
            for (RosterDataClient managementClient : clients.values()) {
                managementClient.noDiff();
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void delete(Roster data, DataProviderCallback callback) {
        // The same data object goes to every managed client, but only after the default client has
        // deleted successfully.
        defaultRosterClient.delete(data, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                if (!clients.isEmpty()) {
                    DataProviderCallbackWrapper deleteCallback = new DataProviderCallbackWrapper(callback);
                    for (RosterDataClient managementClient : clients.values()) {
                        managementClient.delete(data, deleteCallback);
                    }
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public boolean delete(Roster data) {
        if (defaultRosterClient.delete(data)) {
            if (clients.isEmpty()) {
                return true;
            }
            for (RosterDataClient managementClient : clients.values()) {
                managementClient.delete(data);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteUsers(Roster data) {
        if (defaultRosterClient.deleteUsers(data)) {
            if (clients.isEmpty()) {
                return true;
            }
            for (RosterDataClient managementClient : clients.values()) {
                managementClient.deleteUsers(data);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteGroups(Roster data) {
        if (defaultRosterClient.deleteGroups(data)) {
            if (clients.isEmpty()) {
                return true;
            }
            for (RosterDataClient managementClient : clients.values()) {
                managementClient.deleteGroups(data);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void obtain(DataProviderObtainingCallback<Roster> callback) {
        // Only the default client is asked; managed clients are neither queried nor refreshed.
        defaultRosterClient.obtain(callback);
    }

    @Override
    public Roster obtain() {
        return defaultRosterClient.obtain();
    }

    @Override
    public RosterDataClient getDefaultDataClient() {
        return defaultRosterClient;
    }

    /**
     * Returns the same value as getData(): the default client's current roster, which can be null,
     * as register already allows for.
     */
    @Override
    public Roster get() {
        return defaultRosterClient.get();
    }

    @Override
    public Roster getData(Class clientClass) {
        // The default client class is answered directly because it is never in the map. Any other
        // class is looked up among the managed clients, and the result is null when none matches
        // or when the match holds no roster.
        if (clientClass.equals(RosterDefaultClient.class)) {
            return getData();
        } else {
            RosterDataClient client = findClient(clientClass);
            return client != null ? client.get() : null;
        }
    }

    /**
     * Linear scan on the exact runtime class, so a subclass does not match its parent. If several
     * registered clients share one class, whichever the map yields first wins, and that is not
     * fixed.
     */
    private RosterDataClient findClient(Class clientClass) {
        for (RosterDataClient client : clients.values()) {
            if (client.getClass().equals(clientClass)) {
                return client;
            }
        }
        return null;
    }

    @Override
    public Roster getData() {
        return defaultRosterClient.get();
    }

    @Override
    public void getData(Class clientClass, final DataProviderObtainingCallback<Roster> callback) {
        // Only managed clients are searched, so passing the default client class ends in the
        // not-registered error below.
        final RosterDataClient client = findClient(clientClass);
        if (client != null) {
            // If model is currently fetched and cached.
            Roster value = client.get();
            if (value != null) {
                callback.onSuccess(value);
            } else {
                // If model in client is updated (missed)
                defaultRosterClient.obtain(new DataProviderObtainingCallback<Roster>() {
                    // On a cache miss the client is filled from the default client's roster, and
                    // the caller is answered only after that insert succeeds. A failure in either
                    // the obtain or the insert is passed to the caller as an error.
                    @Override
                    public void onSuccess(final Roster newData) {
                        //noinspection unchecked
                        client.insert(newData, new DataProviderCallback() {
                            @Override
                            public void onSuccess() {
                                callback.onSuccess(newData);
                            }

                            @Override
                            public void onError(String error) {
                                callback.onError(error);
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        callback.onError(error);
                    }
                });
            }
        } else {
            callback.onError("Roster client not registered: " + clientClass);
        }
    }

    /**
     * Notify every {@link RosterDataClient} about data update
     *
     * @param updatedItems collection of updated items
     */
    @Override
    public void onDataUpdate(Collection<? extends PersistableModel> updatedItems) {
        // Example: a user whose last_known_presence is online arrives with presence_code away. The
        // values differ, so both temp fields become away and the user is added to the online
        // group. If the user arrives again with away, the values match and presence_change is
        // cleared, so that field marks only the update in which presence changed.
        for (PersistableModel model : updatedItems) {
            if (model instanceof RosterUser) {
                RosterUser user = (RosterUser) model;
                String mappedUserTmpPresence = user.getTmpFieldValue("last_known_presence");
                String mappedUserPresence = user.getFieldValue(RosterUser.PRESENCE_CODE);
                // An empty or missing presence code counts as no change and clears
                // presence_change.
                if (!TextUtils.isEmpty(mappedUserPresence) &&
                        !mappedUserPresence.equals(mappedUserTmpPresence)) {
                    user.setTmpFieldValue("last_known_presence", mappedUserPresence);
                    user.setTmpFieldValue(RosterUser.PRESENCE_CHANGE, mappedUserPresence);
                    RosterGroup onlineGroup = null;
                    // No group is found while the default client holds no roster. If several groups
                    // have type "online", the last one found wins.
                    Roster defaultRoster = defaultRosterClient.get();
                    if (defaultRoster != null) {
                        for (RosterGroup group : defaultRoster.getGroups()) {
                            if ("online".equalsIgnoreCase(group.getFieldValue(RosterGroup.TYPE))) {
                                onlineGroup = group;
                            }
                        }
                    }

                    if (onlineGroup != null) {
                        String onlineGroupId = onlineGroup.getFieldValue(RosterGroup.ID);

                        // add or remove user from Group based on user presence code.
                        if ("offline".equalsIgnoreCase(mappedUserPresence)
                                || "on-device".equalsIgnoreCase(mappedUserPresence)) {
                            // Both offline and on-device take the user out of the online group.
                            // Every other non-empty code, including unknown ones, puts the user
                            // in, and addGroup keeps the id from being listed twice.
                            user.removeGroup(onlineGroupId);
                        } else {
                            user.addGroup(onlineGroupId);
                        }

                    } else {
                        // Without an online group the presence temp fields are still updated; only
                        // group membership is left as it was.
                        LogNonFatalsHelper.log(RosterProvider.class, "onDataUpdate", new IllegalStateException("No 'online' group found [1]."));
                    }
                } else {
                    user.clearTmpFieldValue(RosterUser.PRESENCE_CHANGE);
                }
            }
        }
        // Clients are notified after the presence pass, so they receive users that already carry
        // the updated temp fields and groups. The default client is told first, then the managed
        // ones.
        defaultRosterClient.onItemsUpdated(updatedItems);
        for (RosterDataClient client : clients.values()) {
            client.onItemsUpdated(updatedItems);
        }
    }

    /**
     * Collects one answer per managed client and reports once to the wrapped callback, when
     * successes plus failures equal the number of clients registered when it was created. Any failure makes the final
     * result an error. For example, with three clients giving two successes and one failure,
     * onError fires on the third answer.
     */
    final class DataProviderCallbackWrapper implements DataProviderCallback {
        final AtomicInteger clientsFailed = new AtomicInteger();
        final AtomicInteger clientsSucceed = new AtomicInteger();
        final AtomicInteger clientsAnswered = new AtomicInteger();
        /**
         * Captured when the wrapper is built, just before the fan-out loop, so it counts the
         * clients that the loop is about to call.
         */
        final int clientsExpected = clients.size();
        DataProviderCallback callback;

        DataProviderCallbackWrapper(DataProviderCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess() {
            clientsSucceed.incrementAndGet();
            // The reply that brings the count to the expected total decides the outcome. Earlier
            // replies only count, so a failure recorded before it still makes the result an error.
            if (clientsAnswered.incrementAndGet() == clientsExpected) {
                if (clientsFailed.get() == 0) {
                    callback.onSuccess();
                } else {
                    callback.onError("Not all clients succeed.");
                }
            }
        }

        @Override
        public void onError(String error) {
            clientsFailed.incrementAndGet();
            if (clientsAnswered.incrementAndGet() == clientsExpected) {
                callback.onError("Not all clients succeed.");
            }
        }
    }
}
