/*
 * Builds the request bodies for private phonebook actions: creating and updating contacts;
 * creating, renaming, deleting and ordering groups; and adding or removing group members and
 * favorites. Each method starts a new Jackson object, writes a few keys and returns it, with no
 * state kept between calls. Contact bodies nest first name, last name and phone number under a
 * data object, and id lists become JSON arrays.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.PhonebookGroup;

import java.util.List;

/**
 * Mapper for json nodes needed for phonebook private calls
 */
public class PhonebookMapper {

    /**
     * This key is shared by the member and favorite bodies for their array of contact ids.
     */
    private static final String CONTACT_IDS = "contact_ids";
    private static final String NAME = "name";
    private static final String GROUP_ID = "group_id";
    private static final String ORDER = "order";

    /**
     * The group id here goes under PhonebookGroup.ID rather than under GROUP_ID as in the group
     * methods. Only three data fields are copied, so any other contact data is not sent.
     */
    public static JsonNode mapContactCreatePrivateToJsonNode(String groupId, PhonebookContact phonebookContact) {
        final ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(PhonebookGroup.ID, groupId);

        ObjectNode dataNode = mapper.createObjectNode();
        dataNode.put(PhonebookContact.DATA_FIRST_NAME, phonebookContact.getData(PhonebookContact.DATA_FIRST_NAME));
        dataNode.put(PhonebookContact.DATA_LAST_NAME, phonebookContact.getData(PhonebookContact.DATA_LAST_NAME));
        dataNode.put(PhonebookContact.DATA_PHONE_NUMBER, phonebookContact.getData(PhonebookContact.DATA_PHONE_NUMBER));

        objectNode.set(PhonebookContact.DATA, dataNode);

        return objectNode;
    }

    /**
     * Uses the same data block as the create body, but it is keyed by the contact's own id instead
     * of a group id.
     */
    public static JsonNode mapContactUpdatePrivateToJsonNode(PhonebookContact phonebookContact) {
        final ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(PhonebookContact.ID, phonebookContact.getValue(PhonebookContact.ID));

        ObjectNode dataNode = mapper.createObjectNode();
        dataNode.put(PhonebookContact.DATA_FIRST_NAME, phonebookContact.getData(PhonebookContact.DATA_FIRST_NAME));
        dataNode.put(PhonebookContact.DATA_LAST_NAME, phonebookContact.getData(PhonebookContact.DATA_LAST_NAME));
        dataNode.put(PhonebookContact.DATA_PHONE_NUMBER, phonebookContact.getData(PhonebookContact.DATA_PHONE_NUMBER));

        objectNode.set(PhonebookContact.DATA, dataNode);

        return objectNode;
    }

    /**
     * A new group body carries only its name.
     */
    public static JsonNode mapGroupCreatePrivateToJsonNode(String name) {
        final ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(NAME, name);

        return objectNode;
    }

    /**
     * A rename sends the group id together with the new name.
     */
    public static JsonNode mapGroupUpdatePrivateToJsonNode(String groupId, String newName) {
        final ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(GROUP_ID, groupId);
        objectNode.put(NAME, newName);

        return objectNode;
    }

    /**
     * A delete sends the group id only.
     */
    public static JsonNode mapGroupDeletePrivateToJsonNode(String groupId) {
        final ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(GROUP_ID, groupId);

        return objectNode;
    }

    /**
     * For example, group g1 with ids [a, b] gives {"group_id":"g1","contact_ids":["a","b"]}. An
     * empty list gives an empty array. The body is the same for add and remove, so the action
     * itself is not part of it.
     */
    public static JsonNode mapMemberAddOrRemoveToJsonNode(String groupId, List<String> memberIds) {
        final ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(GROUP_ID, groupId);

        ArrayNode idsArrayNode = objectNode.putArray(CONTACT_IDS);
        for (String memberId : memberIds) {
            idsArrayNode.add(memberId);
        }

        return objectNode;
    }

    /**
     * The array keeps the list's order; for example, [g2, g1] gives {"order":["g2","g1"]}.
     */
    public static JsonNode mapGroupOrder(List<String> groupIds) {
        final ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();

        ArrayNode orderNode = objectNode.putArray(ORDER);
        for (String groupId : groupIds) {
            orderNode.add(groupId);
        }

        return objectNode;
    }

    /**
     * Same shape as the member body, but without a group id.
     */
    public static JsonNode mapFavoriteAddOrRemoveToJsonNode(List<String> memberIds) {
        final ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();

        ArrayNode idsArrayNode = objectNode.putArray(CONTACT_IDS);
        for (String memberId : memberIds) {
            idsArrayNode.add(memberId);
        }

        return objectNode;
    }
}
