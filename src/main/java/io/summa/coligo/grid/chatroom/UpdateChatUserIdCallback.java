/*
 * Notified with the new user id after a chat user id update.
 */
package io.summa.coligo.grid.chatroom;

public interface UpdateChatUserIdCallback {
    void onChatUserIdUpdated(String newUserId);
}
