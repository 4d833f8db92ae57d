package io.summa.coligo.grid.chatroom.client;

import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.ChatRoomComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Default strategy of data structure for chatroom data client.
 */
public class ChatRoomListDefault extends ChatRoomList {

    private ArrayList<ChatRoom> chatRooms = new ArrayList<>();

    /**
     * @return a copy of the held chat rooms.
     */
    @Override
    public synchronized Collection<ChatRoom> getChatRooms() {
        // Callers get a copy, so changing it never alters this list or its order.
        return new ArrayList<>(this.chatRooms);
    }

    /**
     * @param chatRooms to add new collection supposing they are not already there.
     */
    @Override
    public void addChats(Collection<ChatRoom> chatRooms) {
        for (ChatRoom chatRoom : chatRooms) {
            addChat(chatRoom);
        }
    }

    /**
     * Add a new chat room to the sorted list, ignoring null and already present ones.
     *
     * @param chatRoom to add.
     */
    @Override
    public synchronized void addChat(ChatRoom chatRoom) {
        // Duplicates are detected by equals; null is ignored silently.
        if (chatRoom != null &&
                !chatRooms.contains(chatRoom)) {
            addChatToSortedList(chatRoom);
            // Notifies once per added chat, even when it is added through addChats.
            onChatAdd(chatRoom);
        }
    }

    /**
     * @param chatRoom to remove.
     */
    @Override
    public synchronized void removeChat(ChatRoom chatRoom) {
        // The index is taken before removal so subscribers get the old position; it is -1 when the
        // chat was absent, and callbacks still fire.
        int chatIndex = chatRooms.indexOf(chatRoom);
        chatRooms.remove(chatRoom);
        onChatRemove(chatIndex, chatRoom);
    }

    /**
     * @param chatRooms to update.
     */
    @Override
    public void updateChats(Collection<ChatRoom> chatRooms) throws IllegalArgumentException, IllegalStateException {
        for (ChatRoom chatRoom : chatRooms) {
            updateChat(chatRoom);
        }
    }

    /**
     * Replace an already present chat room and re-sort the list.
     *
     * @param chatRoom to update.
     */
    @Override
    public synchronized void updateChat(ChatRoom chatRoom) throws IllegalArgumentException, IllegalStateException {
        if (chatRoom != null && chatRooms.contains(chatRoom)) {
            // An equal chat is replaced by the new instance, then the whole list is re-sorted
            // because its sort keys may have changed. No callbacks fire.
            int indexOfUpdatedPost = chatRooms.indexOf(chatRoom);
            chatRooms.set(indexOfUpdatedPost, chatRoom);
            Collections.sort(this.chatRooms, new ChatRoomComparator());
        }
    }

    /**
     * @param chatRooms to remove.
     */
    @Override
    public void removeChats(Collection<ChatRoom> chatRooms) throws IllegalArgumentException, IllegalStateException {
        for (ChatRoom chatRoom : chatRooms) {
            removeChat(chatRoom);
        }
    }

    /**
     * @param chatRoom model object that has been updated.
     */
    @Override
    public synchronized void afterChatUpdate(ChatRoom chatRoom) {
        // Re-sorts in place; no subscriber is notified.
        Collections.sort(this.chatRooms, new ChatRoomComparator());
    }

    /**
     * @param chatRooms the newly added chat rooms
     */
    @Override
    public void afterChatAdd(ChatRoom... chatRooms) {

    }

    /**
     * @param chatRooms the removed chat rooms.
     */
    @Override
    public void afterChatRemove(ChatRoom... chatRooms) {

    }

    private synchronized void addChatToSortedList(ChatRoom chatRoom) {
        boolean added = false;
        for (ChatRoom item : chatRooms) {
            // Inserts before the first item that compares greater, so chats with equal rank keep
            // arrival order. Example: with a, b, d and c between b and d, c lands at d's index,
            // giving a, b, c, d.
            int position = new ChatRoomComparator().compare(item, chatRoom);
            if (position > 0) {
                chatRooms.add(chatRooms.indexOf(item), chatRoom);
                added = true;
                // Leaving right after the insert avoids iterating a list that has just been
                // modified.
                break;
            }
        }
        // When nothing compares greater, the chat goes at the end, which also covers an empty
        // list.
        if (!added) {
            chatRooms.add(chatRoom);
        }

    }
}
