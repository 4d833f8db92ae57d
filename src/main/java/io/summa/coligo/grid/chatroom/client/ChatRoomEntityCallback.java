package io.summa.coligo.grid.chatroom.client;

import io.summa.coligo.grid.chatroom.ChatRoom;

/**
 * Chatroom callback.
 * Determine lifecycle callbacks for whole collection operations.
 */
public interface ChatRoomEntityCallback {

    /**
     * Receives one or more chats in a single call.
     */
    void onChatAdd(ChatRoom... chat);

    /**
     * chatPosition is the index before removal; ChatRoomListDefault passes -1 when the chat was
     * absent.
     */
    void onChatRemove(int chatPosition, ChatRoom chat);
}
