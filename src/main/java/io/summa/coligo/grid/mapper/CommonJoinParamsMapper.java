/*
 * Serialises CommonJoinParams into the Jackson body sent when joining, with refresh, version and
 * persist-cache values under key names taken from CommonJoinParams. Only toJson is supported:
 * reading these params back from JSON always throws.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.base.CommonJoinParams;

/**
 * Mapper for common grid join params.
 */

public enum CommonJoinParamsMapper implements JsonMapper<CommonJoinParams> {
    /**
     * The single enum constant serves as a shared stateless mapper instance.
     */
    MAP;

    @Override
    public CommonJoinParams fromJson(JsonNode jsonNode) throws IllegalStateException, IllegalArgumentException {
        // Deserialising is not supported, so every call fails with IllegalStateException.
        throw new IllegalStateException("Json serialization not supported for this type of data.");
    }

    @Override
    public JsonNode toJson(CommonJoinParams params) throws IllegalStateException, IllegalArgumentException {
        ObjectMapper mapper = new ObjectMapper();

        // Base payload
        ObjectNode objectNode = mapper.createObjectNode();

        objectNode.put(CommonJoinParams.REFRESH, params.getRefresh());
        objectNode.put(CommonJoinParams.VERSION, params.getVersion());
        objectNode.put(CommonJoinParams.PERSIST_CACHE, params.getPersistCache());

        return objectNode;
    }

}
