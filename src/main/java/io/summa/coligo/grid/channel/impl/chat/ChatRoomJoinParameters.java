/*
 * Holds the chat id and, through EmptyJoinParams, the API version used to join a chat room
 * channel; the id is serialized under the key meeting_id.
 */
package io.summa.coligo.grid.channel.impl.chat;

import io.summa.coligo.grid.base.EmptyJoinParams;

public class ChatRoomJoinParameters extends EmptyJoinParams {

    public static final String CHAT_ID = "meeting_id";

    private final String chatId;

    public ChatRoomJoinParameters(String apiVersion, String chatId) {
        super(apiVersion);
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }

}
