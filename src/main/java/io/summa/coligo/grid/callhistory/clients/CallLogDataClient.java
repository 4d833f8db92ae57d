package io.summa.coligo.grid.callhistory.clients;

import io.summa.coligo.grid.data.DataClientDeleteCallback;
import io.summa.coligo.grid.data.DataClientInsertCallback;
import io.summa.coligo.grid.data.DataClientItemsUpdateCallback;
import io.summa.coligo.grid.data.DataClientUpdateCallback;
import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.PersistableModel;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Abstract implementation of {@link CallLogDataClient} that is capable of dispatching events to listeners.
 */
public abstract class CallLogDataClient {
    /**
     * Copy-on-write sets let listeners subscribe or unsubscribe during a notification loop; each
     * loop iterates a snapshot. Because these are sets, a listener added twice is notified once.
     */
    private final CopyOnWriteArraySet<CallLogEntityCallback> entityCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientInsertCallback> insertCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientUpdateCallback> updateCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientDeleteCallback> deleteCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientItemsUpdateCallback> itemsUpdateCallbacks = new CopyOnWriteArraySet<>();

    /**
     * Gets the list of attached items listeners.
     *
     * @return items listeners
     */
    public Collection<CallLogEntityCallback> getCallLogEntityCallbacks() {
        // Returns the live set, not a copy, so adding or removing through it changes who is
        // notified.
        return entityCallbacks;
    }

    /**
     * Inserts the calls of the given {@link CallHistory} with success callback.
     */
    public void insert(final CallHistory data, final DataProviderCallback callback) {
        // Listeners run before the caller's callback, on whatever thread the implementation
        // reports success from. If a listener throws, the remaining listeners and the caller's
        // callback are skipped. The callback is used without a null check, so it must not be null.
        insertImpl(data, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                for (DataClientInsertCallback listener : insertCallbacks) {
                    listener.onInsert();
                }
                callback.onSuccess();
            }

            // Errors are passed straight through; no insert listener is notified on failure.
            @Override
            public void onError(final String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Inserts the calls of the given {@link CallHistory}.
     *
     * @return <code>true</code> for successful insert
     */
    public boolean insert(CallHistory data) {
        // Listeners are notified only when the implementation returns true.
        boolean result = insertImpl(data);
        if (result) {
            for (DataClientInsertCallback callback : insertCallbacks) {
                callback.onInsert();
            }
        }
        return result;
    }

    /**
     * Updates the stored calls with data from {@link CallHistory} with success callback.
     */
    public void update(final DataProviderCallback callback) {
        // No data is passed in; the implementation decides which stored calls are written.
        updateImpl(new DataProviderCallback() {
            @Override
            public void onSuccess() {
                for (DataClientUpdateCallback listener : updateCallbacks) {
                    listener.onUpdate();
                }
                callback.onSuccess();
            }

            @Override
            public void onError(final String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Updates the stored calls with data from {@link CallHistory}.
     *
     * @return <code>true</code> for successful update
     */
    public boolean update() {
        boolean result = updateImpl();
        if (result) {
            for (DataClientUpdateCallback callback : updateCallbacks) {
                callback.onUpdate();
            }
        }
        return result;
    }

    /**
     * Skips database update if there has been no diff event; notifies insert listeners on success.
     *
     * @return <code>true</code> for successful skip
     */
    public boolean noDiff() {
        // A skipped diff notifies insert listeners, not update listeners, so subscribers treat
        // "nothing changed" like a completed insert.
        boolean result = noDiffImpl();
        if (result) {
            for (DataClientInsertCallback callback : insertCallbacks) {
                callback.onInsert();
            }
        }
        return result;
    }

    /**
     * Clears {@code DB} database with success callback.
     */
    public void delete(final DataProviderCallback callback) {
        // Null data tells the implementation to clear everything instead of deleting selected
        // calls.
        deleteImpl(null, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                for (DataClientDeleteCallback listener : deleteCallbacks) {
                    listener.onDelete();
                }
                callback.onSuccess();
            }

            @Override
            public void onError(final String error) {
                callback.onError(error);
            }
        });

    }

    /**
     * Clears {@code DB} database.
     *
     * @return <code>true</code> for successful clear
     */
    public boolean delete() {
        // Null means clear everything. Delete listeners get the same onDelete for a full clear as
        // for a partial delete.
        boolean result = deleteImpl(null);
        if (result) {
            for (DataClientDeleteCallback callback : deleteCallbacks) {
                callback.onDelete();
            }
        }
        return result;
    }

    /**
     * Deletes the list of {@link CallHistory} items from {@code DB} with success callback.
     *
     * @param data list of items to delete
     */
    public void delete(final CallHistory data, final DataProviderCallback callback) {
        // The callback is used without a null check, so it must not be null.
        deleteImpl(data, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                for (DataClientDeleteCallback listener : deleteCallbacks) {
                    listener.onDelete();
                }
                callback.onSuccess();
            }

            @Override
            public void onError(final String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Deletes the list of {@link CallHistory} items from {@code DB}.
     *
     * @param data list of items to delete
     * @return <code>true</code> for successful delete
     */
    public boolean delete(CallHistory data) {
        boolean result = deleteImpl(data);
        if (result) {
            for (DataClientDeleteCallback callback : deleteCallbacks) {
                callback.onDelete();
            }
        }
        return result;
    }

    /**
     * Notifies items update listeners about changed {@link PersistableModel} items.
     *
     * @param content changed models
     */
    public void onItemsUpdated(Collection<? extends PersistableModel> content) {
        // Notification is unconditional and runs on the caller's thread; an empty collection is
        // still delivered.
        for (DataClientItemsUpdateCallback callback : itemsUpdateCallbacks) {
            callback.onUpdate(content);
        }
    }

    /**
     * Subscribes supplied listener to insert events.
     */
    public void subscribe(DataClientInsertCallback callback) {
        insertCallbacks.add(callback);
    }

    /**
     * Subscribes supplied listener to update events.
     */
    public void subscribe(DataClientUpdateCallback callback) {
        updateCallbacks.add(callback);
    }

    /**
     * Subscribes supplied listener to delete events.
     */
    public void subscribe(DataClientDeleteCallback callback) {
        deleteCallbacks.add(callback);
    }

    /**
     * Subscribes supplied listener to the data updates.
     */
    public void subscribe(DataClientItemsUpdateCallback callback) {
        itemsUpdateCallbacks.add(callback);
    }

    /**
     * Subscribes supplied listener to call add/remove events.
     */
    public void subscribe(CallLogEntityCallback callback) {
        entityCallbacks.add(callback);
    }

    /**
     * Unsubscribes supplied listener from insert events.
     */
    public void unsubscribe(DataClientInsertCallback callback) {
        // Removing a listener that was never subscribed has no effect.
        insertCallbacks.remove(callback);
    }

    /**
     * Unsubscribes supplied listener from update events.
     */
    public void unsubscribe(DataClientUpdateCallback callback) {
        updateCallbacks.remove(callback);
    }

    /**
     * Unsubscribes supplied listener from delete events.
     */
    public void unsubscribe(DataClientDeleteCallback callback) {
        deleteCallbacks.remove(callback);
    }

    /**
     * Unsubscribes supplied listener from the data updates.
     */
    public void unsubscribe(DataClientItemsUpdateCallback callback) {
        itemsUpdateCallbacks.remove(callback);
    }

    /**
     * Unsubscribes supplied listener from call add/remove events.
     */
    public void unsubscribe(CallLogEntityCallback callback) {
        entityCallbacks.remove(callback);
    }

    /**
     * Implementation of {@link CallHistory} insert with success callback.
     *
     * @param data items to insert
     */
    protected abstract void insertImpl(CallHistory data, DataProviderCallback callback);

    /**
     * Implementation of {@link CallHistory} insert.
     *
     * @param data items to insert
     * @return <code>true</code> for successful insert
     */
    protected abstract boolean insertImpl(CallHistory data);

    /**
     * Implementation of call history update with success callback.
     */
    protected abstract void updateImpl(DataProviderCallback callback);

    /**
     * Implementation of call history update.
     *
     * @return <code>true</code> for successful update
     */
    protected abstract boolean updateImpl();

    /**
     * Implementation of {@code DB} remove with success callback.
     */
    protected abstract void deleteImpl(CallHistory data, DataProviderCallback callback);

    /**
     * Implementation of {@code DB} remove.
     *
     * @return <code>true</code> for successful delete
     */
    protected abstract boolean deleteImpl(CallHistory data);

    /**
     * Implementation of call history update skip.
     *
     * @return <code>true</code> for successful skip
     */
    protected abstract boolean noDiffImpl();

    /**
     * @return The returned value of the call is not promised to contain some objects while reading from DB, but just a data structure.
     */
    public abstract CallHistory get();

    /**
     * Load and return {@link CallHistory} asynchronously.
     */
    public abstract void obtain(DataProviderObtainingCallback<CallHistory> callback);

    /**
     * Load and return {@link CallHistory} synchronously.
     */
    public abstract CallHistory obtain();
}
