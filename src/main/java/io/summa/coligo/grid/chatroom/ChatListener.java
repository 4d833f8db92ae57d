/*
 * Combines the chat-room create, update, add, delete, member and listing callbacks into one
 * listener type.
 */
package io.summa.coligo.grid.chatroom;

public interface ChatListener extends
        CreateRoomChatCallback,
        ChatRoomUpdateCallback,
        ChatRoomAddCallback,
        ChatRoomDeleteCallback,
        AddChatMemberCallback,
        RemoveChatMemberCallback,
        GetChatRoomsCallback,
        UpdateChatUserIdCallback{


}
