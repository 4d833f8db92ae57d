/*
 * Contract for the chat message cache and store: loading a room's messages, syncing incoming
 * messages, deleting stored messages and clearing the cache.
 */
package io.summa.coligo.grid.chat.client;

import io.summa.coligo.grid.chat.ChatMessage;

import java.util.concurrent.CopyOnWriteArrayList;

public interface IChatMessageProvider {
  CopyOnWriteArrayList<ChatMessage> getChatMessages();

  CopyOnWriteArrayList<ChatMessage> getChatMessagesLazy(String roomId);

  ChatMessageSyncResult syncChatMessages(CopyOnWriteArrayList<ChatMessage> messages);

  boolean deleteChatMessages(String roomId);

  int deleteAllChatMessages();

  void clearCache();
}
