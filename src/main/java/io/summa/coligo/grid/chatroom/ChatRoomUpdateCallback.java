package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.error.GridError;

/**
 * Either method reports the outcome of one chat room update request.
 */
public interface ChatRoomUpdateCallback {
    /**
     * Called when ChatRoom is updated successfully
     */
    void onChatUpdate();

    /**
     * Called when there is an error happen with the update of ChatRoom data
     *
     * @param error
     */
    void onChatUpdateError(GridError error);
}
