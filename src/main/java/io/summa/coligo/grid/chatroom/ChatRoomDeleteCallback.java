package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.error.GridError;

/**
 * Reports the outcome of deleting chats; success can carry several rooms through the varargs.
 */
public interface ChatRoomDeleteCallback {

    /**
     * Called when delete call was successfull
     */
    void onChatDelete(ChatRoom ...chatRooms);

    /**
     * Called when there was some error deleting chat
     *
     * @param gridError Error object.
     */
    void onChatDeleteError(GridError gridError);
}
