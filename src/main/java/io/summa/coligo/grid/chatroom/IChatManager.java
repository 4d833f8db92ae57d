package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.chatroom.client.ChatRoomDataClient;

import java.util.List;
import java.util.Map;

/**
 * Chat-level management: registering data clients, listeners, creating chats, membership and
 * roles. Per-room messaging lives in IChatRoomManager.
 */
public interface IChatManager {
    /**
     * Used to register data clients for this manager.
     *
     * @param client
     */
    void registerClient(ChatRoomDataClient client);

    /**
     * Unregisters data clients from this manager.
     *
     * @param client
     */
    void unregisterClient(ChatRoomDataClient client);

    /**
     * Used to subscribe listeners for events of ChatRoom manager
     *
     * @param listener
     */
    void subscribe(ChatListener listener);

    /**
     * Used to unsubscribe listeners for events of ChatRoom manager
     *
     * @param listener
     */
    void unsubscribe(ChatListener listener);

    /**
     * Used to retrieve list of all users ChatRoom
     *
     * @param callback to handle the result of retrieval
     */
    void getAllChatRooms(GetChatRoomsCallback callback);

    /**
     * One-user overload; the result arrives through CreateRoomChatCallback.
     */
    void createChat(CHAT_TYPE type, String userId, CreateRoomChatCallback callback);

    /**
     * Group overload; takes the member list and chat name up front.
     */
    void createGroupChat(CHAT_TYPE type, List<String> groupMembers, String chatName, CreateRoomChatCallback callback);

    /**
     * Overload with neither user nor members; only CHAT_TYPE is given.
     */
    void createChat(CHAT_TYPE type, CreateRoomChatCallback callback);

    /**
     * Updating ChatRoom information.
     *
     * @param chatId
     * @param updates  is map {&fieldToUpdate:&newValue}. Fill this map with data you want to be changed
     * @param callback is used to follow the result of ChatRoom update operation
     */
    void updateChat(String chatId, Map<String, String> updates, ChatRoomUpdateCallback callback);

    /**
     * Used to mark or unmark a ChatRoom as favorite
     *
     * @param chatId
     * @param status
     * @param callback
     */
    void updateChatFavorite(String chatId, boolean status, ChatRoomUpdateCallback callback);

    /**
     * Single add has its own callback type, separate from bulk add.
     */
    void addMember(String chatId, String userId, AddChatMemberCallback callback);

    /**
     * Bulk add uses AddChatMembersCallback, not the single-member callback.
     */
    void addMembers(String chatId, List<String> userIdList, AddChatMembersCallback callback);

    /**
     * Single and bulk removal share RemoveChatMemberCallback, unlike add.
     */
    void removeMember(String chatId, String userId, RemoveChatMemberCallback callback);

    /**
     * Reports through the same callback type as removeMember.
     */
    void removeMembers(String chatId, List<String> userIdList, RemoveChatMemberCallback callback);

    /**
     * Performs update to the ChatRoom name
     *
     * @param chatId       the id of the ChatRoom room
     * @param ChatRoomName the name that has to be set for the ChatRoom room
     */
    void updateChatName(String chatId, String ChatRoomName, ChatRoomUpdateCallback callback);

    /**
     * Used to set a role for a member in a ChatRoom
     *
     * @param chatId
     * @param userId
     * @param roleId
     * @param callback is used to follow the result of role changing
     */
    void setRole(String chatId, String userId, String roleId, ChatRoomChangeRoleCallback callback);

    /**
     * Use this method to remove a ChatRoom for current user
     *
     * @param chatId
     */
    void deleteChat(String chatId, ChatRoomDeleteCallback callback);

    /**
     * Use this method to leave a ChatRoom
     *
     * @param chatId
     */
    void leaveChat(String chatId, ChatRoomLeaveCallback callback);
}
