/*
 * Builds the Jackson request bodies for chat operations: create, update, rename, favorite, delete,
 * member changes, role changes and listing. It also reads the meeting id back from a create reply.
 * Each method makes its own ObjectMapper and a fresh node tree, so calls share no state and can
 * run in any order. Most bodies identify the chat by a meeting_id key and put editable chat
 * properties under a nested meta object.
 */
package io.summa.coligo.grid.mapper;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.chatroom.CHAT_TYPE;

import java.util.List;
import java.util.Map;

/**
 * Mapper for chat JSON payloads.
 */
public class ChatMapper {

    // Chat payload keys
    private static final String TYPE = "type";
    private static final String MEMBERS = "members";
    private static final String META = "meta";
    private static final String NAME = "name";
    private static final String MEETING_ID = "meeting_id";
    private static final String RESPONSE = "response";
    private static final String FAVORITE = "favorite";
    private static final String MESSAGE_ID = "message_id";
    private static final String USER_ID = "user_id";
    private static final String USER_IDS = "user_ids";
    private static final String ROLE = "role";

    /**
     * Even this minimal form always sends an empty meta object next to the type.
     */
    public JsonNode mapChatCreate(CHAT_TYPE type) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(TYPE, type.getType());
        objectNode.set(META, mapper.createObjectNode());

        return objectNode;
    }

    public JsonNode mapChatCreate(CHAT_TYPE type, List<String> members, String name) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        ArrayNode arrayNode = mapper.createArrayNode();

        ObjectNode objectNodeMeta = mapper.createObjectNode();

        // The name is trimmed before the second emptiness check, so a whitespace-only name such as
        // "  " ends up with no name key and meta stays {}. A null name is skipped by both checks.
        if (!TextUtils.isEmpty(name))
            name = name.trim();

        // Members are written as a plain array of ids in list order.
        for (String member : members) {
            arrayNode.add(member);
        }

        if (!TextUtils.isEmpty(name)) {
            objectNodeMeta.put(NAME, name);
        }
        objectNode.put(TYPE, type.getType());
        objectNode.set(MEMBERS, arrayNode);
        objectNode.set(META, objectNodeMeta);

        return objectNode;
    }

    /**
     * Expects the reply to hold a response object with a meeting_id. asText returns a numeric id
     * in its text form.
     */
    public String mapChatCreateResponse(JsonNode jsonNode) {
        JsonNode responseNode = jsonNode.get(RESPONSE);
        return responseNode.get(MEETING_ID).asText();
    }

    /**
     * Each param is copied into meta as a string under its own key: id c1 with {"name":"Team"}
     * gives {"meeting_id":"c1","meta":{"name":"Team"}}. The key order follows the map's iteration
     * order.
     */
    public JsonNode mapChatUpdate(String id, Map<String, String> params) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        ObjectNode metaNode = mapper.createObjectNode();

        for (String key : params.keySet()) {
            String value = params.get(key);
            metaNode.put(key, value);
        }
        objectNode.put(MEETING_ID, id);
        objectNode.set(META, metaNode);

        return objectNode;
    }

    public JsonNode mapChatNameUpdate(String uid, String name) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        ObjectNode metaNode = mapper.createObjectNode();

        metaNode.put(NAME, name);
        objectNode.put(MEETING_ID, uid);
        objectNode.set(META, metaNode);

        return objectNode;
    }

    /**
     * Unlike name changes, favorite is a top-level boolean rather than a meta entry.
     */
    public JsonNode mapChatFavoriteUpdate(String uid, boolean isFavorite) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(MEETING_ID, uid);
        objectNode.put(FAVORITE, isFavorite);

        return objectNode;
    }

    public JsonNode mapChatDelete(String uid) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(MEETING_ID, uid);

        return objectNode;
    }

    public JsonNode mapChatMessageDelete(String uid) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(MESSAGE_ID, uid);

        return objectNode;
    }

    /**
     * A single member goes under user_id, while the multi-member form below uses a user_ids array.
     */
    public JsonNode mapAddOrRemoveMember(String meetingId, String memberId) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(MEETING_ID, meetingId);
        objectNode.put(USER_ID, memberId);

        return objectNode;
    }

    public JsonNode mapAddOrRemoveMultipleMembers(String meetingId, List<String> memberIds) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        ArrayNode arrayNode = mapper.createArrayNode();

        for (String id : memberIds) {
            arrayNode.add(id);
        }

        objectNode.put(MEETING_ID, meetingId);
        objectNode.set(USER_IDS, arrayNode);

        return objectNode;
    }

    /**
     * Role is sent as the given string without checks.
     */
    public JsonNode mapSetRole(String meetingId, String userId, String role) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(MEETING_ID, meetingId);
        objectNode.put(USER_ID, userId);
        objectNode.put(ROLE, role);

        return objectNode;
    }

    /**
     * Listing chats takes no parameters, so the body is an empty object {}.
     */
    public JsonNode mapGetChats() {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();

        return objectNode;
    }
}
