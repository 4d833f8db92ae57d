/*
 * Serializes RosterJoinParams in one direction only. The single enum constant MAP starts from the
 * node built by CommonJoinParamsMapper and adds a diff_index object holding the roster_groups,
 * roster_users and roster_members values.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.roster.RosterJoinParams;

public enum  RosterJoinParamsMapper implements JsonMapper<RosterJoinParams> {

    MAP {
        @Override
        public RosterJoinParams fromJson(JsonNode node) throws IllegalStateException, IllegalArgumentException {
            // Reading join params back from JSON is refused on every call with
            // IllegalStateException.
            throw new IllegalStateException("Json serialization not supported for this type of data.");
        }

        @Override
        public JsonNode toJson(RosterJoinParams entity) throws IllegalStateException, IllegalArgumentException {
            ObjectMapper mapper = new ObjectMapper();
            // The cast requires the common mapper to return an object node; the roster entries are
            // then added onto that same node.
            ObjectNode node = (ObjectNode)CommonJoinParamsMapper.MAP.toJson(entity);

            ObjectNode diffNode = mapper.createObjectNode();
            diffNode.put("roster_groups", entity.getGroupDiff());
            diffNode.put("roster_users", entity.getUserDiff());
            diffNode.put("roster_members", entity.getMemberDiff());

            node.set("diff_index", diffNode);

            return node;
        }
    }

}
