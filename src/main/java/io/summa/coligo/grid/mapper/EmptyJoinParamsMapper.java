/*
 * Serializes EmptyJoinParams into a Jackson object that holds only the version. It is exposed
 * through the single enum constant MAP, and reading JSON back is not supported.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.base.CommonJoinParams;
import io.summa.coligo.grid.base.EmptyJoinParams;

/**
 * EmptyJoinParamsMapper for EmptyJoinParams
 */
public enum EmptyJoinParamsMapper implements JsonMapper<EmptyJoinParams> {
    MAP;

    @Override
    public CommonJoinParams fromJson(JsonNode json) throws IllegalStateException, IllegalArgumentException {
        // This always throws, so the mapper can only be used to build outgoing join params.
        throw new IllegalStateException("Json serialization not supported for this type of data.");
    }

    @Override
    public JsonNode toJson(EmptyJoinParams object) throws IllegalStateException, IllegalArgumentException {
        final ObjectMapper mapper = new ObjectMapper();

        final ObjectNode objectNode = mapper.createObjectNode();
        // The version key is the only key written.
        objectNode.put(CommonJoinParams.VERSION, object.getVersion());

        return objectNode;
    }
}
