/*
 * Callback contract for chat-room activity: open and close by room id, marking as seen, history
 * pages, and per-message add, update, removal and status changes, plus two error paths.
 */
package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.grid.error.GridError;

import java.util.List;

public interface ChatRoomListener {
    void onChatOpened(String chatroomId);
    void onChatClosed(String chatroomId);
    void onChatSetSeen();
    void onChatHistory(List<ChatMessage> messages);
    void onChatHistoryOlder(List<ChatMessage> messages);
    void onChatMessageAdded(ChatMessage message);
    void onChatMessageUpdated(ChatMessage message);
    void onChatMessageRemoved(ChatMessage message);
    void onChatMessageStatusUpdated(ChatMessage message);
    void onChatError(GridError error);
    void onError(GridError error);
}
