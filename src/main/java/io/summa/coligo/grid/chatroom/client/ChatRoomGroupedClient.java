/*
 * Holds chat rooms only in memory in a ChatRoomListGrouped, with no store behind it. Insert,
 * update and delete create the list when needed and report success. Insert and update attach the
 * list to this client's entity callback set, and the callback update refills it from
 * ChatRoomProvider.INSTANCE.
 */
package io.summa.coligo.grid.chatroom.client;

import io.summa.coligo.grid.chatroom.ChatRoomProvider;
import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.PersistableModel;

import java.util.Collection;

/**
 * Strategy of eager concrete implementation for a data client.
 * Data is retrieved actively from data providers from their sources.
 *
 */
public class ChatRoomGroupedClient extends ChatRoomDataClient {
    private ChatRoomListGrouped chatRoomList;

    @Override
    public ChatRoomList get() {
        if (chatRoomList == null) {
            chatRoomList = new ChatRoomListGrouped();
        }

        return chatRoomList;
    }

    /**
     * Unlike get, neither obtain form creates the list; before the first insert, update or delete
     * the callback gets an error and the synchronous form returns null.
     */
    @Override
    public void obtain(final DataProviderObtainingCallback<ChatRoomList> callback) {
        if (chatRoomList != null) {
            callback.onSuccess(chatRoomList);
        } else {
            callback.onError("No chats initialized.");
        }
    }

    @Override
    public ChatRoomList obtain() {
        return chatRoomList;
    }

    @Override
    protected void insertImpl(final ChatRoomList data, final boolean partialInsert, final DataProviderCallback callback) {
        if(chatRoomList == null) {
            chatRoomList = new ChatRoomListGrouped();
        }
        // Attaching on every insert only re-points the list at the same callback set of this
        // client.
        chatRoomList.attachEntityCallbacks(this);
        chatRoomList.addChats(data.getChatRooms());
        chatRoomList.setReady(true);
        callback.onSuccess();
    }

    @Override
    protected boolean insertImpl(ChatRoomList data, boolean partialInsert) {
        if(chatRoomList == null) {
            chatRoomList = new ChatRoomListGrouped();
        }

        boolean result = true;

        chatRoomList.attachEntityCallbacks(this);
        // Both branches add the chats and mark the list ready; partialInsert only changes which
        // happens first, and the result is always true.
        if(partialInsert) {
            chatRoomList.setReady(true);
            chatRoomList.addChats(data.getChatRooms());
        } else {
            chatRoomList.addChats(data.getChatRooms());
            chatRoomList.setReady(true);
        }

        return result;
    }

    @Override
    protected void updateImpl(final DataProviderCallback callback) {
        if (chatRoomList == null) {
            chatRoomList = new ChatRoomListGrouped();
        }
        chatRoomList.setReady(true);
        chatRoomList.attachEntityCallbacks(this);
        chatRoomList.updateChats(ChatRoomProvider.INSTANCE.get().getChatRooms());
        callback.onSuccess();
    }

    @Override
    protected boolean updateImpl() {
        // Reports success without touching the list.
        return true;
    }

    @Override
    protected void deleteImpl(final ChatRoomList data, final DataProviderCallback callback) {
        // With data and an existing list only the given chats are removed; a null data argument,
        // or no list yet, replaces it with a new empty ChatRoomListGrouped.
        if(data != null && chatRoomList != null) {
            if(chatRoomList.getChatRooms() != null) {
                chatRoomList.removeChats(data.getChatRooms());
            }
        } else {
            chatRoomList = new ChatRoomListGrouped();
        }
        callback.onSuccess();
    }

    @Override
    protected boolean deleteImpl(ChatRoomList data) {
        if(data != null && chatRoomList != null) {
            if(chatRoomList.getChatRooms() != null) {
                chatRoomList.removeChats(data.getChatRooms());
            }
        } else {
            chatRoomList = new ChatRoomListGrouped();
        }

        return true;
    }

    @Override
    public void onItemsUpdated(Collection<? extends PersistableModel> dataSet) {
        // Re-sorts the list before the changed items are passed on to the item-update subscribers.
        chatRoomList.sort();
        super.onItemsUpdated(dataSet);
    }
}
