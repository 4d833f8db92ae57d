package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.error.GridError;

/**
 * Used by both removeMember and removeMembers, so one callback serves single and bulk removal.
 */
public interface RemoveChatMemberCallback {
    /**
     * Called when removing of ChatRoom member is successful
     */
    void onChatMemberRemoved();

    /**
     * Called when there is an error in process of removing ChatRoom member
     *
     * @param error
     */
    void onChatMemberRemovedError(GridError error);
}
