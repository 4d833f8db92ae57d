/*
 * Applies a chat-room diff operation to an existing room list and returns the resulting ChatRoom
 * diff.
 */
package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.chatroom.client.ChatRoomList;
import io.summa.coligo.grid.roster.diff.DiffResult;

public interface DiffChatRoomMapper {

    DiffResult<ChatRoom> performChatDiffOperation(DiffChatRoomOperation chatDiffOperation, ChatRoomList
            existingChatList);
}
