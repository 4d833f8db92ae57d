/*
 * Callback for one or more added chat rooms, passed as varargs, or for a failed add.
 */
package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.error.GridError;

public interface ChatRoomAddCallback {

    void onChatAdd(final ChatRoom... chatRooms);

    void onChatAddError(final GridError error);

}
