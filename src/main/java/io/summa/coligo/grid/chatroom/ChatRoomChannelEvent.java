/*
 * Wraps an integer event code, with two shared instances for error (0) and joined (1); new
 * instances can only be created inside this package.
 */
package io.summa.coligo.grid.chatroom;

public class ChatRoomChannelEvent {

    public static final ChatRoomChannelEvent ERROR = new ChatRoomChannelEvent(0);
    public static final ChatRoomChannelEvent JOINED = new ChatRoomChannelEvent(1);

    private int event;

    ChatRoomChannelEvent() {
        // hidden constructor
    }

    ChatRoomChannelEvent(int event) {
        this.event = event;
    }

    public int getEvent() {
        return event;
    }
}
