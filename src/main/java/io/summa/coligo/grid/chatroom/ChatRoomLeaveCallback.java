package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.error.GridError;

/**
 * Reports the outcome of leaving chats; success can carry several rooms through the varargs.
 */
public interface ChatRoomLeaveCallback {

    /**
     * Called when leave call was successfull
     */
    void onChatLeave(ChatRoom ...chatRooms);

    /**
     * Called when there was some error leaving chat
     *
     * @param gridError Error object.
     */
    void onChatLeaveError(GridError gridError);
}
