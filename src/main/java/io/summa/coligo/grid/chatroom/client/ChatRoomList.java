package io.summa.coligo.grid.chatroom.client;

import io.summa.coligo.grid.chatroom.ChatRoom;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Define data structure for chat room
 * Cross comply with callback mechanism over entityCallbacks.
 */
public abstract class ChatRoomList implements ChatRoomEntityCallback {

    /**
     * This list's own set is used only until a client attaches its set, which then replaces it.
     */
    private Collection<ChatRoomEntityCallback> entityCallbacks = new CopyOnWriteArraySet<>();

    public void attachEntityCallbacks(ChatRoomDataClient client) {
        // Any callbacks subscribed on this list before attaching are dropped. Later subscribe and
        // unsubscribe calls change the client's set.
        this.entityCallbacks = client.getChatEntityCallbacks();
    }

    /**
     * Return the collection of chat rooms.
     *
     * @return chat rooms for this collection.
     */
    public abstract Collection<ChatRoom> getChatRooms();

    /**
     * Define add mechanism for single chatroom.
     *
     * @param chatRoom chatroom to add to this collection.
     */
    public abstract void addChat(ChatRoom chatRoom) throws IllegalArgumentException, IllegalStateException;

    /**
     * Define add mechanism for collection of chat room.
     *
     * @param chatRooms to add this collection.
     */
    public abstract void addChats(Collection<ChatRoom> chatRooms) throws IllegalArgumentException, IllegalStateException;

    /**
     * Remove reference for single chatroom
     *
     * @param chatRoom to remove.
     */
    public abstract void removeChat(ChatRoom chatRoom) throws IllegalArgumentException, IllegalStateException;

    /**
     * Remove reference to chatroom collection
     *
     * @param chatRooms to remove.
     */
    public abstract void removeChats(Collection<ChatRoom> chatRooms) throws IllegalArgumentException, IllegalStateException;

    /**
     * Replace chatroom reference for an in-place update.
     *
     * @param chatRoom to update.
     */
    public abstract void updateChat(ChatRoom chatRoom) throws IllegalArgumentException, IllegalStateException;

    /**
     * Replace chat room references for an in-place update.
     *
     * @param chatRooms to update.
     */
    public abstract void updateChats(Collection<ChatRoom> chatRooms) throws IllegalArgumentException, IllegalStateException;

    /**
     * Respond to chat room updated callback.
     *
     * @param chatRoom model object that has been updated.
     */
    public abstract void afterChatUpdate(ChatRoom chatRoom);

    /**
     * Respond to chat room added callback.
     *
     * @param chatRooms the newly added chat rooms
     */
    public abstract void afterChatAdd(ChatRoom... chatRooms);
    /**
     * Respond to chat room removed callback.
     *
     * @param chatRooms the removed chat rooms.
     */
    public abstract void afterChatRemove(ChatRoom... chatRooms);

    /**
     * After attaching, this also subscribes to the owning client's entity callbacks.
     */
    public void subscribe(ChatRoomEntityCallback entityCallback) {
        entityCallbacks.add(entityCallback);
    }

    public void unsubscribe(ChatRoomEntityCallback entityCallback) {
        entityCallbacks.remove(entityCallback);
    }

    @Override
    public void onChatAdd(ChatRoom... chat) {
        // Subscribers are notified before the subclass hook runs.
        for (ChatRoomEntityCallback callback : entityCallbacks) {
            callback.onChatAdd(chat);
        }
        afterChatAdd(chat);
    }

    @Override
    public void onChatRemove(int chatPosition, ChatRoom chat) {
        for(ChatRoomEntityCallback callback : entityCallbacks) {
            callback.onChatRemove(chatPosition, chat);
        }
        afterChatRemove(chat);
    }
}
