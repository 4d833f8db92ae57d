package io.summa.coligo.grid.chat;

import io.summa.coligo.grid.error.GridError;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the fetched chat history as a list, or the error that ended the fetch.
 */
public interface FetchHistoryCallback {
  void onSuccess(CopyOnWriteArrayList<ChatMessage> chatMessages);

  void onError(GridError gridError);
}
