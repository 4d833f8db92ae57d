package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.error.GridError;

/**
 * No chat rooms are passed here; onGetChats only signals completion and whether cache served it.
 */
public interface GetChatRoomsCallback {
    /**
     * Called when list of ChatRoom rooms is retrieved
     *
     * @param cache Flag indicating if results are coming from cache
     */
    void onGetChats(boolean cache);

    /**
     * Called when there is an error with retrieval of user ChatRoom rooms
     *
     * @param error
     */
    void onGetChatsError(GridError error);
}
