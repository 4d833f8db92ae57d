package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.error.GridError;

/**
 * Grid chatroom change chatroom member role callback interface.
 */
public interface ChatRoomChangeRoleCallback {
    /**
     * Called after chatroom role is successfully changed
     */
    void onChatMemberRoleChanged();

    /**
     * Called when chatroom role was not changed
     * @param gridError changing chatroom role error
     */
    void onChatMemberRoleChangeError(GridError gridError);
}
