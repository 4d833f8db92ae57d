/*
 * Keeps chat rooms ordered by ChatRoomComparator by inserting each one at its sorted place. A
 * ready flag gates notification. Before setReady(true), adds and removes still change the list but
 * fire no hook, and updates are refused with a warning. The bulk methods loop over the single-item
 * ones, each locking the instance separately.
 */
package io.summa.coligo.grid.chatroom.client;

import android.util.Log;

import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.ChatRoomComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatRoomListGrouped extends ChatRoomList {

    private final String TAG = getClass().getSimpleName();


    private ArrayList<ChatRoom> chatRooms = new ArrayList<ChatRoom>();
    /**
     * Starts false, so nothing is reported until setReady(true).
     */
    private final AtomicBoolean ready = new AtomicBoolean();

    public void setReady(boolean ready) {
        this.ready.set(ready);
    }

    public boolean isReady() {
        return ready.get();
    }

    @Override
    public Collection<ChatRoom> getChatRooms() {
        return chatRooms;
    }

    @Override
    public void addChats(Collection<ChatRoom> chats) throws IllegalArgumentException, IllegalStateException {
        for (ChatRoom chat : chats) {
            addChat(chat);
        }
    }

    @Override
    public synchronized void addChat(ChatRoom chat) throws IllegalArgumentException, IllegalStateException {

        // insert before the first chat that sorts after the new one
        boolean notAdded = true;
        // Linear scan for the first stored room that sorts after the new one. Example: with stored
        // [a, c] and b added, compare(a, b) is not positive but compare(c, b) is, so b goes in at
        // c's index 1, giving [a, b, c]. Equal rooms keep their arrival order.
        for (ChatRoom aChat : chatRooms) {

            int result = new ChatRoomComparator().compare(aChat, chat);

            if (result > 0) {
                chatRooms.add(chatRooms.indexOf(aChat), chat);
                notAdded = false;
                // Breaking right after the add stops the for-each iterator from advancing over the
                // modified list, which would throw ConcurrentModificationException.
                break;
            }
        }

        // If the list is empty or nothing sorts after the new room, it is appended at the end.
        if (notAdded) {
            chatRooms.add(chat);
        }
        
        if (ready.get()) {
            onChatAdd(chat);
        }
    }

    @Override
    public void removeChats(Collection<ChatRoom> chats) throws IllegalArgumentException, IllegalStateException {
        for (ChatRoom chat : chats) {
            removeChat(chat);
        }
    }

    @Override
    public synchronized void removeChat(ChatRoom chat) throws IllegalArgumentException, IllegalStateException {

        final int position = chatRooms.indexOf(chat);
        // Only a room actually removed is reported, with its former index. When not ready the room
        // is still removed and only the hook is skipped.
        if (chatRooms.remove(chat)) {
            if (ready.get()) {
                onChatRemove(position, chat);
            } else {
                Log.w(TAG, "Remove chat failed, not ready.");
            }
        }
    }

    @Override
    public void updateChats(Collection<ChatRoom> chats) throws IllegalArgumentException, IllegalStateException {
        for (ChatRoom chat : chats) {
            updateChat(chat);
        }
    }

    @Override
    public synchronized void updateChat(ChatRoom chat) throws IllegalArgumentException, IllegalStateException {
        if (chatRooms.contains(chat)) {
            if (ready.get()) {
                final int position = chatRooms.indexOf(chat);
                // Replacing in place does not re-sort, so a changed sort key leaves the list out
                // of order until sort() is called. No hook fires.
                chatRooms.set(position, chat);
            } else {
                Log.w(TAG, "Update chat failed, not ready.");
            }
        } else {
            Log.w(TAG, "Chat room not found.");
        }
    }

    public synchronized void sort() {
        Collections.sort(chatRooms, new ChatRoomComparator());
    }

    @Override
    public void afterChatAdd(ChatRoom... chats) {
        //usually, do nothing
    }

    @Override
    public void afterChatRemove(ChatRoom... chats) {
        //usually, do nothing
    }

    @Override
    public void afterChatUpdate(ChatRoom chat) {
        //usually, do nothing
    }
}
