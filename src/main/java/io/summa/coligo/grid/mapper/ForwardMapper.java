/*
 * Builds the request bodies for two kinds of call forward. Each method creates a fresh object with
 * the call id under call_id; a join forward puts the target under with, and a blind forward puts
 * it under destination.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ForwardMapper {

    public static JsonNode mapForwardJoinToJsonNode(String callId, String to) {
        final ObjectMapper mapper = new ObjectMapper();
        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put("call_id", callId);
        objectNode.put("with", to);

        return objectNode;
    }

    public static JsonNode mapForwardBlindToJsonNode(String callId, String to) {
        final ObjectMapper mapper = new ObjectMapper();
        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put("call_id", callId);
        objectNode.put("destination", to);

        return objectNode;
    }
}
