/*
 * Models a chat room as flat string data persisted through PersistableModel. fields holds chat
 * attributes under dotted keys, newMembers maps member ids to status strings, and lastMessageFlags
 * lists flags of the last message. The display helpers combine these with the active user from
 * AuthModelProvider and the Roster from RosterProvider. For direct chats they expect exactly one
 * member besides the active user and fall back to fixed strings or "" otherwise. instantiate and
 * populateWithData carry the three values through a GridEntityDTO. Equality depends on the chat id
 * alone.
 */
package io.summa.coligo.grid.chatroom;

import android.text.TextUtils;
import android.util.Log;

import io.summa.coligo.grid.auth.AuthModel;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.mapper.MapperPair;
import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.Roster;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ChatRoom extends PersistableModel {

    /**
     * Store name returned by getIdentifier; the next two constants are the DTO keys under which
     * instantiate and populateWithData keep fields and newMembers.
     */
    public static final String CHAT_DB_NAME = "chat_room_db";
    public static final String CHAT_FIELDS = "chat_room_fields";
    public static final String CHAT_MEMBERS = "chat_members_fields";

    public static final String CHAT_FIELD_MEMBERS = "members";

    /**
     * Keys into fields. Nested server values are stored flat under dotted paths; for example, the
     * last message text sits under "last_message.content.data.message_data.text", following the
     * nesting that ChatLastMessage models.
     */
    public static final String CHAT_FIELDS_CHAT_ID = "chat_id";
    public static final String CHAT_FIELD_TYPE = "type";
    public static final String CHAT_FIELD_ROLE = "role";
    public static final String CHAT_FIELD_CHAT_NAME = "meta.name";
    public static final String CHAT_FIELD_PRESENT_FROM = "present_from";
    public static final String CHAT_FIELD_LAST_READ_MESSAGE_ID = "last_read_message_id";
    public static final String CHAT_FIELD_UNREAD_MESSAGES_COUNT = "unread_messages";
    public static final String CHAT_FIELD_LAST_MESSAGE_TEXT = "last_message.content.data.message_data.text";
    public static final String CHAT_FIELD_LAST_MESSAGE_FROM = "last_message.from";
    public static final String CHAT_FIELD_LAST_MESSAGE_CREATED_AT = "last_message.created_at";
    public static final String CHAT_FIELD_LAST_MESSAGE_TYPE = "last_message.content.data.message_type";
    public static final String CHAT_FIELD_LAST_MESSAGE_LOCAL_ID = "last_message.content.data.local_id";
    public static final String CHAT_FIELD_LAST_MESSAGE_ID = "last_message.message_id";
    public static final String CHAT_FIELD_FAVORITE = "favorite";

    public static final String CHAT_LAST_MESSAGE_FLAGS = "last_message.flags";

    /**
     * Role and status values; only members whose status equals CHAT_STATUS_PRESENT are kept by
     * getActiveMembers and named by constructNameFromMembers.
     */
    public static final String CHAT_ROLE_TYPE_ADMIN = "admin";

    public static final String CHAT_ROLE_TYPE_MEMBER = "member";

    public static final String CHAT_STATUS_PRESENT = "present";

    public static final String CHAT_STATUS_LEFT = "left";

    /**
     * Values compared against the "type" field and wrapped by CHAT_TYPE. Only CHAT_TYPE_DIRECT
     * changes behaviour in this class; every other type takes the group-name path.
     */
    public static final String CHAT_TYPE_PRIVATE = "private";

    public static final String CHAT_TYPE_PUBLIC = "public";

    public static final String CHAT_TYPE_CONFERENCE = "conference";

    public static final String CHAT_TYPE_DIRECT = "direct";

    public static final String TAG = ChatRoom.class.getSimpleName();

    /**
     * A ConcurrentHashMap rejects null keys and values, so setFieldValue with null throws
     * NullPointerException while this initial map is in place. populateWithData replaces it with
     * whatever map the DTO returns.
     */
    private Map<String, String> fields = new ConcurrentHashMap<>();

    public Map<String, String> getNewMembers() {
        return newMembers;
    }

    public void setNewMembers(Map<String, String> newMembers) {
        this.newMembers = newMembers;
    }

    /**
     * Member id to status string, for example "u1" to "present"; addMember overwrites by id, so
     * each id appears once.
     */
    private Map<String, String> newMembers = new ConcurrentHashMap<>();
    /**
     * Null until it is set or loaded; isLastMessageDeleted treats null and empty the same way.
     */
    private List<String> lastMessageFlags;

    /**
     * Scratch attributes kept apart from fields; instantiate does not write them, so they do not
     * survive persisting and reloading.
     */
    private final Map<String, String> tmpFields = new HashMap<>();

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, String> getTmpFields() {
        return tmpFields;
    }

    public String getFieldValue(String attrName) {
        return fields.get(attrName);
    }

    public String getTmpFieldValue(String attrName) {
        return tmpFields.get(attrName);
    }

    public void setFieldValue(String attrName, String attrValue) {
        fields.put(attrName, attrValue);
    }

    public void setTmpFieldValue(String attrName, String attrValue) {
        tmpFields.put(attrName, attrValue);
    }

    public void clearFieldValue(String attrName) {
        fields.remove(attrName);
    }

    public void clearTmpFieldValue(String attrName) {
        tmpFields.remove(attrName);
    }

    /**
     * Stores the pair's value under its key, replacing any earlier value for that key.
     */
    public void setFieldValue(MapperPair fieldMapperPair) {
        fields.put(fieldMapperPair.getKey(), fieldMapperPair.getValue());
    }

    public List<String> getLastMessageFlags() {
        return lastMessageFlags;
    }

    public void setLastMessageFlags(List<String> lastMessageFlags) {
        this.lastMessageFlags = lastMessageFlags;
    }

    public void addMember(String id, String status) {
        newMembers.put(id, status);
    }

    public void clearMembers() {
        newMembers.clear();
    }

    /**
     * Builds a fresh list with one ChatMember per newMembers entry, constructed from the entry's
     * value. Order follows the map's iteration, so callers must not rely on it.
     */
    private List<ChatMember> getMembersList() {

        List<ChatMember> members = new ArrayList<>();
        for (Map.Entry<String, String> entry : newMembers.entrySet()) {
            members.add(new ChatMember(entry.getValue()));
        }

        return members;
    }

    /**
     * @param excludeSelf whether the current user is left out
     * @return chatMembers excluding self (or not) and regardless of presence
     */
    public List<ChatMember> getMembers(boolean excludeSelf)
            throws GeneralSecurityException {
        if (!excludeSelf) {
            return getMembersList();
        } else {
            List<ChatMember> members = getMembersList();
            // With no active auth model, self-exclusion is skipped and every member is returned.
            AuthModel myModel = AuthModelProvider.INSTANCE.getActiveModel();
            if (myModel == null) {
                return members;
            }
            // The probe carries only the active user's id, and List.remove drops at most the first
            // element equal to it, so what gets removed depends on ChatMember's equality.
            ChatMember selfMember = new ChatMember();
            selfMember.setId(myModel.getUserId());
            members.remove(selfMember);
            return members;
        }
    }

    /**
     * @param excludeSelf whether the current user is left out
     * @return chatMembers excluding self (or not) with "present" status only
     */
    public List<ChatMember> getActiveMembers(boolean excludeSelf) {
        List<ChatMember> activeMembers = new LinkedList<>();
        // A GeneralSecurityException is logged and leaves the list empty, so callers get an empty
        // list instead of an exception.
        try {
            activeMembers.addAll(getMembers(excludeSelf));
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // Removal goes through the iterator because removing inside a for-each loop would throw
        // ConcurrentModificationException. For example, members with statuses present and left
        // leave only the present one.
        Iterator<ChatMember> iterator = activeMembers.iterator();
        while (iterator.hasNext()) {
            ChatMember member = iterator.next();
            if (!member.getStatus().equals(CHAT_STATUS_PRESENT)) {
                iterator.remove();
            }
        }
        return activeMembers;
    }

    /**
     * @return chatMembers including self and regardless of presence
     */
    public List<ChatMember> getMembers() {
        // Same content as getMembers(false) but never throws; a security failure yields an empty
        // list.
        List<ChatMember> activeMembers = new LinkedList<>();
        try {
            activeMembers.addAll(getMembers(false));
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return activeMembers;
    }

    public String getAvatarLink() {
        // Returns "" on every miss: missing type, non-direct chat, not exactly one other member,
        // no roster, or no roster user with the recipient's id. Otherwise it returns the AVATAR
        // field of the first matching roster user.
        String type = getChatType();
        if (type == null) {
            return "";
        }
        if (type.equals(CHAT_TYPE_DIRECT)) { // for direct chat try finding user's avatar in roster

            List<ChatMember> possibleRecipients = new LinkedList<>();
            try {
                possibleRecipients.addAll(getMembers(true)); // excluding self - there should be only one other member in direct chat
            } catch (GeneralSecurityException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            if (possibleRecipients.size() != 1) {
                Log.e(TAG, "getAvatarLink error: direct chat members size = " + possibleRecipients.size());
                return "";
            }
            String recipientId = possibleRecipients.get(0).getId();
            Roster roster = RosterProvider.INSTANCE.get();
            if (roster == null) {
                return "";
            }
            for (RosterUser rosterUser : roster.getUsers()) {
                if (recipientId.equals(rosterUser.getFieldValue(RosterUser.ID))) {
                    return rosterUser.getFieldValue(RosterUser.AVATAR);
                }
            }

        }

        return "";
    }

    public String getChatPresence() {
        // Same lookup as getAvatarLink but returns PRESENCE_CODE; keep the two in step when
        // changing how the recipient is found.
        String type = getChatType();
        if (type == null) {
            return "";
        }
        if (type.equals(CHAT_TYPE_DIRECT)) { // only for direct chat return presence

            List<ChatMember> possibleRecipients = new LinkedList<>();
            try {
                possibleRecipients.addAll(getMembers(true)); // excluding self - there should be only one other member in direct chat
            } catch (GeneralSecurityException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            if (possibleRecipients.size() != 1) {
                Log.e(TAG, "getChatPresence error: direct chat members size = " + possibleRecipients.size());
                return "";
            }
            String recipientId = possibleRecipients.get(0).getId();
            Roster roster = RosterProvider.INSTANCE.get();
            if (roster == null) {
                return "";
            }
            for (RosterUser rosterUser : roster.getUsers()) {
                if (recipientId.equals(rosterUser.getFieldValue(RosterUser.ID))) {
                    return rosterUser.getFieldValue(RosterUser.PRESENCE_CODE);
                }
            }

        }

        return "";
    }

    public String getChatId() {
        return fields.get(CHAT_FIELDS_CHAT_ID);
    }

    public String getRole() {
        return fields.get(CHAT_FIELD_ROLE);
    }

    public String getChatType() {
        return fields.get(CHAT_FIELD_TYPE);
    }

    public String getResolvedChatName() {

        // A null type returns "" before isDirectChat is consulted. Every non-direct type,
        // conference included, goes to resolveGroupChatName.
        if (getChatType() == null) {
            return "";
        }

        if (isDirectChat()) {
            // For direct chat try to find user by id in roster and
            // get name from roster

            List<ChatMember> possibleRecipients = new LinkedList<>();
            try {
                possibleRecipients.addAll(getMembers(true)); // excluding self - there should be only one other member in direct chat
            } catch (GeneralSecurityException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Checked here so that resolveDirectChatName can read index 0. That method fetches the
            // members again, so it relies on membership not changing between the two calls.
            if (possibleRecipients.size() != 1) {
                return "Empty chat";
            }

            Roster roster = RosterProvider.INSTANCE.get();
            if (roster == null) {
                return "Direct chat - no roster found";
            }
            return resolveDirectChatName(roster);
        }

        // Group chat(public or private)
        return resolveGroupChatName();
    }

    /**
     * Scans the roster for the user whose ID field equals the single non-self member's id and
     * returns that user's display name, or a fixed fallback string when no user matches.
     */
    private String resolveDirectChatName(Roster roster) {
        List<ChatMember> possibleRecipients = new LinkedList<>();
        try {
            possibleRecipients.addAll(getMembers(true)); // excluding self - there should be only one other member in direct chat
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        String recipientId = possibleRecipients.get(0).getId();
        for (RosterUser rosterUser : roster.getUsers()) {
            if (recipientId.equals(rosterUser.getFieldValue(RosterUser.ID))) {
                return rosterUser.getFieldValue(RosterUser.DISPLAY_NAME);
            }
        }
        return "Direct chat - no member found";
    }

    private String resolveGroupChatName() {
        // A name that is null, empty or only whitespace (getChatName trims it) falls back to names
        // built from the members.
        if (TextUtils.isEmpty(getChatName())) {
            Roster roster = RosterProvider.INSTANCE.get();
            if (roster == null) {
                return "Group chat - no roster found";
            }
            return constructNameFromMembers(roster);
        }
        return getChatName();
    }

    /**
     * Joins display names of present members in roster order, not member order, and stops at
     * three. For example, roster users A, B, C and D who are all present members give "A, B, C".
     * If only B is present, the result is "B". With no present members, it returns the "Empty
     * chat" string. getMembersList is rebuilt for every roster user.
     */
    public String constructNameFromMembers(Roster roster) {
        StringBuilder constructed = new StringBuilder();
        int count = 0;
        for (RosterUser rosterUser : roster.getUsers()) {
            for (ChatMember chatMember : getMembersList()) {
                if (chatMember.getId().equals(rosterUser.getFieldValue(RosterUser.ID))) {
                    if (!chatMember.getStatus().equals(CHAT_STATUS_PRESENT)) {
                        continue;
                    }
                    // count tracks names already appended, so the ", " separator only goes between
                    // names, and reaching three returns early.
                    if (count == 0) {
                        constructed.append(rosterUser.getFieldValue(RosterUser.DISPLAY_NAME));
                    } else {
                        constructed.append(", ").append(rosterUser.getFieldValue(RosterUser.DISPLAY_NAME));
                    }
                    count++;
                    if (count == 3) {
                        return constructed.toString();
                    }
                }
            }
        }
        if (TextUtils.isEmpty(constructed)) {
            return "Empty chat - no members found";
        } else {
            return constructed.toString();
        }
    }

    public String getChatName() {
        // Trimmed so that a whitespace-only name reads as empty in resolveGroupChatName.
        String finalChatName = fields.get(CHAT_FIELD_CHAT_NAME);
        if (finalChatName != null) {
            finalChatName = finalChatName.trim();
        }
        return finalChatName;
    }

    public String getLastMessageReadId() {
        return fields.get(CHAT_FIELD_LAST_READ_MESSAGE_ID);
    }

    public boolean getFavourite() {
        String favourite = fields.get(CHAT_FIELD_FAVORITE);
        // Boolean.parseBoolean is true only for "true" in any letter case; an absent value or any
        // other string gives false.
        return favourite != null && Boolean.parseBoolean(favourite);
    }

    public String getLastMessageText() {
        return fields.get(CHAT_FIELD_LAST_MESSAGE_TEXT);
    }

    public String getLastMessageType() {
        return fields.get(CHAT_FIELD_LAST_MESSAGE_TYPE);
    }

    public String getLastMessageCreatedAt() {
        return fields.get(CHAT_FIELD_LAST_MESSAGE_CREATED_AT);
    }

    public String getLastMessageFrom() {
        return fields.get(CHAT_FIELD_LAST_MESSAGE_FROM);
    }

    public int getUnreadMessageCount() {
        // A null or empty count reads as 0; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        return TextUtils.isEmpty(fields.get(CHAT_FIELD_UNREAD_MESSAGES_COUNT))
                ? 0
                : Integer.parseInt(fields.get(CHAT_FIELD_UNREAD_MESSAGES_COUNT));
    }

    public boolean isDirectChat() {
        // The constant comes first, so a null type gives false instead of throwing.
        return CHAT_TYPE_DIRECT.equals(getChatType());
    }

    @Override
    public GridEntityDTO instantiate() {
        // Adds the three persisted values on top of the base DTO; tmpFields is not among them.
        GridEntityDTO entityDTO = super.instantiate();
        entityDTO.putDataStringMap(CHAT_FIELDS, fields);
        entityDTO.putDataStringMap(CHAT_MEMBERS, newMembers);
        entityDTO.putDataStringList(CHAT_LAST_MESSAGE_FLAGS, lastMessageFlags);
        return entityDTO;
    }

    @Override
    public ChatRoom populateWithData(GridEntityDTO entityDTO) {
        super.populateWithData(entityDTO);
        // Replaces the map and list instances with those the DTO returns instead of copying into
        // the existing ones.
        this.fields = entityDTO.getDataStringMap(CHAT_FIELDS);
        this.newMembers = entityDTO.getDataStringMap(CHAT_MEMBERS);
        this.lastMessageFlags = entityDTO.getDataStringList(CHAT_LAST_MESSAGE_FLAGS);
        return this;
    }

    @Override
    public String getIdentifier() {
        return CHAT_DB_NAME;
    }

    @Override
    public boolean equals(Object object) {
        // Equality rests on the chat id alone: two rooms with null ids are equal, other fields
        // never matter, and a set of rooms keeps one room per chat id.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ChatRoom chatRoom = (ChatRoom) object;
        return Objects.equals(chatRoom.getChatId(), this.getChatId());
    }

    @Override
    public int hashCode() {
        // Based on the chat id string, as equals is; a null chat id hashes to 0.
        return Objects.hashCode(this.getChatId());
    }

    public boolean isLastMessageDeleted() {
        boolean isDeleted = false;
        // Null or empty flags mean not deleted; otherwise the result is true when any flag equals
        // "deleted".
        if (lastMessageFlags != null && lastMessageFlags.size() != 0) {
            isDeleted = lastMessageFlags.contains("deleted");
        }
        return isDeleted;
    }
}
