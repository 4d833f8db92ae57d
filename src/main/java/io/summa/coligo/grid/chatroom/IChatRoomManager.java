package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.chat.ChatDeleteMessageCallback;
import io.summa.coligo.grid.chat.ChatFileTransferCallback;
import io.summa.coligo.grid.chat.ChatMessage;

import java.io.File;

/**
 * Operations inside one chat room. sendMessage, sendEditedMessage, sendLocationMessage,
 * getChatHistory and getOlderChatMessages take no chatId, so the target room is not passed per
 * call. Audio, file, image and video sends take an explicit chatId instead. setChatMessageSeen
 * takes a String, while downloadFile, getFile and deleteChatMessage take a ChatMessage. getFile
 * returns a File synchronously and is meant for content already fetched through downloadFile. File
 * transfers report through ChatFileTransferCallback and message deletion through
 * ChatDeleteMessageCallback. Location sends carry latitude and longitude as double, accuracy as
 * float, and an address string.
 */
public interface IChatRoomManager {
    /**
     * Used to subscribe ChatRoom room listener
     *
     * @param listener
     */
    void subscribe(ChatRoomListener listener);

    /**
     * Used to unsubscribe ChatRoom room listener
     *
     * @param listener
     */
    void unsubscribe(ChatRoomListener listener);

    /**
     * Used to open particular ChatRoom room when it is displayed on the screen
     *
     * @param chatId
     */
    void openChat(String chatId);

    /**
     * Closes a particular ChatRoom room
     * @param chatId
     */
    void closeChat(String chatId);

    /**
     * Send ChatRoom text message
     *
     * @param text
     */
    void sendMessage(String text);

    /**
     * Used to edit already sent ChatRoom text message
     *
     * @param chatMessage
     * @param editedBody
     */
    void sendEditedMessage(ChatMessage chatMessage, String editedBody);

    /**
     * Send an ChatRoom audio message
     *
     * @param filepath
     * @param text
     * @param callback
     */
    void sendAudioMessage(String filepath, String text, ChatFileTransferCallback callback);

    /**
     * Send an ChatRoom file message
     *
     * @param filepath
     * @param filename
     * @param text
     * @param callback
     */
    void sendFileMessage(String filepath, String filename, String text, ChatFileTransferCallback callback);

    /**
     * Send an ChatRoom image message
     *
     * @param filepath
     * @param text
     * @param callback
     */
    void sendImageMessage(String filepath, String text, ChatFileTransferCallback callback);

    /**
     * Send an ChatRoom video message
     *
     * @param filepath
     * @param text
     * @param callback
     */
    void sendVideoMessage(String filepath, String text, ChatFileTransferCallback callback);

    /**
     * Used to send location data to a particular ChatRoom
     *
     * @param longitude
     * @param latitude
     * @param zoom
     * @param text
     */
    void sendLocationMessage(double longitude, double latitude, float zoom, String text);

    /**
     * This method is used to retrieve ChatRoom history
     */
    void getChatHistory();

    /**
     * Used to obtain ChatRoom messages older than the specified message
     *
     * @param lastMessage
     */
    void getOlderChatMessages(ChatMessage lastMessage);

    /**
     * Used to set a read marker to the particular ChatRoom message
     *
     * @param messageServerId
     */
    void setChatMessageSeen(String messageServerId);

    /**
     * Used to download file associated with particular ChatRoom message
     *
     * @param chatMessage
     * @param callback
     */
    void downloadFile(ChatMessage chatMessage, ChatFileTransferCallback callback);

    /**
     * If a specified ChatRoom message has some file content the file download operation is required. After the file is downloaded use this method to retrieve
     * the content of ChatRoom message
     *
     * @param chatMessage
     */
    File getFile(ChatMessage chatMessage);

    /**
     * Used to delete a particular ChatRoom message. The callback will be notified when deletion is completed
     *
     * @param chatMessage
     * @param callback
     */
    void deleteChatMessage(ChatMessage chatMessage, ChatDeleteMessageCallback callback);
}
