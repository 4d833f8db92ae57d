/*
 * Callback reporting whether deleting a chat message succeeded or failed with a GridError.
 */
package io.summa.coligo.grid.chat;

import io.summa.coligo.grid.error.GridError;

public interface ChatDeleteMessageCallback {
  void onSuccess(ChatMessage chatMessage);

  void onError(ChatMessage chatMessage, GridError gridError);
}
