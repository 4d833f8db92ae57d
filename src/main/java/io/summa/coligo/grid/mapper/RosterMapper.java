/*
 * Builds the JSON request bodies for roster operations: creating, renaming and deleting a private
 * group, adding or removing group members or favorites, and setting group order. Each method makes
 * a fresh object node and copies its arguments in. Arrays keep the order of the given list, and an
 * empty list gives an empty array.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

public class RosterMapper {

    public static final String NAME = "name";
    public static final String GROUP_ID = "group_id";
    public static final String USER_IDS = "user_ids";
    public static final String ORDER = "order";

    public static JsonNode mapGroupCreatePrivateToJsonNode(String groupName) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();

        node.put(NAME, groupName);

        return node;
    }

    public static JsonNode mapGroupUpdatePrivateToJsonNode(String groupId, String groupName) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();

        node.put(GROUP_ID, groupId);
        node.put(NAME, groupName);

        return node;
    }

    public static JsonNode mapGroupDeletePrivateToJsonNode(String groupId) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();

        node.put(GROUP_ID, groupId);

        return node;
    }

    /**
     * The same body serves both adding and removing, since nothing in it tells the two apart.
     * Example: ("g1", [u1, u2]) gives {"group_id":"g1","user_ids":["u1","u2"]}. A null list throws
     * in the loop.
     */
    public static JsonNode mapMemberAddOrRemoveToJsonNode(String groupId, List<String> userIds) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();

        node.put(GROUP_ID, groupId);
        ArrayNode array = node.putArray(USER_IDS);

        for (String id : userIds) {
            array.add(id);
        }

        return node;
    }

    /**
     * Same shape as the member body but without group_id, so only user_ids is sent.
     */
    public static JsonNode mapFavoriteAddOrRemoveToJsonNode(List<String> userIds) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();

        ArrayNode array = node.putArray(USER_IDS);
        for (String id : userIds) {
            array.add(id);
        }

        return node;
    }

    /**
     * Array order follows the list, so a group's position in the list is the order sent.
     */
    public static JsonNode mapGroupOrder(List<String> order) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();

        ArrayNode array = node.putArray(ORDER);
        for (String filterGroup : order) {
            array.add(filterGroup);
        }

        return node;
    }
}
