package io.summa.coligo.grid.chatroom;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Gson model of a whole chat added by a meeting_diff, the same object a meeting_list holds per
 * chat id. Members are not read by Gson: ChatDiffAddDeserializer keeps each member as raw JSON and
 * sets them through {@link #setMembers(Map)}.
 */
public class ChatDiffOperationAddValue {

    private String type;

    private String role;

    @SerializedName("meta")
    private Meta metaData;

    @SerializedName("present_from")
    private String presentFrom;

    @SerializedName("last_read_message_id")
    private String lastMessageReadId;

    @SerializedName("last_message")
    private ChatLastMessage lastMessage;

    private List<String> flags;

    @SerializedName("unread_messages")
    private int unreadMessageCount;

    private String favorite;

    /**
     * Member id to the member's JSON text. Transient, so Gson leaves it alone.
     */
    private transient Map<String, String> members;

    public String getType() {
        return type;
    }

    public String getRole() {
        return role;
    }

    public Meta getMetaData() {
        return metaData;
    }

    public String getPresentFrom() {
        return presentFrom;
    }

    public String getLastMessageReadId() {
        return lastMessageReadId;
    }

    public ChatLastMessage getLastMessage() {
        return lastMessage;
    }

    public List<String> getFlags() {
        return flags;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    /**
     * The JSON boolean or string as text, e.g. "true".
     */
    public String getFavorite() {
        return favorite;
    }

    public Map<String, String> getMembers() {
        return members;
    }

    public void setMembers(Map<String, String> members) {
        this.members = members;
    }

    /**
     * The chat's "meta" object; only the name is used.
     */
    public static class Meta {

        private String name;

        public String getName() {
            return name;
        }
    }
}
