/*
 * Maps each chat type to its wire string from ChatRoom; for example, PUBLIC.getType() returns
 * "public".
 */
package io.summa.coligo.grid.chatroom;

public enum CHAT_TYPE {
    DIRECT(ChatRoom.CHAT_TYPE_DIRECT),
    PRIVATE(ChatRoom.CHAT_TYPE_PRIVATE),
    PUBLIC(ChatRoom.CHAT_TYPE_PUBLIC),
    CONFERENCE(ChatRoom.CHAT_TYPE_CONFERENCE);
    private String type;

    CHAT_TYPE(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
