/*
 * Holds one ChatRoomListFiltered for the chat room data client, created on the first get() or
 * insert. Inserts either build a fresh list or append to the current one, then attach this client
 * as the entity callback target. Deletes remove the given rooms, while updates only report
 * success. onItemsUpdated re-sorts the stored list before handing the items to the superclass.
 */
package io.summa.coligo.grid.chatroom.client;

import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.PersistableModel;

import java.util.Collection;

/**
 * Data client that stores a ChatRoomListFiltered.
 */
public class ChatRoomListFilteredClient extends ChatRoomDataClient {

    private ChatRoomListFiltered chatList;

    @Override
    public ChatRoomList get() {
        if (chatList == null) {
            chatList = new ChatRoomListFiltered();
        }
        return chatList;
    }

    @Override
    public ChatRoomList obtain() {
        // Unlike get(), returns null until a list has been created.
        return chatList;
    }

    @Override
    public void obtain(DataProviderObtainingCallback<ChatRoomList> callback) {
        // The field is read once so the null check and the callback use the same list even if an
        // insert replaces it in the meantime.
        final ChatRoomListFiltered chatList = this.chatList;
        if (chatList != null) {
            callback.onSuccess(chatList);
        } else {
            callback.onError("No chat room initialized.");
        }
    }

    @Override
    protected void insertImpl(ChatRoomList chatList, boolean clearBeforeInsert, DataProviderCallback callback) {
        // The flag is the provider's partialInsert: a full insert (false) or a missing list makes a
        // new list. Otherwise, rooms are appended to the existing list.
        if (!clearBeforeInsert || this.chatList == null) {
            this.chatList = new ChatRoomListFiltered();
        }
        this.chatList.addChats(chatList.getChatRooms());
        this.chatList.attachEntityCallbacks(this);
        callback.onSuccess();
    }

    @Override
    protected boolean insertImpl(ChatRoomList chatList, boolean clearBeforeInsert) {
        if (!clearBeforeInsert || this.chatList == null) {
            this.chatList = new ChatRoomListFiltered();
        }
        this.chatList.addChats(chatList.getChatRooms());
        this.chatList.attachEntityCallbacks(this);
        return true;
    }

    @Override
    protected boolean updateImpl() {
        // Nothing to persist; always reports success.
        return true; 
    }

    @Override
    protected void updateImpl(DataProviderCallback callback) {
        callback.onSuccess();
    }

    @Override
    protected void deleteImpl(ChatRoomList chatList, DataProviderCallback callback) {
        final ChatRoomListFiltered current = this.chatList;
        // With no stored list or a null argument nothing is removed, yet success is still
        // reported.
        if (current != null && chatList != null) {
            current.removeChats(chatList.getChatRooms());
        }
        callback.onSuccess();
    }

    @Override
    protected boolean deleteImpl(ChatRoomList chatList) {
        final ChatRoomListFiltered current = this.chatList;
        if (current != null && chatList != null) {
            current.removeChats(chatList.getChatRooms());
        }
        return true;
    }

    @Override
    public void onItemsUpdated(Collection<? extends PersistableModel> items) {
        // chatList must already exist; calling this before get() or an insert throws
        // NullPointerException.
        chatList.sort();
        super.onItemsUpdated(items);
    }
}
