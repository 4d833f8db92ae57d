/*
 * Keeps a cached chat room list backed by the DataManager.FILESYSTEM store. Each insert, update
 * and delete writes to the store and judges success by comparing the count the store reports with
 * the number of chat rooms sent. The callback forms run as tasks on mExecutor and report through
 * the given callback, while the boolean forms do the same work on the caller's thread.
 * getChattingLazy fills the cache from the store when it is null or empty, and a final insert
 * replaces the cache.
 */
package io.summa.coligo.grid.chatroom.client;

import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.DataManager;
import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.helper.LogNonFatalsHelper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Strategy of lazy concrete implementation for a data client.
 * Data is retrieved on a background thread rather than the UI thread.
 */
public class ChatRoomDefaultClient extends ChatRoomDataClient {

    /**
     * Executor from TaskExecutor with argument 1; every insert, update, delete and obtain form
     * that takes a callback queues its work here.
     */
    private Executor mExecutor = TaskExecutor.getNewInstance(1);
    /**
     * Null until get, getChattingLazy or a final insert sets it; a successful purge-all delete
     * with a callback sets it back to null.
     */
    private ChatRoomList chatRoomList;

    @Override
    protected void insertImpl(final ChatRoomList data, final boolean partialInsert, final DataProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int inserted = DataManager.FILESYSTEM.insert(data.getChatRooms());
                int source = data.getChatRooms().size();

                // Success means the store accepted every chat; for example 3 chats with 2 inserted
                // reports an error naming both counts and leaves the cache untouched.
                if (inserted == source) {
                    // A partial insert appends to the cached list, while a final insert makes data
                    // the cache itself.
                    if (partialInsert) {
                        chatRoomList.addChats(data.getChatRooms());
                    } else {
                        chatRoomList = data;
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Failed to insert data.\n" +
                                "Number of data to insert" + source + "\nNumber of inserted data " + inserted);
                    }
                }
            }
        });
    }

    @Override
    protected boolean insertImpl(ChatRoomList data, boolean partialInsert) {
        int inserted = DataManager.FILESYSTEM.insert(data.getChatRooms());
        boolean successfullyInserted;
        if (inserted == data.getChatRooms().size()) {
            successfullyInserted = true;
        } else {
            successfullyInserted = false;
        }

        if (successfullyInserted) {
            if (partialInsert) {
                chatRoomList.addChats(data.getChatRooms());
            } else {
                chatRoomList = data;
            }
        }
        return successfullyInserted;
    }

    @Override
    protected void updateImpl(final DataProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Writes back the whole cached list rather than a subset, so success needs the
                // store to count every cached chat as updated.
                int updated = DataManager.FILESYSTEM.update(chatRoomList.getChatRooms());
                if (updated == chatRoomList.getChatRooms().size()) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Failed to update data.");
                    }
                }
            }
        });
    }

    @Override
    protected boolean updateImpl() {
        int numOfUpdatedChats = DataManager.FILESYSTEM.update(chatRoomList.getChatRooms());
        // A count mismatch is logged as a non-fatal IllegalStateException carrying both counts,
        // and the method returns false rather than throwing.
        if (numOfUpdatedChats != chatRoomList.getChatRooms().size()) {
            String auditReport = "updateChats() [ FAILURE ] : numberOfUpdatedChats= " + numOfUpdatedChats + " , numberOfAllChats=" + chatRoomList.getChatRooms().size();
            LogNonFatalsHelper.log(getClass(), "updateImpl", new IllegalStateException(auditReport));
        }
        return numOfUpdatedChats == chatRoomList.getChatRooms().size();
    }

    @Override
    protected void deleteImpl(final ChatRoomList data, final DataProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A null data argument means purge everything: chats are rebuilt from the rows
                // selected under ChatRoom.CHAT_DB_NAME so the store can delete them as models.
                boolean purgeAll = data == null;
                List<PersistableModel> persistableModels = new LinkedList<>();
                if (purgeAll) {
                    Collection<GridEntityDTO> dataSource = DataManager.FILESYSTEM.select(ChatRoom.CHAT_DB_NAME);
                    for (GridEntityDTO gridEntity : dataSource) {
                        ChatRoom chat = new ChatRoom();
                        chat.populateWithData(gridEntity);
                        persistableModels.add(chat);
                    }
                } else {
                    persistableModels.addAll(data.getChatRooms());
                }

                int deleted = DataManager.FILESYSTEM.delete(persistableModels);
                // The cache is cleared only on a full purge; deleting a subset leaves the cached
                // list as it was.
                if (deleted == persistableModels.size()) {
                    if (callback != null) {
                        if (purgeAll) {
                            chatRoomList = null;
                        }
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Couldn't delete data.");
                    }
                }
            }
        });
    }


    @Override
    protected boolean deleteImpl(ChatRoomList data) {
        // Synchronous twin of the callback delete, where null again means all stored chats; this
        // form never changes the cache.
        boolean purgeAll = data == null;
        List<PersistableModel> persistableModels = new LinkedList<>();

        if (purgeAll) {
                Collection<GridEntityDTO> dataSource = DataManager.FILESYSTEM.select(ChatRoom.CHAT_DB_NAME);
                for (GridEntityDTO gridEntity : dataSource) {
                    ChatRoom chat = new ChatRoom();
                    chat.populateWithData(gridEntity);
                    persistableModels.add(chat);
                }
        } else {
            persistableModels.addAll(data.getChatRooms());
        }

        int numOfRemoved = DataManager.FILESYSTEM.delete(persistableModels);

        return numOfRemoved == persistableModels.size();
    }

    @Override
    public void obtain(final DataProviderObtainingCallback<ChatRoomList> callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The lazy load runs on the executor thread, so the callback receives the list on
                // that thread.
                ChatRoomList users = getChattingLazy();
                if (callback != null) {
                    callback.onSuccess(users);
                }
            }
        });
    }

    @Override
    public ChatRoomList obtain() {
        return getChattingLazy();
    }

    /**
     * Returns the cache without reading the store, creating an empty ChatRoomListDefault if none
     * exists yet.
     */
    @Override
    public ChatRoomList get() {
        if(chatRoomList == null) {
            chatRoomList = new ChatRoomListDefault();
        }
        return chatRoomList;
    }

    /**
     * Synchronized so two concurrent loads cannot both rebuild the cache. An empty cache counts as
     * unloaded, so the store is read again whenever the list holds no chats.
     */
    private synchronized ChatRoomList getChattingLazy() {
        if (chatRoomList == null || chatRoomList.getChatRooms().isEmpty()) {
            chatRoomList = new ChatRoomListDefault();
            CopyOnWriteArrayList<ChatRoom> cachedUsers = new CopyOnWriteArrayList<>();
            Collection<GridEntityDTO> dataSource = DataManager.FILESYSTEM.select(ChatRoom.CHAT_DB_NAME);
            for (GridEntityDTO gridEntity : dataSource) {
                ChatRoom user = new ChatRoom();
                user.populateWithData(gridEntity);
                cachedUsers.add(user);
            }
            chatRoomList.addChats(cachedUsers);
            // Attached after the chats are added, so the load itself does not notify the client's
            // entity subscribers; later add and remove events on the list do.
            chatRoomList.attachEntityCallbacks(this);
        }

        return chatRoomList;
    }
}
