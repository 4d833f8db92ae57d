package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.model.ChatRoomJoinPayload;

/**
 * Receives the outcome of a join chat request: a payload on success, or a GridError on failure.
 */
public interface ChatRoomJoinCallback {

    /**
     * Called when join request was successful and returned valid payload
     * @param joinChatResponse response object that is returned
     */
    void onSuccess(ChatRoomJoinPayload joinChatResponse);

    /**
     * Called when there was some error when requesting join chat request.
     *
     * @param gridError Error object.
     */
    void onError(GridError gridError);
}
