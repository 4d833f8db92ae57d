/*
 * One-way JSON mapper for DriveLinkParams: toJson emits an object holding only the id, while
 * fromJson always throws.
 */
package io.summa.coligo.grid.drive;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.mapper.JsonMapper;

public enum DriveLinkParamsMapper implements JsonMapper<DriveLinkParams> {
    MAP {
        @Override
        public DriveLinkParams fromJson(JsonNode json) throws IllegalStateException, IllegalArgumentException {
            // Parsing is not supported for this type, so any caller of fromJson must expect
            // IllegalStateException.
            throw new IllegalStateException("Json serialization not supported for this type of data.");
        }

        @Override
        public JsonNode toJson(DriveLinkParams driveLinkParams) throws IllegalStateException, IllegalArgumentException {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode rootNode = mapper.createObjectNode();
            // The resulting object has the single field id, for example {"id":"abc"}.
            rootNode.put("id", driveLinkParams.getId());

            return rootNode;
        }
    }
}
