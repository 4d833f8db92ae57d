/*
 * Callback for one chat file transfer, giving progress updates and then either the file's url and
 * local file or an error.
 */
package io.summa.coligo.grid.chat;

import io.summa.coligo.grid.error.GridError;

import java.io.File;

public interface ChatFileTransferCallback {

  void onSuccess(ChatMessage chatMessage, String url, File file);

  void onError(ChatMessage chatMessage, GridError error);

  void onProgress(ChatMessage chatMessage, int progress);
}
