/*
 * Orders chat rooms by last-message time, newest first. Each timestamp is converted to a long with
 * JodaTimeHelper.parseDateToMillis before comparing.
 */
package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.helper.JodaTimeHelper;

import java.util.Comparator;

/**
 * Comparator class used to sort list of chats based on value of {@link ChatRoom#CHAT_FIELD_LAST_MESSAGE_CREATED_AT}
 * from latest to oldest.
 */
public class ChatRoomComparator implements Comparator<ChatRoom> {

    @Override
    public int compare(ChatRoom first, ChatRoom second) {
        // Rooms without a last-message time tie with each other and sort after every dated room.
        if (first.getLastMessageCreatedAt() == null && second.getLastMessageCreatedAt() == null) {
            return 0;
        } else if (first.getLastMessageCreatedAt() == null) {
            return 1;
        } else if (second.getLastMessageCreatedAt() == null) {
            return -1;
        } else {
            long firstTimeMillis = JodaTimeHelper.parseDateToMillis(first.getLastMessageCreatedAt());
            long secondTimeMillis = JodaTimeHelper.parseDateToMillis(second.getLastMessageCreatedAt());
            // The arguments are swapped so that a later time sorts earlier. For example, first at
            // 1000 and second at 2000 gives Long.compare(2000, 1000) = 1, which places first after
            // second.
            return Long.compare(secondTimeMillis, firstTimeMillis);
        }
    }
}
