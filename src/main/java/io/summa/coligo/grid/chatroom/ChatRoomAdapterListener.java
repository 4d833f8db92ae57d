/*
 * Empty ChatRoomListener. BackgroundMessagingService subclasses it, overrides a few events and
 * still calls super, which does nothing here.
 */
package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.grid.error.GridError;

import java.util.List;

public class ChatRoomAdapterListener implements ChatRoomListener{
    @Override
    public void onChatOpened(String chatId) {

    }

    @Override
    public void onChatClosed(String chatId) {

    }

    @Override
    public void onChatHistory(List<ChatMessage> chatMessages) {

    }

    @Override
    public void onChatHistoryOlder(List<ChatMessage> chatMessages) {

    }

    @Override
    public void onChatMessageAdded(ChatMessage chatMessage) {

    }

    @Override
    public void onChatMessageRemoved(ChatMessage chatMessage) {

    }

    @Override
    public void onChatMessageUpdated(ChatMessage chatMessage) {

    }

    @Override
    public void onChatMessageStatusUpdated(ChatMessage chatMessage) {

    }

    @Override
    public void onChatSetSeen() {

    }

    /**
     * onError and onChatError are separate callbacks; BackgroundMessagingService counts either one
     * as a failed send.
     */
    @Override
    public void onError(GridError gridError) {

    }

    @Override
    public void onChatError(GridError gridError) {

    }
}
