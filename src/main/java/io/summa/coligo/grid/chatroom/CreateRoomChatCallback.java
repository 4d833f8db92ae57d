/*
 * Receives the new chat's id on creation, or a GridError on failure.
 */
package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.error.GridError;

public interface CreateRoomChatCallback {
    void onChatCreate(String chatId);
    void onChatCreatedError(GridError error);
}
