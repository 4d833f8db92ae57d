package io.summa.coligo.grid.chatroom.client;

import io.summa.coligo.grid.chatroom.ChatRoom;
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
 * Define data structure for chatroom activities.
 * Implement as needed. There is ChatRoomDefaultClient for lazy operations
 * and ChatRoomGroupedClient for eager populating over data providers.
 */
public abstract class ChatRoomDataClient {

    /**
     * Copy-on-write sets let subscribers unsubscribe while being notified, because each loop walks
     * a snapshot. Adding an equal callback twice keeps one entry.
     */
    private final CopyOnWriteArraySet<ChatRoomEntityCallback> entityCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientInsertCallback> insertCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientUpdateCallback> updateCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientDeleteCallback> deleteCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientItemsUpdateCallback> itemsUpdateCallbacks = new CopyOnWriteArraySet<>();

    /**
     * Returns the live set, not a copy. ChatRoomList.attachEntityCallbacks shares it, so a list
     * and its client then notify the same subscribers.
     */
    public Collection<ChatRoomEntityCallback> getChatEntityCallbacks() {
        return entityCallbacks;
    }

    /**
     * Define insertion mechanism for concrete data client.
     *
     * @param data           to insertImpl
     * @param partialInsert to denote that the data provider may want to insertImpl more.
     * @return true to denote insert operation has been successful.
     */
    protected abstract boolean insertImpl(ChatRoomList data, boolean partialInsert);

    /**
     * Define insert mechanism for concrete data client.
     * Data provider may choose other logics to callback subscribers, but this is
     * encouraged as generic flow.
     *
     * @param data           to insertImpl over data provider.
     * @param partialInsert will be true when data provider is may want to insertImpl more.
     * @param callback       to denote callback over success.
     */
    protected abstract void insertImpl(ChatRoomList data, boolean partialInsert, DataProviderCallback callback);

    /**
     * Define update mechanism for concrete data client.
     * @param callback to trigger after data has been updated over gives data provider.
     */
    protected abstract void updateImpl(DataProviderCallback callback);

    /**
     * Define update mechanism for concrete data client.
     *
     * @return true to denote update operation has been successful.
     */
    protected abstract boolean updateImpl();

    /**
     * Purge operation for concrete data client.
     *
     * @param data           to delete over data provider.
     * @param callback to notify subscribers over success.
     */
    protected abstract void deleteImpl(ChatRoomList data, DataProviderCallback callback);

    /**
     * Purge operation for concrete data client.
     *
     * @param data to delete over data provider.
     * @return true to denote deletion operation has been successful.
     */
    protected abstract boolean deleteImpl(ChatRoomList data);

    /**
     * Return synchronously ready data.
     *
     * @return synchronously ready data.
     */
    public abstract ChatRoomList get();

    /**
     * Return data synchronously and likely ready data.
     *
     * @return Ready or stale data.
     */
    public abstract ChatRoomList obtain();

    /**
     * Return fresh or stale data over an asynchronous process.
     *
     * @param callback for concrete callback adapter for ready data.
     */
    public abstract void obtain(DataProviderObtainingCallback<ChatRoomList> callback);

    /**
     * Insert {@param data} and defines whether is final insert operation.
     *
     * @param data           to insertImpl to data repository.
     * @param partialInsert will be true when data provider is may want to insertImpl more.
     * @return true for successful operation and false, otherwise.
     */
    public boolean insert(final ChatRoomList data, final boolean partialInsert) {
        boolean result = insertImpl(data, partialInsert);

        // Subscribers hear only about a successful final insert; partial batches stay silent on
        // this synchronous path.
        if (result && !partialInsert) {
            for (DataClientInsertCallback callback : insertCallbacks) {
                callback.onInsert();
            }
        }

        return result;
    }

    /**
     * Insert {@param data} and defines whether is final insert operation.
     * Data provider may choose other logics to callback subscribers, but this is
     * encouraged as generic flow.
     *
     * @param data           to insert to data source
     * @param partialInsert will be true when data provider is may want to insertImpl more.
     * @param callback       implements custom logic over completion.
     */
    public void insert(final ChatRoomList data, final boolean partialInsert, final DataProviderCallback callback) {
        // The wrapper decides which subscribers to notify before the caller's callback runs, so
        // the caller sees state that subscribers have already handled.
        insertImpl(data, partialInsert, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                // A partial batch is announced to entity subscribers as added chats; only the
                // final batch notifies insert subscribers.
                if (partialInsert) {
                    for (ChatRoomEntityCallback callback : entityCallbacks) {
                        callback.onChatAdd(
                                data.getChatRooms().toArray(
                                        new ChatRoom[data.getChatRooms().size()]
                                )
                        );
                    }
                    // After the loop, callback again means the caller's DataProviderCallback,
                    // because the loop variable no longer shadows it.
                    callback.onSuccess();
                } else {
                    for (DataClientInsertCallback callback : insertCallbacks) {
                        callback.onInsert();
                    }
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String cause) {
                // On failure no subscriber is notified; only the caller learns the cause.
                callback.onError(cause);
            }
        });
    }

    /**
     * Update data entity from data repository synchronously
     * and then return.
     *
     * @return outcome from the underlying update operation.
     */
    public boolean update() {
        // Update subscribers are notified only when the implementation reports full success.
        boolean result = updateImpl();
        if(result) {
            for (DataClientUpdateCallback callback : updateCallbacks) {
                callback.onUpdate();
            }
        }

        return result;
    }

    /**
     * Update data entity from data repository asynchronously and triggers callbacks.
     * Data provider may choose other logics to callback subscribers, but this is
     * encouraged as generic flow.
     *
     * @param callback implements custom logic over completion.
     */
    public void update(final DataProviderCallback callback) {
        // Subscribers are notified first, then the caller. Both run on whichever thread the
        // implementation uses to call back.
        updateImpl(new DataProviderCallback() {
            @Override
            public void onSuccess() {
                for (DataClientUpdateCallback callback : updateCallbacks) {
                    callback.onUpdate();
                }
                callback.onSuccess();
            }

            @Override
            public void onError(String cause) {
                callback.onError(cause);
            }
        });
    }

    /**
     * Delete {@param data} synchronously and then return.
     *
     * @param data to delete.
     * @return true if deletion is successful.
     */
    public boolean delete(ChatRoomList data) {
        boolean result = deleteImpl(data);
        if (result) {
            for (DataClientDeleteCallback callback : deleteCallbacks) {
                callback.onDelete();
            }
        }

        return result;
    }

    /**
     * Delete all data asynchronously and then trigger callback.
     * Data provider must implement proper callback injection to single threaded
     * environment, like main/UI thread on Android platform.
     *
     * @param callback to denote deletion result.
     */
    public void delete(final DataProviderCallback callback) {
        // Null data means delete everything: the default client purges every stored chat, and the
        // grouped client replaces its list with an empty one.
        deleteImpl(null, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                for (DataClientDeleteCallback callback : deleteCallbacks) {
                    callback.onDelete();
                }
                callback.onSuccess();
            }

            @Override
            public void onError(String cause) {
                callback.onError(cause);
            }
        });
    }

    /**
     * Delete data asynchronously and then trigger callback.
     * Data provider must implement proper callback injection to single threaded
     * environment, like main/UI thread on Android platform.
     *
     * @param data to denote deletion result over data provider.
     * @param callback to denote deletion outcome.
     */
    public void delete(ChatRoomList data, final DataProviderCallback callback) {
        // Unlike the other delete paths, a targeted asynchronous delete notifies only the caller,
        // not delete subscribers.
        deleteImpl(data, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(String cause) {
                callback.onError(cause);
            }
        });
    }

    /**
     * Pass-through to item subscribers. Subclasses may do work first, as ChatRoomGroupedClient
     * does by re-sorting.
     */
    public void onItemsUpdated(Collection<? extends PersistableModel> dataSet) {
        for (DataClientItemsUpdateCallback callback : itemsUpdateCallbacks) {
            callback.onUpdate(dataSet);
        }
    }

    /* Subscribable */
    public void subscribe(DataClientInsertCallback insertCallback) {
        insertCallbacks.add(insertCallback);
    }

    /* Unsubscribable */
    public void unsubscribe(DataClientInsertCallback insertCallback) {
        insertCallbacks.remove(insertCallback);
    }

    /* Subscribable */
    public void subscribe(DataClientUpdateCallback updateCallback) {
        updateCallbacks.add(updateCallback);
    }

    /* Subscribable */
    public void subscribe(DataClientDeleteCallback callback) {
        deleteCallbacks.add(callback);
    }

    /* Subscribable */
    public void subscribe(DataClientItemsUpdateCallback callback) {
        itemsUpdateCallbacks.add(callback);
    }

    /* Subscribable */
    public void subscribe(ChatRoomEntityCallback entityCallback) {
        entityCallbacks.add(entityCallback);
    }

    /* Unsubscribable */
    public void unsubscribe(DataClientUpdateCallback updateCallback) {
        updateCallbacks.remove(updateCallback);
    }

    /* Unsubscribable */
    public void unsubscribe(DataClientDeleteCallback callback) {
        deleteCallbacks.remove(callback);
    }

    /* Unsubscribable */
    public void unsubscribe(DataClientItemsUpdateCallback callback) {
        itemsUpdateCallbacks.remove(callback);
    }

    /* Unsubscribable */
    public void unsubscribe(ChatRoomEntityCallback entityCallback) {
        entityCallbacks.remove(entityCallback);
    }
}
