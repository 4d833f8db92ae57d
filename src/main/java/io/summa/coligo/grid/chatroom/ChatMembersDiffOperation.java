package io.summa.coligo.grid.chatroom;

import java.util.Map;

/**
 * Members added to an existing chat by a meeting_diff, keyed by user id, each value the member's
 * JSON text.
 */
public class ChatMembersDiffOperation {

    private Map<String, String> members;

    public Map<String, String> getMembers() {
        return members;
    }

    public void setMembers(Map<String, String> members) {
        this.members = members;
    }
}
