package io.summa.coligo.grid.roster.clients;

import android.text.TextUtils;

import io.summa.coligo.grid.data.DataClientDeleteCallback;
import io.summa.coligo.grid.data.DataClientInsertCallback;
import io.summa.coligo.grid.data.DataClientItemsUpdateCallback;
import io.summa.coligo.grid.data.DataClientUpdateCallback;
import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.presence.RosterUserPresenceObserver;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Roster data client abstraction.
 */
public abstract class RosterDataClient {
    /**
     * This set is handed out by reference through getRosterEntityCallbacks and becomes the entity
     * set of every roster attached to this client.
     */
    private final CopyOnWriteArraySet<RosterEntityCallback> entityCallbacks =
        new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientInsertCallback> insertCallbacks =
                new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientUpdateCallback> updateCallbacks =
            new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientDeleteCallback> deleteCallbacks =
            new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<RosterUserPresenceObserver> presenceObservers =
            new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientItemsUpdateCallback> itemsUpdateCallbacks =
        new CopyOnWriteArraySet<>();

    /**
     * Roster entity callbacks are provided by this data client.
     *
     * @return The callbacks provided.
     */
    public Collection<RosterEntityCallback> getRosterEntityCallbacks() {
        // Returns the live field, so changes made through an attached roster show up here too.
        return entityCallbacks;
    }

    //**********************************************************************
    //
    // CREATE
    //
    //**********************************************************************
    /**
     * Saves provided data on this devices filesystem.
     *
     * @param data              Data to insert on filesystem.
     * @param dataProviderCallback The callback called asynchronously.
     */
    public void insert(Roster data, DataProviderCallback dataProviderCallback) {
        // The caller's callback must be non-null. The wrapper calls it unconditionally after
        // notifying subscribers.
        final DataProviderCallback callback = dataProviderCallback;
        insertImpl(data, new DataProviderCallback() {

            @Override
            public void onSuccess() {
                // Inside this loop, callback names each subscriber. After the loop it again means
                // the caller's callback. Insert subscribers are told only on success and before
                // the caller.
                for(DataClientInsertCallback callback : insertCallbacks) {
                    callback.onInsert();
                }

                callback.onSuccess();
            }

            @Override
            public void onError(String message) {
                // On failure no insert subscriber is notified.
                callback.onError(message);
            }
        });
    }

    /**
     * Saves provided roster data on this devices filesystem.
     *
     * @param data Data to insert on filesystem.
     * @return <code>true</code> if data insertion succeeded or <code>false</code> otherwise.
     */
    public boolean insert(Roster data) {
        // Runs on the caller's thread. Subscribers are notified only when insertImpl returns true.
        boolean result = insertImpl(data);

        if(result) {
            for(DataClientInsertCallback callback : insertCallbacks) {
                callback.onInsert();
            }
        }

        return result;
    }

    /**
     * Saves provided {@link RosterUser} data on this devices filesystem.
     *
     * @param data Data to insert on filesystem.
     * @return <code>true</code> if data insertion succeeded or <code>false</code> otherwise.
     */
    public boolean insertUsers(Roster data) {
        // Fires no insert notifications, unlike insert(Roster).
        return insertUsersImpl(data);
    }

    /**
     * Saves provided {@link RosterGroup} data on this devices filesystem.
     *
     * @param data Data to insert on filesystem.
     * @return <code>true</code> if data insertion succeeded or <code>false</code> otherwise.
     */
    public boolean insertGroups(Roster data) {
        return insertGroupsImpl(data);
    }

    /**
     * Saves provided roster data on this devices filesystem.
     *
     * @param data Data to insert on filesystem.
     * @return <code>true</code> if data insertion succeeded or <code>false</code> otherwise.
     */
    protected abstract boolean insertImpl(Roster data);

    /**
     * Saves provided {@link RosterUser} data on this devices filesystem.
     *
     * @param data Data to insert on filesystem.
     * @return <code>true</code> if data insertion succeeded or <code>false</code> otherwise.
     */
    protected abstract boolean insertUsersImpl(Roster data);

    /**
     * Saves provided {@link RosterGroup} data on this devices filesystem.
     *
     * @param data Data to insert on filesystem.
     * @return <code>true</code> if data insertion succeeded or <code>false</code> otherwise.
     */
    protected abstract boolean insertGroupsImpl(Roster data);

    /**
     * Saves provided data on this devices filesystem.
     *
     * @param data              Data to insert on filesystem.
     * @param dataProviderCallback The callback called asynchronously.
     */
    protected abstract void insertImpl(final Roster data,
                                       DataProviderCallback dataProviderCallback);

    //**********************************************************************
    //
    // UPDATE
    //
    //**********************************************************************
    /**
     * Updates imported data on this devices filesystem.
     *
     * @param dataProviderCallback The callback called asynchronously.
     */
    public void update(DataProviderCallback dataProviderCallback) {
        // Same contract as the asynchronous insert: the callback must be non-null, update
        // subscribers run only on success, and they run before the caller.
        final DataProviderCallback callback = dataProviderCallback;
        updateImpl(new DataProviderCallback() {

            @Override
            public void onSuccess() {
                for(DataClientUpdateCallback callback : updateCallbacks) {
                    callback.onUpdate();
                }

                callback.onSuccess();
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Updates imported data on this devices filesystem.
     *
     * @return <code>true</code> if the update succeeded or <code>false</code> otherwise.
     */
    public boolean update() {
        // Update subscribers are notified only when updateImpl returns true.
        boolean result = updateImpl();

        if(result) {
            for(DataClientUpdateCallback callback : updateCallbacks) {
                callback.onUpdate();
            }
        }

        return result;
    }

    /**
     * Updates imported data on this devices filesystem.
     *
     * @return <code>true</code> if the update succeeded or <code>false</code> otherwise.
     */
    protected abstract boolean updateImpl();

    /**
     * Updates imported data on this devices filesystem.
     *
     * @param dataProviderCallback The callback called asynchronously.
     */
    protected abstract void updateImpl(DataProviderCallback dataProviderCallback);

    //**********************************************************************
    //
    // DIFF
    //
    //**********************************************************************
    /**
     * Check if data is up to date on this devices filesystem.
     *
     * @return true if up to date, false otherwise.
     */
    public boolean noDiff() {
        // A true result fires the insert subscribers, not the update ones. When noDiffImpl always
        // returns true, every call notifies them.
        boolean result = noDiffImpl();

        if(result) {
            for(DataClientInsertCallback callback : insertCallbacks) {
                callback.onInsert();
            }
        }

        return result;
    }

    /**
     * Check if data is up to date on this devices filesystem.
     *
     * @return <code>true</code> data is up to date or <code>false</code> otherwise.
     */
    protected abstract boolean noDiffImpl();

    //**********************************************************************
    //
    // DELETE
    //
    //**********************************************************************
    /**
     * Deletes provided data from this devices filesystem.
     *
     * @param data              Data to delete from filesystem.
     * @param dataProviderCallback The callback called asynchronously.
     */
    public void delete(Roster data, DataProviderCallback dataProviderCallback) {
        // Same contract as the asynchronous insert: a non-null callback is required, and delete
        // subscribers are told only on success.
        final DataProviderCallback callback = dataProviderCallback;
        deleteImpl(data, new DataProviderCallback() {

            @Override
            public void onSuccess() {
                for(DataClientDeleteCallback callback : deleteCallbacks) {
                    callback.onDelete();
                }

                callback.onSuccess();
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Deletes provided data from this devices filesystem.
     *
     * @param data Data to delete from filesystem.
     * @return <code>true</code> if data was succesfully deleted or <code>false</code> otherwise.
     */
    public boolean delete(Roster data) {
        // Delete subscribers are notified only when deleteImpl returns true. The Impl contract
        // lets data be null to wipe all stored roster data.
        boolean result = deleteImpl(data);

        if(result) {
            for(DataClientDeleteCallback callback : deleteCallbacks) {
                callback.onDelete();
            }
        }

        return result;
    }

    /**
     * Deletes provided data from this devices filesystem.
     *
     * @param data Data to delete from filesystem. Can be <b>null</b>, in which case all
     *             stored roster data is wiped.
     * @return <code>true</code> if data was succesfully deleted or <code>false</code> otherwise.
     */
    protected abstract boolean deleteImpl(Roster data);

    /**
     * Deletes provided {@link RosterUser} data from this devices filesystem.
     *
     * @param data Data to delete from filesystem.
     * @return <code>true</code> if data was succesfully deleted or <code>false</code> otherwise.
     */
    public boolean deleteUsers(Roster data) {
        // Fires no delete notifications, unlike delete(Roster).
        return deleteUsersImpl(data);
    }

    /**
     * Deletes provided {@link RosterGroup} data from this devices filesystem.
     *
     * @param data Data to delete from filesystem.
     * @return <code>true</code> if data was succesfully deleted or <code>false</code> otherwise.
     */
    public boolean deleteGroups(Roster data) {
        return deleteGroupsImpl(data);
    }

    /**
     * Deletes provided {@link RosterUser} data from this devices filesystem.
     *
     * @param data Data to delete from filesystem.
     * @return <code>true</code> if data was succesfully deleted or <code>false</code> otherwise.
     */
    protected abstract boolean deleteUsersImpl(Roster data);

    /**
     * Deletes provided {@link RosterGroup} data from this devices filesystem.
     *
     * @param data Data to delete from filesystem.
     * @return <code>true</code> if data was succesfully deleted or <code>false</code> otherwise.
     */
    protected abstract boolean deleteGroupsImpl(Roster data);

    /**
     * Deletes provided data from this devices filesystem.
     *
     * @param data              Data to delete from filesystem. Can be <b>null</b>, in which case
     *                          all stored roster data is wiped.
     * @param dataProviderCallback The callback called asynchronously.
     */
    protected abstract void deleteImpl(Roster data,
                                       DataProviderCallback dataProviderCallback);

    //**********************************************************************
    //
    // ON DATA UPDATED
    //
    //**********************************************************************
    public void onItemsUpdated(Collection<? extends PersistableModel> items) {
        // Item subscribers get the whole collection first. A null collection fails here before any
        // presence handling.
        for (DataClientItemsUpdateCallback callback : itemsUpdateCallbacks) {
            callback.onUpdate(items);
        }

        for (PersistableModel item : items) {
            // Items other than RosterUser are skipped.
            if (item instanceof RosterUser) {
                RosterUser rosterUser = (RosterUser) item;
                String newStatus = rosterUser.getTmpFieldValue(RosterUser.PRESENCE_CHANGE);
                // A null or empty PRESENCE_CHANGE value produces no presence calls.
                if (!TextUtils.isEmpty(newStatus)) {
                    for (RosterUserPresenceObserver observer : presenceObservers) {
                        // Each observer gets two calls. The first passes a boolean: "Online" or
                        // "ONLINE" give true, "away" gives false. The second passes the raw status
                        // string.
                        observer.onUserAvailabilityChange(rosterUser, "online".equalsIgnoreCase(newStatus));
                        observer.onUserAvailabilityChange(rosterUser, newStatus);
                    }
                }
            }
        }
    }

    //**********************************************************************
    //
    // CALLBACKS
    //
    //**********************************************************************
    public void subscribe(DataClientInsertCallback callback) {
        // Adding a callback twice has no effect, and removing one that was never added is a no-op.
        // Which overload is chosen depends on the argument's static type.
        insertCallbacks.add(callback);
    }

    public void unsubscribe(DataClientInsertCallback callback) {
        insertCallbacks.remove(callback);
    }

    public void subscribe(DataClientUpdateCallback callback) {
        updateCallbacks.add(callback);
    }

    public void subscribe(DataClientDeleteCallback callback) {
        deleteCallbacks.add(callback);
    }

    public void subscribe(DataClientItemsUpdateCallback callback) {
        itemsUpdateCallbacks.add(callback);
    }

    /**
     * Entity callbacks added here are also reached through any roster attached to this client,
     * because they share one set.
     */
    public void subscribe(RosterEntityCallback callback) {
        entityCallbacks.add(callback);
    }

    public void subscribe(RosterUserPresenceObserver callback) {
        presenceObservers.add(callback);
    }

    public void unsubscribe(DataClientUpdateCallback callback) {
        updateCallbacks.remove(callback);
    }

    public void unsubscribe(DataClientDeleteCallback callback) {
        deleteCallbacks.remove(callback);
    }

    public void unsubscribe(DataClientItemsUpdateCallback callback) {
        itemsUpdateCallbacks.remove(callback);
    }

    public void unsubscribe(RosterEntityCallback callback) {
        entityCallbacks.remove(callback);
    }

    public void unsubscribe(RosterUserPresenceObserver callback) {
        presenceObservers.remove(callback);
    }

    //**********************************************************************
    //
    // OBTAIN
    //
    //**********************************************************************
    /**
     * Obtain Roster asynchronously.
     *
     * @param callback to be called when the Roster is ready.
     */
    public abstract void obtain(DataProviderObtainingCallback<Roster> callback);

    /**
     * Obtain roster object from client (may be null)
     * @return Client's roster object or null, if client doesn't have it.
     */
    public abstract Roster get();

    /**
     * Obtain roster object synchronously.
     *
     * @return Roster objekt. May be null.
     */
    public abstract Roster obtain();

}
