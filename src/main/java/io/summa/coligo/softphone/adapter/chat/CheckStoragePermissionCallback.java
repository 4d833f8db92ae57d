/*
 * Callback contract asking for storage permission before opening or playing a message's media,
 * downloading one message, or downloading all messages.
 */
package io.summa.coligo.softphone.adapter.chat;

import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.softphone.utils.localplayback.LocalPlaybackCallback;

public interface CheckStoragePermissionCallback {
	void checkStoragePermissionToAccessMedia(ChatMessage message, boolean playAction, LocalPlaybackCallback playbackCallback);
	void checkStoragePermissionToDownloadAllMessages();
	void checkStoragePermissionToDownloadMessage(ChatMessage message);
}
