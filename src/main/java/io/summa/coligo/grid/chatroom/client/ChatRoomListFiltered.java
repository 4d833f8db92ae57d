/*
 * Keeps chat rooms in an in-memory list and answers text searches over them. Adding and removing
 * go through the single-item methods, which lock the instance and then call onChatAdd or
 * onChatRemove. The bulk methods loop over those, so each item takes the lock separately. search
 * accepts one String and keeps rooms whose name, a roster member's display name or last message
 * text contains it. It returns those sorted with ChatRoomComparator and leaves the stored order
 * untouched.
 */
package io.summa.coligo.grid.chatroom.client;

import android.text.TextUtils;

import io.summa.coligo.grid.chatroom.ChatMember;
import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.ChatRoomComparator;
import io.summa.coligo.grid.chatroom.SearchableChatRooms;
import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.Roster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Searchable chat rooms list.
 */
public class ChatRoomListFiltered extends ChatRoomList implements SearchableChatRooms {

    private final ArrayList<ChatRoom> chatRooms = new ArrayList<>();

    @Override
    public Collection<ChatRoom> getChatRooms() {
        // Returns the backing list itself, so changes made through it skip the lock and the hooks.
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
        // ArrayList.add always returns true, so onChatAdd runs for every call, duplicates
        // included.
        if (chatRooms.add(chat)) {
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
        // The index is read before removal. For an absent chat it is -1, remove changes nothing,
        // and onChatRemove still runs with -1.
        final int position = chatRooms.indexOf(chat);
        chatRooms.remove(chat);
        onChatRemove(position, chat);
    }

    @Override
    public void updateChats(Collection<ChatRoom> chats) throws IllegalArgumentException, IllegalStateException {
        for (ChatRoom chat : chats) {
            updateChat(chat);
        }
    }

    @Override
    public synchronized void updateChat(ChatRoom chat) throws IllegalArgumentException, IllegalStateException {
        // Matches by equals and puts the new instance at the same index; no hook fires and the
        // order is not rechecked.
        if (chat != null && chatRooms.contains(chat)) {
            final int position = chatRooms.indexOf(chat);
            chatRooms.set(position, chat);
        }
    }

    @Override
    public synchronized Collection<ChatRoom> search(Object... parameters) throws IllegalStateException, IllegalArgumentException {
        if (parameters == null || parameters.length <= 0) {
            return new LinkedList<>(chatRooms); //return a copy of chatRooms.
        }

        if (parameters.length > 1) {
            throw new IllegalArgumentException("Only 1 argument acceptable");
        }

        if (!(parameters[0] instanceof String)) {
            throw new IllegalArgumentException("Only String type argument acceptable");
        }

        ArrayList<ChatRoom> output = new ArrayList<>();

        for (ChatRoom entity : chatRooms) {
            if (validate(entity, parameters)) {
                output.add(entity);
            }
        }

        // Only the result list is sorted. A room that matches on several fields is still added
        // once.
        Collections.sort(output, new ChatRoomComparator());

        return output;
    }

    @Override
    public boolean validate(ChatRoom entity, Object... parameters) {
        // Assumes parameters[0] is a String, as search checks. The query is lowercased and trimmed
        // while field values are only lowercased, so "  Ann " matches a name "Joanna". A blank
        // query trims to "" and matches every room with a non-empty name. Since && binds tighter
        // than ||, the return gives three alternatives.
        String query = ((String) parameters[0]).toLowerCase().trim();
        return !TextUtils.isEmpty(entity.getFieldValue(ChatRoom.CHAT_FIELD_CHAT_NAME)) && entity.getFieldValue(ChatRoom.CHAT_FIELD_CHAT_NAME).toLowerCase().contains(query)
                || isContainingMemberList(entity, query)
                || !TextUtils.isEmpty(entity.getFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT)) && entity.getFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT).toLowerCase().contains(query);
    }
    
    private boolean isContainingMemberList(ChatRoom entity, String query) {
        // Without a roster no member can match, but the name and message checks in validate still
        // apply.
        final Roster contacts = RosterProvider.INSTANCE.get();
        if (contacts == null) {
            return false;
        }
        ArrayList<RosterUser> users = new ArrayList<>(contacts.getUsers());
        for (ChatMember member : entity.getMembers()) {
            // Each member is looked up with a probe user carrying only its ID, so the match
            // depends on RosterUser.equals treating that probe as equal to the stored user.
            // Members absent from the roster are skipped.
            RosterUser memberUser = new RosterUser();
            memberUser.setFieldValue(RosterUser.ID, member.getId());
            if (users.indexOf(memberUser) != -1) {
                memberUser = users.get(users.indexOf(memberUser));
                if (memberUser != null && 
                    !TextUtils.isEmpty(memberUser.getFieldValue(RosterUser.DISPLAY_NAME)) && 
                    memberUser.getFieldValue(RosterUser.DISPLAY_NAME).toLowerCase().contains(query)) {
                    return true;
                }
            }
        }
        return false;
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
