/*
 * Lets chat code enter edit mode for a message or leave it.
 */
package io.summa.coligo.softphone.adapter.chat;

import io.summa.coligo.grid.chat.ChatMessage;

public interface ChatModeChangeCallback {
	void enterEditMode(ChatMessage message);
	void exitEditMode();
}
