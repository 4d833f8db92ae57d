/*
 * Builds phonebook join params by taking the common join fields from CommonJoinParamsMapper and
 * adding a diff_index object with entries for groups, contacts and members. Reading JSON always
 * throws an IllegalStateException.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.phonebook.PhonebookJoinParams;

public enum PhonebookJoinParamsMapper implements JsonMapper<PhonebookJoinParams> {

    MAP;

    @Override
    public PhonebookJoinParams fromJson(JsonNode json) throws IllegalStateException, IllegalArgumentException {
        throw new IllegalStateException("Json serialization not supported for this type of data.");
    }

    @Override
    public JsonNode toJson(PhonebookJoinParams object) throws IllegalStateException, IllegalArgumentException {
        final ObjectMapper mapper = new ObjectMapper();

        // The common mapper's result is cast so that diff_index can be added to the same object
        // rather than a copy.
        final ObjectNode objectNode = (ObjectNode) CommonJoinParamsMapper.MAP.toJson(object);
        final ObjectNode diffIndexNode = mapper.createObjectNode();
        diffIndexNode.put("phonebook_groups", object.getGroupDiff());
        diffIndexNode.put("phonebook_contacts", object.getUserDiff());
        diffIndexNode.put("phonebook_members", object.getMemberDiff());

        // set nests diff_index as an object under the common fields.
        objectNode.set("diff_index", diffIndexNode);

        return objectNode;
    }
}
