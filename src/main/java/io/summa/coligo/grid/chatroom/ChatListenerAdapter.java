/*
 * No-op ChatListener; subclasses override only the callbacks they need, and every event they leave
 * alone is silently ignored.
 */
package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.error.GridError;

public class ChatListenerAdapter implements ChatListener {

    /**
     * Receives the added rooms as a varargs array, which may hold any number of rooms, including
     * none.
     */
    @Override
    public void onChatAdd(ChatRoom... chatRooms) {}

    /**
     * The error callbacks here discard the GridError, so a subclass that must react to failures
     * has to override the matching error method.
     */
    @Override
    public void onChatAddError(GridError error) {

    }

    @Override
    public void onChatDelete(ChatRoom... chatRooms) {

    }

    @Override
    public void onChatDeleteError(GridError error) {

    }

    @Override
    public void onGetChats(boolean newContent) {}

    @Override
    public void onGetChatsError(GridError error) {}

    @Override
    public void onChatUpdate() {

    }

    @Override
    public void onChatUpdateError(GridError error) {

    }

    @Override
    public void onChatCreate(String chatId) {

    }

    @Override
    public void onChatCreatedError(GridError error) {

    }

    @Override
    public void onChatMemberAdded() {

    }

    @Override
    public void onChatMemberAddedError(GridError error) {

    }

    @Override
    public void onChatMemberRemoved() {

    }

    @Override
    public void onChatMemberRemovedError(GridError error) {

    }

    /**
     * Empty default, so a subclass that does not override this ignores user id updates.
     */
    @Override
    public void onChatUserIdUpdated(String userJid) {

    }
}
